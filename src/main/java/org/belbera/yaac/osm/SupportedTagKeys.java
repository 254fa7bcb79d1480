package org.belbera.yaac.osm;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;

/**
 * The OpenStreetMap tag keys the import keeps, each named after its key. A key either fills a tag slot
 * (<code>logicalEnum</code>), names a kind of Way or point of interest (<code>isAmenityOrWay</code>),
 * or sets flag bits.
 * <p>
 * Key flag bits: 0x80 means the value decodes to an AmenityType or to a Short of record flag bits;
 * 0x20 means the first value seen for the slot wins; 0x40 without 0x20 means the key marks the record
 * inactive.
 */
public enum SupportedTagKeys
{
    /** name */
    name(OSMLayerEnum.NAME, 0, false, Kinds.ALL),
    /** alternate name */
    alt_name(OSMLayerEnum.ALT_NAME, 0x20, false, Kinds.ALL),
    /** official name, also an alternate name */
    official_name(OSMLayerEnum.ALT_NAME, 0x20, false, Kinds.ALL),
    /** road reference number */
    ref(OSMLayerEnum.HIGHWAY_REF, 0, false, Kinds.WAYS | Kinds.RELATIONS),
    /** ICAO airport identifier */
    icao(OSMLayerEnum.AIRPORT_ID, 0x20, false, Kinds.ALL),
    /** IATA airport identifier */
    iata(OSMLayerEnum.AIRPORT_ID, 0x20, false, Kinds.ALL),
    /** amenity, kept as text until the record is complete */
    amenity(OSMLayerEnum.AMENITY, 0, false, Kinds.ALL),
    /** religion of a place of worship */
    religion(OSMLayerEnum.RELIGION, 0, false, Kinds.ALL),
    /** number of lanes */
    lanes(OSMLayerEnum.LANES, 0, false, Kinds.WAYS),
    /** weight limit */
    maxweight(OSMLayerEnum.MAX_WEIGHT, 0, false, Kinds.WAYS),
    /** administrative level of a boundary */
    admin_level(OSMLayerEnum.ADMIN_LEVEL, 0, false, Kinds.WAYS | Kinds.RELATIONS),
    /** type of a border */
    border_type(OSMLayerEnum.BORDER_TYPE, 0, false, Kinds.WAYS | Kinds.RELATIONS),
    /** leisure use */
    leisure(OSMLayerEnum.LEISURE, 0, false, Kinds.ALL),
    /** natural feature */
    natural(OSMLayerEnum.NATURAL, 0, false, Kinds.ALL),
    /** land use */
    landuse(OSMLayerEnum.LANDUSE, 0, false, Kinds.ALL),
    /** kind of place */
    place(OSMLayerEnum.PLACE, 0, false, Kinds.ALL),
    /** type of a relation */
    type(OSMLayerEnum.RELATION_TYPE, 0, false, Kinds.RELATIONS),
    /** roads and paths */
    highway(null, 0, true, Kinds.ALL),
    /** rivers, streams and canals; sets the water flag */
    waterway(null, 0, true, Kinds.ALL),
    /** airport features */
    aeroway(null, 0, true, Kinds.ALL),
    /** railways */
    railway(null, 0x20, true, Kinds.ALL),
    /** boundaries */
    boundary(null, 0x20, true, Kinds.WAYS | Kinds.RELATIONS),
    /** kind of body of water; sets the water flag */
    water(null, 0x20, true, Kinds.ALL),
    /** power lines */
    power(null, 0x20, true, Kinds.WAYS),
    /** building, possibly naming its use */
    building(null, 0x80, false, Kinds.ALL),
    /** bridge */
    bridge(null, 0x80, false, Kinds.WAYS),
    /** area=yes on a closed Way */
    area(null, 0x80, false, Kinds.WAYS | Kinds.RELATIONS),
    /** disused */
    disused(null, 0x80, false, Kinds.ALL),
    /** abandoned */
    abandoned(null, 0x80, false, Kinds.ALL),
    /** fixme note, whatever it says */
    fixme(null, 0, false, Kinds.ALL),
    /** fixme note, upper-case spelling */
    FIXME(null, 0, false, Kinds.ALL);

