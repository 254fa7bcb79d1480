package org.belbera.yaac.io;

import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

import org.belbera.aprs.ObjectReport;
import org.belbera.ax25.AX25Frame;

/**
 * An object report of this station, sent on the default digipeat path at intervals that grow to
 * 30 minutes, until its transmission is cancelled.
 */
public class ObjectReportSender extends SendableMessageWrapper
{
    /**
     * @param report the object report
     */
    public ObjectReportSender(ObjectReport report)
    {
        super(report, new String[] { Transmitter.getInstance().getDefaultDigipeatPath() }, Integer.MAX_VALUE);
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
}
