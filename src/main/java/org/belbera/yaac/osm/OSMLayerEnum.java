package org.belbera.yaac.osm;

/**
 * The tag slots of a Node, Way or Relation: the ordinal of each constant is the index of its value in
 * <code>GenericTaggedNode.decodedtagArray</code>. The render level says what the map does with a slot:
 * 0 means it is never rendered (the import drops it), 2 means it makes the record worth showing or
 * selecting, and 1 means it is kept but does not make the record worth showing by itself.
 */
public enum OSMLayerEnum
{
    /** religion of a place of worship (Religion), used to refine its AmenityType */
    RELIGION(0),
    /** the kind of Way (WayType) */
    WAY_TYPE(2),
    /** name (String) */
    NAME(2),
    /** raw amenity tag value (String), until decoded into AMENITY_TYPE */
    AMENITY(1),
    /** road reference number (String) */
    HIGHWAY_REF(2),
    /** number of lanes (Byte) */
    LANES(1),
    /** alternate name (String), used when there is no name */
    ALT_NAME(1),
    /** weight limit (Weight) */
    MAX_WEIGHT(1),
    /** unassigned */
    RESERVED_8(0),
    /** airport identifier (String) */
    AIRPORT_ID(2),
    /** unassigned */
    RESERVED_10(0),
    /** administrative level (Byte), until turned into a boundary WayType */
    ADMIN_LEVEL(0),
    /** unassigned */
    RESERVED_12(0),
    /** unassigned */
    RESERVED_13(0),
    /** leisure use (WayType), until moved into WAY_TYPE */
    LEISURE(0),
    /** unassigned */
    RESERVED_15(0),
    /** border type (BorderType), until turned into a boundary WayType */
    BORDER_TYPE(0),
    /** natural feature (Natural) */
    NATURAL(2),
    /** land use (LandUse) */
    LANDUSE(1),
    /** point-of-interest type (AmenityType) */
    AMENITY_TYPE(2),
    /** relation type (String) */
    RELATION_TYPE(0),
    /** unassigned */
    RESERVED_21(0),
    /** kind of populated or named place (Place) */
    PLACE(2);

    /** number of tag slots, the length of every decodedtagArray */
    public static final int ORDINAL_MAX = values().length;

    private static final OSMLayerEnum[] valuesArray = values();

    /** 0 = never rendered, 2 = makes the record renderable, other = kept only */
    public final int renderLevel;

    OSMLayerEnum(int renderLevel)
    {
        this.renderLevel = renderLevel;
    }

    /**
     * Get the shared array of all values, without cloning it.
     *
     * @return array of all OSMLayerEnum values, indexed by ordinal
     */
    public static OSMLayerEnum[] nonClonedValues()
    {
        return valuesArray;
    }
}
