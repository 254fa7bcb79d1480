package org.belbera.yaac.io;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The saved description of one port: its type, whether it is to be opened, and one set of
 * settings per port type, so switching a port between types keeps each type's settings.
 */
public class PortConfig
{
    /**
     * The settings fields of a Cfg, by name.
     */
    public enum Fields
    {
        /** see Cfg.deviceName */
        deviceName,
        /** see Cfg.baudRate */
        baudRate,
        /** see Cfg.callsign */
        callsign,
        /** see Cfg.filter */
        filter,
        /** see Cfg.passcode */
        passcode,
        /** see Cfg.digiAliases */
        digiAliases,
        /** see Cfg.beaconNames */
        beaconNames,
        /** see Cfg.flags */
        flags,
        /** see Cfg.flowControlled */
        flowControlled,
        /** see Cfg.transmitAllowed */
        transmitAllowed,
        /** see Cfg.acceptableProtocolsMask */
        acceptableProtocolsMask,
        /** see Cfg.timeslotLength */
        timeslotLength,
        /** see Cfg.timeslotCycleLength */
        timeslotCycleLength,
        /** see Cfg.timeslotOffset */
        timeslotOffset
    }

    /**
     * How a required field is to be asked for or checked.
     */
    public enum HintType
    {
        /** a host name, where this computer is a likely answer */
        LOCALHOST,
        /** a callsign, optionally with -SSID */
        CALLSIGN_SSID
    }

    /**
     * Describes a field that a port type requires.
     */
    public static final class RequireHints
    {
        /** message key of the prompt for the field */
        public final String promptKey;
        /** how the value is to be asked for or checked, or null */
        public final HintType hintType;

        /**
         * @param promptKey message key of the prompt for the field
         */
        public RequireHints(String promptKey)
        {
            this(promptKey, null);
        }

        /**
         * @param promptKey message key of the prompt for the field
         * @param hintType how the value is to be asked for or checked
         */
        public RequireHints(String promptKey, HintType hintType)
        {
            this.promptKey = promptKey;
            this.hintType = hintType;
        }
    }

    /**
     * The settings of a port for one port type. The meaning of a field depends on the type
     * (e.g. baudRate is the TCP port number of network ports).
     */
    public static class Cfg
    {
        /** device path, host name, or other name of what the port talks to */
        public String deviceName = "";
        /** serial bit rate, or the TCP port number of network ports; 0 = not set */
        public int baudRate = 0;
        /** the port's callsign, with optional -SSID */
        public String callsign = "";
        /** type-specific text: server host, filter expression, KISS start-up command, symbol */
        public String filter = "";
        /** password or passcode */
        public String passcode = "";
        /** digipeat aliases the port answers to */
        public String[] digiAliases = new String[0];
        /** names of the beacons that go out on this port */
        public String[] beaconNames = new String[0];
        /** type-specific option bits */
        public int flags = 0;
        /** true to use hardware (RTS/CTS) flow control */
        public boolean flowControlled = false;
        /** true if the port may transmit */
        public boolean transmitAllowed = false;
        /** type-specific protocol choice bits */
        public int acceptableProtocolsMask = 0;
        /** seconds the port may transmit in each timeslot; 0 = unlimited */
        public int timeslotLength = 0;
        /** seconds of a timeslot cycle; 0 = no timeslotting */
        public int timeslotCycleLength = 0;
        /** seconds from the start of a cycle to this port's slot */
        public int timeslotOffset = 0;

        /**
         * Write these settings into a preferences node.
         *
         * @param node node to write to
         */
        void writeToPreferences(Preferences node)
        {
            node.put("DeviceName", deviceName);
            node.putInt("BaudRate", baudRate);
            node.put("Callsign", callsign);
            node.put("Filter", filter);
            // as bytes: the settings file cannot hold the control character of a user/password pair
            node.putByteArray("Passcode", passcode.getBytes(StandardCharsets.UTF_8));
            node.put("DigiAliases", String.join(",", digiAliases));
            node.put("BeaconNames", String.join(",", beaconNames));
            node.putInt("Flags", flags);
            node.putBoolean("FlowControlled", flowControlled);
            node.putBoolean("TransmitAllowed", transmitAllowed);
            node.putInt("Protocols", acceptableProtocolsMask);
            node.putInt("TimeslotLength", timeslotLength);
            node.putInt("TimeslotCycleLength", timeslotCycleLength);
            node.putInt("TimeslotOffset", timeslotOffset);
        }