    /**
     * Kinds of record a key applies to, as bits. (Kept apart because enum constants cannot refer to
     * their own class's static fields.)
     */
    private static final class Kinds
    {
        static final int NODES = 1;
        static final int WAYS = 2;
        static final int RELATIONS = 4;
        static final int ALL = NODES | WAYS | RELATIONS;
    }

    private static final Short FLAG_AREA = Short.valueOf((short)0x1);
    private static final Short FLAG_BUILDING = Short.valueOf((short)0x2);
    private static final Short FLAG_BRIDGE = Short.valueOf((short)0x10);
    private static final Short FLAG_INACTIVE = Short.valueOf((short)0x400);
    private static final Short FLAG_FIXME = Short.valueOf((short)0x8000);

    private static final HashMap<String, SupportedTagKeys> keyMap = new HashMap<String, SupportedTagKeys>();
    static
    {
        for (SupportedTagKeys key : values())
        {
            keyMap.put(key.name(), key);
        }
    }

    /** value tables of the keys decoded by table, built by initValueMap */
    private static volatile EnumMap<SupportedTagKeys, HashMap<String, Object>> valueTables = null;

    /** the tag slot the value is stored in, or null */
    public final OSMLayerEnum logicalEnum;
    /** key flag bits, see the class description */
    public final int flags;
    /** true if the value decodes to an AmenityOrWay */
    public final boolean isAmenityOrWay;
    /** which kinds of record the key applies to */
    private final int recordKinds;

    SupportedTagKeys(OSMLayerEnum logicalEnum, int flags, boolean isAmenityOrWay, int recordKinds)
    {
        this.logicalEnum = logicalEnum;
        this.flags = flags;
        this.isAmenityOrWay = isAmenityOrWay;
        this.recordKinds = recordKinds;
    }

