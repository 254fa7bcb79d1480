package org.belbera.yaac.aprs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.MsgEventType;

/**
 * The message groups (addressees besides the station's own callsign, such as "CQ") this station
 * listens to, each with the kind of event a message to it is. The catalog is kept in the
 * preferences node "MessageGroups", in order.
 */
public final class MessageGroupCatalog
{
    private static final String NODE_NAME = "MessageGroups";

    private static MessageGroupCatalog instance = null;

    /** the groups, in the order the user entered them */
    private final ArrayList<LocalDestinationRecord> records = new ArrayList<LocalDestinationRecord>();

    private MessageGroupCatalog()
    {
        Preferences node = YAAC.getPreferences().node(NODE_NAME);
        for (int i = 0; ; i++)
        {
            String destination = node.get(i + ".destination", null);
            if (destination == null)
            {
                break;
            }
            String type = node.get(i + ".eventType", "");
            MsgEventType eventType = null;
            try
            {
                eventType = type.length() > 0 ? MsgEventType.valueOf(type) : null;
            }
            catch (IllegalArgumentException e)
            {
                System.out.println(new Date() + ": unknown event type " + type + " of message group " + destination);
            }
            records.add(new LocalDestinationRecord(destination, eventType));
        }
    }

    /**
     * @return the one catalog, read from the preferences on first use
     */
    public static synchronized MessageGroupCatalog getInstance()
    {
        if (instance == null)
        {
            instance = new MessageGroupCatalog();
        }
        return instance;
    }

    /**
     * @param addressee addressee of a message
     * @return the group of that name (ignoring case and surrounding blanks), or null if the
     *         station does not listen to it
     */
    public synchronized LocalDestinationRecord getLocalDestination(String addressee)
    {
        String name = addressee.trim().toUpperCase(Locale.ENGLISH);
        for (LocalDestinationRecord ldr : records)
        {
            if (ldr.destination.trim().toUpperCase(Locale.ENGLISH).equals(name))
            {
                return ldr;
            }
        }
        return null;
    }

    /**
     * @return the groups in order; the list itself is the catalog's, so a change to it (followed
     *         by save()) changes the catalog
     */
    public List<LocalDestinationRecord> getRecords()
    {
        return records;
    }

    /**
     * Save the catalog in the preferences; groups without a name are not saved.
     */
    public synchronized void save()
    {
        Preferences node = YAAC.getPreferences().node(NODE_NAME);
        try
        {
            node.clear();
            int i = 0;
            for (LocalDestinationRecord ldr : records)
            {
                if (ldr.destination != null && ldr.destination.trim().length() > 0)
                {
                    node.put(i + ".destination", ldr.destination.trim());
                    node.put(i + ".eventType", ldr.eventType != null ? ldr.eventType.name() : "");
                    i++;
                }
            }
            node.flush();
        }
        catch (BackingStoreException e)
        {
            System.out.println(new Date() + ": unable to save message groups: " + e);
        }
    }
}
