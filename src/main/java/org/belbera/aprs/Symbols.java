package org.belbera.aprs;

/**
 * The APRS symbol tables: the primary table ('/') and the alternate table ('\'), whose
 * symbols may carry an overlay character (a digit or an upper-case letter) in place of the
 * table identifier.
 */
public final class Symbols
{
    /**
     * Attributes of one APRS symbol.
     */
    public static final class SymbolAttr
    {
        /** the symbol's real table, '/' or '\' */
        public final char aprsSymTableId;

        /** human-readable name of the kind of station the symbol stands for */
        public final String typeName;

        SymbolAttr(char aprsSymTableId, String typeName)
        {
            this.aprsSymTableId = aprsSymTableId;
            this.typeName = typeName;
        }
    }

    /** names of the primary table, codes '!' to '~'; null marks a reserved code */
    private static final String[] PRIMARY_NAMES = {
        "Police, Sheriff", null, "Digi", "Phone", "DX Cluster", "HF Gateway", "Small Aircraft",
        "Mobile Satellite Station", "Wheelchair", "Snowmobile", "Red Cross", "Boy Scouts",
        "House QTH (VHF)", "X", "Red Dot", "Circle (0)", "Circle (1)", "Circle (2)", "Circle (3)",
        "Circle (4)", "Circle (5)", "Circle (6)", "Circle (7)", "Circle (8)", "Circle (9)", "Fire",
        "Campground", "Motorcycle", "Railroad Engine", "Car", "File Server",
        "Hurricane Future Prediction", "Aid Station", "BBS", "Canoe", null, "Eyeball",
        "Farm Vehicle", "Grid Square", "Hotel", "TCP/IP", null, "School", "PC User", "MacAPRS",
        "NTS Station", "Balloon", "Police", null, "Recreational Vehicle", "Space Shuttle", "SSTV",
        "Bus", "ATV", "National Weather Service Site", "Helicopter", "Sailboat", "WinAPRS",
        "Person", "DF Triangle", "Post Office", "Large Aircraft", "Weather Station",
        "Dish Antenna", "Ambulance", "Bicycle", "Incident Command Post", "Fire Department",
        "Horse", "Fire Truck", "Glider", "Hospital", "Island", "Jeep", "Truck", "Laptop",
        "Mic-E Repeater", "Node", "Emergency Operations Center", "Dog", "Grid Square (128 m)",
        "Repeater", "Power Boat", "Truck Stop", "Semi Truck", "Van", "Water Station", "xAPRS",
        "Yagi at QTH", null, null, "TNC Stream Switch", null, "TNC Stream Switch"
    };

    /** names of the alternate table, codes '!' to '~'; null marks a reserved code */
    private static final String[] ALTERNATE_NAMES = {
        "Emergency", null, "Digi (overlay)", "Bank or ATM", "Power Plant", "IGate", "Crash Site",
        "Cloudy", "Satellite Fire Detection", "Snow", "Church", "Girl Scouts", "House (overlay)",
        "Ambiguous", "Waypoint Destination", "Circle (IRLP, Echolink, WIRES)", null, null, null,
        null, null, null, null, "Network Node", "Gas Station", "Hail", "Park or Picnic Area",
        "Weather Advisory", null, "Vehicle (overlay)", "Information Kiosk",
        "Hurricane or Tropical Storm", "Box (overlay)", "Blowing Snow", "Coast Guard", "Drizzle",
        "Smoke", "Freezing Rain", "Snow Shower", "Haze", "Rain Shower", "Lightning", "Kenwood HT",
        "Lighthouse", "MARS", "Navigation Buoy", "Rocket", "Parking", "Earthquake", "Restaurant",
        "Satellite", "Thunderstorm", "Sunny", "VORTAC Navigation Aid", "NWS Site (overlay)",
        "Pharmacy", "Radios and Devices", null, "Wall Cloud", "GPS (overlay)", null,
        "Aircraft (overlay)", "Weather Site (overlay)", "Rain", "ARRL or ARES", "Blowing Dust",
        "Civil Defense", "DX Spot", "Sleet", "Funnel Cloud", "Gale Flags", "Store",
        "Point of Interest", "Work Zone", "Special Vehicle", "Area", "Value Sign",
        "Triangle (overlay)", "Small Circle", "Partly Cloudy", null, "Restrooms",
        "Boat (overlay)", "Tornado", "Truck (overlay)", "Van (overlay)", "Flooding",
        "Wreck or Obstruction", "Skywarn", "Shelter (overlay)", "Fog", "TNC Stream Switch", null,
        "TNC Stream Switch"
    };

    private static final SymbolAttr[] PRIMARY = buildTable('/', PRIMARY_NAMES);
    private static final SymbolAttr[] ALTERNATE = buildTable('\\', ALTERNATE_NAMES);

    private Symbols()
    {
    }

    private static SymbolAttr[] buildTable(char tableId, String[] names)
    {
        SymbolAttr[] table = new SymbolAttr[names.length];
        for (int i = 0; i < names.length; i++)
        {
            if (null != names[i])
            {
                table[i] = new SymbolAttr(tableId, names[i]);
            }
        }
        return table;
    }

    /**
     * Look up a symbol. An overlay character (a digit or an upper-case letter, or the letters
     * 'a' to 'j' that compressed positions use for the digits) resolves to the alternate table.
     *
     * @param tableId symbol table identifier or overlay character
     * @param symbolCode symbol code
     * @return the symbol's attributes, or null if the symbol is unknown
     */
    public static SymbolAttr getSymbolAttr(char tableId, char symbolCode)
    {
        if (symbolCode < '!' || symbolCode > '~')
        {
            return null;
        }
        if ('/' == tableId)
        {
            return PRIMARY[symbolCode - '!'];
        }
        if ('\\' == tableId || (tableId >= '0' && tableId <= '9')
            || (tableId >= 'A' && tableId <= 'Z') || (tableId >= 'a' && tableId <= 'j'))
        {
            return ALTERNATE[symbolCode - '!'];
        }
        return null;
    }

    /**
     * Get the longest symbol type name of both tables.
     *
     * @return the longest type name
     */
    public static String getLongestTypeName()
    {
        String longest = "";
        for (SymbolAttr[] table : new SymbolAttr[][] { PRIMARY, ALTERNATE })
        {
            for (SymbolAttr sa : table)
            {
                if (null != sa && sa.typeName.length() > longest.length())
                {
                    longest = sa.typeName;
                }
            }
        }
        return longest;
    }
}
