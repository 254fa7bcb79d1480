package org.belbera.yaac.core;

import java.util.HashMap;

import org.belbera.aprs.ObjectReport;
import org.belbera.yaac.io.ObjectReportSender;

/**
 * The objects this station owns and beacons, by object name.
 */
public final class LocalObjectTracker
{
    /**
     * One object of this station: its report and the wrapper that sends it.
     */
    public static class ObjectLink
    {
        private final ObjectReport object;
        private final ObjectReportSender ors;

        ObjectLink(ObjectReport object, ObjectReportSender ors)
        {
            this.object = object;
            this.ors = ors;
        }

        /**
         * @return the object's report
         */
        public ObjectReport getObject()
        {
            return object;
        }

        /**
         * @return the wrapper that sends the report, or null
         */
        public ObjectReportSender getOrs()
        {
            return ors;
        }
    }

    private static final LocalObjectTracker instance = new LocalObjectTracker();

    private final HashMap<String, ObjectLink> objects = new HashMap<String, ObjectLink>();

    private LocalObjectTracker()
    {
    }

    /**
     * @return the one local object tracker
     */
    public static LocalObjectTracker getInstance()
    {
        return instance;
    }

    /**
     * @param objectName name of an object
     * @return the object of that name, or null if this station owns none
     */
    public synchronized ObjectLink get(String objectName)
    {
        return objects.get(objectName.trim());
    }

    /**
     * Registers an object of this station, replacing any earlier one of the same name.
     *
     * @param ors the wrapper sending the object's report
     */
    public synchronized void add(ObjectReportSender ors)
    {
        ObjectReport report = (ObjectReport)ors.getMsg();
        objects.put(report.getObjectName().trim(), new ObjectLink(report, ors));
    }
}