    /**
     * Build the tables that decode tag values, once; later calls do nothing. (decodeValue builds them
     * itself if this has not been called.)
     */
    public static synchronized void initValueMap()
    {
        if (valueTables != null)
        {
            return;
        }
        final EnumMap<SupportedTagKeys, HashMap<String, Object>> tables =
            new EnumMap<SupportedTagKeys, HashMap<String, Object>>(SupportedTagKeys.class);
        tables.put(religion, enumTable(Religion.values()));
        tables.put(border_type, enumTable(BorderType.values()));
        tables.put(natural, enumTable(Natural.values()));
        tables.put(landuse, enumTable(LandUse.values()));
        tables.put(place, enumTable(Place.values()));

        HashMap<String, Object> t = new HashMap<String, Object>();
        t.put("park", WayType.BDY_PARK);
        t.put("garden", WayType.BDY_PARK);
        t.put("common", WayType.BDY_PARK);
        t.put("nature_reserve", WayType.BDY_PARK);
        t.put("recreation_ground", WayType.BDY_PARK);
        tables.put(leisure, t);

        t = new HashMap<String, Object>();
        putWay(t, WayType.HWY_MOTORWAY, "motorway");
        putWay(t, WayType.HWY_MOTORWAY_LINK, "motorway_link");
        putWay(t, WayType.HWY_TRUNK, "trunk");
        putWay(t, WayType.HWY_TRUNK_LINK, "trunk_link");
        putWay(t, WayType.HWY_PRIMARY, "primary");
        putWay(t, WayType.HWY_PRIMARY_LINK, "primary_link");
        putWay(t, WayType.HWY_SECONDARY, "secondary");
        putWay(t, WayType.HWY_SECONDARY_LINK, "secondary_link");
        putWay(t, WayType.HWY_TERTIARY, "tertiary", "tertiary_link");
        putWay(t, WayType.HWY_RESIDENTIAL, "residential");
        putWay(t, WayType.HWY_UNCLASSIFIED, "unclassified");
        putWay(t, WayType.HWY_ROAD, "road");
        putWay(t, WayType.HWY_LIVING_STREET, "living_street");
        putWay(t, WayType.HWY_SERVICE, "service");
        putWay(t, WayType.HWY_TRACK, "track");
        putWay(t, WayType.HWY_RACEWAY, "raceway");
        putWay(t, WayType.HWY_SERVICES, "services");
        putWay(t, WayType.HWY_REST_AREA, "rest_area");
        putWay(t, WayType.HWY_BUS_GUIDEWAY, "bus_guideway");
        putWay(t, WayType.HWY_PATH, "path");
        putWay(t, WayType.HWY_CYCLEWAY, "cycleway");
        putWay(t, WayType.HWY_FOOTWAY, "footway", "pedestrian", "steps");
        putWay(t, WayType.HWY_BRIDLEWAY, "bridleway");
        putWay(t, WayType.HWY_BYWAY, "byway");
        t.put("bus_stop", AmenityType.bus_stop);
        tables.put(highway, t);

        t = new HashMap<String, Object>();
        putWay(t, WayType.WWY_STREAM, "stream");
        putWay(t, WayType.WWY_RIVER, "river");
        putWay(t, WayType.WWY_RIVERBANK, "riverbank");
        putWay(t, WayType.WWY_CANAL, "canal");
        putWay(t, WayType.WWY_DITCH, "ditch", "drain");
        putWay(t, WayType.WWY_RAPIDS, "rapids");
        putWay(t, WayType.WWY_WATERFALL, "waterfall");
        tables.put(waterway, t);

        t = new HashMap<String, Object>();
        putWay(t, WayType.AWY_AERODROME, "aerodrome");
        putWay(t, WayType.AWY_RUNWAY, "runway");
        putWay(t, WayType.AWY_TAXIWAY, "taxiway");
        putWay(t, WayType.AWY_APRON, "apron");
        putWay(t, WayType.AWY_UNKNOWN, "helipad", "heliport");
        tables.put(aeroway, t);

        t = new HashMap<String, Object>();
        putWay(t, WayType.RWY_RAIL, "rail", "narrow_gauge", "preserved");
        putWay(t, WayType.RWY_TRAM, "tram");
        putWay(t, WayType.RWY_LIGHT_RAIL, "light_rail");
        putWay(t, WayType.RWY_DISUSED, "disused", "abandoned");
        putWay(t, WayType.RWY_MONORAIL, "monorail");
        putWay(t, WayType.RWY_UNKNOWN, "subway", "funicular");
        tables.put(railway, t);

        t = new HashMap<String, Object>();
        putWay(t, WayType.BDY_ADMINISTRATIVE, "administrative");
        putWay(t, WayType.BDY_MARITIME, "maritime");
        putWay(t, WayType.BDY_PROTECTED_AREA, "national_park", "protected_area");
        tables.put(boundary, t);

        t = new HashMap<String, Object>();
        putWay(t, WayType.WWY_LAKE, "lake", "reservoir");
        putWay(t, WayType.WWY_POND, "pond");
        putWay(t, WayType.WWY_RIVERBANK, "river", "canal");
        tables.put(water, t);

        t = new HashMap<String, Object>();
        putWay(t, WayType.PWR_LINE, "line", "minor_line");
        tables.put(power, t);

        valueTables = tables;
    }

    private static HashMap<String, Object> enumTable(Enum<?>[] values)
    {
        final HashMap<String, Object> table = new HashMap<String, Object>();
        for (Enum<?> value : values)
        {
            table.put(value.name(), value);
        }
        return table;
    }

