package org.belbera.yaac.io;

import java.nio.charset.StandardCharsets;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.belbera.aprs.ObjectReport;
import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.Scope;
import org.belbera.yaac.core.LocalObjectTracker;

/**
 * An object report of this station, sent on the default digipeat path (a saved object on its
 * saved one) at intervals that grow to 30 minutes, until its transmission is cancelled.
 */
public class ObjectReportSender extends SendableMessageWrapper
{
    /**
     * @param report the object report
     */
    public ObjectReportSender(ObjectReport report)
    {
        this(report, Transmitter.getInstance().getDefaultDigipeatPath());
    }

    private ObjectReportSender(ObjectReport report, String digipeatPath)
    {
        super(report, new String[] { digipeatPath }, Integer.MAX_VALUE);
    }

    /**
     * Save the object: its APRS text, digipeat path and QRU group, under a child node named
     * after the object.
     *
     * @param objectsNode node holding the saved objects
     */
    public void writeToPreferences(Preferences objectsNode)
    {
        ObjectReport report = (ObjectReport)getMsg();
        Preferences node = objectsNode.node(report.getObjectName().trim());
        node.put("Body", new String(report.getBody(true, (byte)0xF0, new AX25Frame()), StandardCharsets.UTF_8));
        node.put("DigipeatPath", getDigipeatPaths()[0]);
        if (qruGroup != null)
        {
            node.put("QRUGroup", qruGroup);
        }
    }

    /**
     * Read back the objects saved by writeToPreferences, each with its digipeat path and QRU
     * group, register them as this station's objects and queue them for transmission.
     *
     * @param objectsNode node holding the saved objects
     * @throws BackingStoreException if the saved objects cannot be read
     */
    public static void readFromPreferences(Preferences objectsNode) throws BackingStoreException
    {
        for (String name : objectsNode.childrenNames())
        {
            Preferences node = objectsNode.node(name);
            ObjectReport report = new ObjectReport(node.get("Body", ""), System.currentTimeMillis());
            report.scope = Scope.LOCAL;
            ObjectReportSender ors = new ObjectReportSender(report, node.get("DigipeatPath", ""));
            ors.qruGroup = node.get("QRUGroup", null);
            LocalObjectTracker.getInstance().add(ors);
            ors.queueForTransmission();
        }
    }
}