        /**
         * Read these settings from a preferences node; missing keys keep their defaults.
         *
         * @param node node to read from
         */
        void readFromPreferences(Preferences node)
        {
            deviceName = node.get("DeviceName", deviceName);
            baudRate = node.getInt("BaudRate", baudRate);
            callsign = node.get("Callsign", callsign);
            filter = node.get("Filter", filter);
            passcode = new String(node.getByteArray("Passcode", passcode.getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8);
            digiAliases = splitList(node.get("DigiAliases", ""));
            beaconNames = splitList(node.get("BeaconNames", ""));
            flags = node.getInt("Flags", flags);
            flowControlled = node.getBoolean("FlowControlled", flowControlled);
            transmitAllowed = node.getBoolean("TransmitAllowed", transmitAllowed);
            acceptableProtocolsMask = node.getInt("Protocols", acceptableProtocolsMask);
            timeslotLength = node.getInt("TimeslotLength", timeslotLength);
            timeslotCycleLength = node.getInt("TimeslotCycleLength", timeslotCycleLength);
            timeslotOffset = node.getInt("TimeslotOffset", timeslotOffset);
        }

        private static String[] splitList(String s)
        {
            return s.length() == 0 ? new String[0] : s.split(",");
        }
    }

    /** type name of the port's connector, e.g. "AGWPE" */
    public String portType;

    /** true if the port is to be opened */
    public boolean enabled = true;

    /** settings by port type name */
    private final LinkedHashMap<String, Cfg> cfgByType = new LinkedHashMap<String, Cfg>();

    /**
     * @param portType type name of the port's connector
     */
    public PortConfig(String portType)
    {
        this.portType = portType;
    }

    /**
     * Get the settings of this port for one port type, creating them on first use. The same
     * object is returned on every call, so it can be edited in place.
     *
     * @param typeName port type name
     * @return the settings for that type
     */
    public synchronized Cfg specific(String typeName)
    {
        Cfg cfg = cfgByType.get(typeName);
        if (cfg == null)
        {
            cfg = new Cfg();
            cfgByType.put(typeName, cfg);
        }
        return cfg;
    }

    /**
     * @return the settings for the port's current type
     */
    public Cfg current()
    {
        return specific(portType);
    }

    @Override
    public String toString()
    {
        Cfg cfg = current();
        return portType + ": " + cfg.deviceName + (cfg.callsign.length() > 0 ? " [" + cfg.callsign + ']' : "");
    }

    /**
     * Write the port configurations as the children "0", "1", ... of a node, replacing what the
     * node held before.
     *
     * @param node node to write to
     * @param configs the port configurations, in order
     * @throws BackingStoreException if the preferences cannot be written
     */
    public static void writeAll(Preferences node, java.util.List<PortConfig> configs) throws BackingStoreException
    {
        for (String child : node.childrenNames())
        {
            node.node(child).removeNode();
        }
        for (int i = 0; i < configs.size(); i++)
        {
            PortConfig config = configs.get(i);
            Preferences portNode = node.node(Integer.toString(i));
            portNode.put("PortType", config.portType);
            portNode.putBoolean("Enabled", config.enabled);
            synchronized (config)
            {
                for (java.util.Map.Entry<String, Cfg> e : config.cfgByType.entrySet())
                {
                    e.getValue().writeToPreferences(portNode.node(e.getKey()));
                }
            }
        }
        node.flush();
    }

    /**
     * Read the port configurations that writeAll() wrote.
     *
     * @param node node to read from
     * @return the port configurations, in order; empty if there are none
     * @throws BackingStoreException if the preferences cannot be read
     */
    public static ArrayList<PortConfig> readAll(Preferences node) throws BackingStoreException
    {
        ArrayList<PortConfig> configs = new ArrayList<PortConfig>();
        for (int i = 0; node.nodeExists(Integer.toString(i)); i++)
        {
            Preferences portNode = node.node(Integer.toString(i));
            PortConfig config = new PortConfig(portNode.get("PortType", ""));
            config.enabled = portNode.getBoolean("Enabled", false);
            for (String typeName : portNode.childrenNames())
            {
                config.specific(typeName).readFromPreferences(portNode.node(typeName));
            }
            configs.add(config);
        }
        return configs;
    }
}