    private static void putWay(HashMap<String, Object> table, WayType wayType, String... tagValues)
    {
        final WayValue value = new WayValue(wayType);
        for (String tagValue : tagValues)
        {
            table.put(tagValue, value);
        }
    }

    /**
     * Look up a supported key.
     *
     * @param key the OpenStreetMap tag key
     * @return the key, or null if it is not supported
     */
    public static SupportedTagKeys value(String key)
    {
        return keyMap.get(key);
    }

    /**
     * Tell whether this key applies to a kind of record.
     *
     * @param gtn the record the tag belongs to
     * @return true if the key is kept for Nodes, Ways or Relations as gtn is one
     */
    public boolean supports(GenericTaggedNode gtn)
    {
        final int kind;
        if (gtn instanceof Node)
        {
            kind = Kinds.NODES;
        }
        else if (gtn instanceof Way)
        {
            kind = Kinds.WAYS;
        }
        else if (gtn instanceof Relation)
        {
            kind = Kinds.RELATIONS;
        }
        else
        {
            return false;
        }
        return (recordKinds & kind) != 0;
    }

    /**
     * Decode a tag value of this key.
     *
     * @param v the tag value
     * @return the value to store (String, Byte, Short, Weight, AmenityType, AmenityOrWay, WayType or
     * one of the tag-value enums), or null if there is nothing to store
     * @throws IllegalArgumentException if a numeric or weight value cannot be parsed
     */
    public Object decodeValue(String v)
    {
        switch (this)
        {
        case name:
        case alt_name:
        case official_name:
        case ref:
        case icao:
        case iata:
        case amenity:
            return v;

        case type:
            return v.trim();

        case lanes:
        case admin_level:
            return Byte.valueOf(firstValue(v));

        case maxweight:
            return new Weight(v);

        case building:
        {
            final String value = normalize(v);
            if ("no".equals(value))
            {
                return null;
            }
            final AmenityType amenityType = AmenityType.value(value);
            return (amenityType != null) ? amenityType : FLAG_BUILDING;
        }

        case bridge:
            return "no".equals(normalize(v)) ? null : FLAG_BRIDGE;

        case area:
            return "yes".equals(normalize(v)) ? FLAG_AREA : null;

        case disused:
        case abandoned:
            return "no".equals(normalize(v)) ? null : FLAG_INACTIVE;

        case fixme:
        case FIXME:
            return FLAG_FIXME;

        case boundary:
        {
            final String value = normalize(v);
            if ("no".equals(value))
            {
                return null;
            }
            final Object decoded = table().get(value);
            return (decoded != null) ? decoded : WayValue.UNKNOWN_BOUNDARY;
        }

        default:
            return table().get(normalize(v));
        }
    }

    private HashMap<String, Object> table()
    {
        if (valueTables == null)
        {
            initValueMap();
        }
        return valueTables.get(this);
    }

    /**
     * The first of a ';'-separated list of values, trimmed.
     */
    private static String firstValue(String v)
    {
        final int semicolon = v.indexOf(';');
        return ((semicolon >= 0) ? v.substring(0, semicolon) : v).trim();
    }

    /**
     * The first value, in lower case with spaces turned into underscores, as OpenStreetMap values are
     * written.
     */
    private static String normalize(String v)
    {
        return firstValue(v).toLowerCase(Locale.ENGLISH).replace(' ', '_');
    }

    /**
     * Decoded value naming a kind of Way.
     */
    private static final class WayValue implements AmenityOrWay, MaybeArea
    {
        static final WayValue UNKNOWN_BOUNDARY = new WayValue(WayType.BDY_UNKNOWN);

        private final WayType wayType;

        WayValue(WayType wayType)
        {
            this.wayType = wayType;
        }

        @Override
        public AmenityType getAmenityType()
        {
            return null;
        }

        @Override
        public WayType wayType()
        {
            return wayType;
        }

        @Override
        public boolean isArea()
        {
            return wayType.isArea();
        }
    }
}
