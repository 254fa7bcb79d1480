package org.belbera.yaac.osm;

/**
 * The primary rendering paint of a kind of Way: its line color, or its area fill. TRANSLUCENT and
 * TRANSPARENT paints are partly see-through; CHECKED and TEXTURE paints are patterns.
 */
public enum ColorType
{
    /** tan, the default */
    TAN,
    /** dark blue */
    DARK_BLUE,
    /** red */
    RED,
    /** see-through dark grey */
    TRANSLUCENT_DARK_GREY,
    /** see-through medium grey */
    TRANSLUCENT_MED_GREY,
    /** see-through brown */
    TRANSLUCENT_BROWN,
    /** brown */
    BROWN,
    /** medium grey */
    MED_GREY,
    /** dark cyan */
    DARK_CYAN,
    /** cyan */
    CYAN,
    /** bright cyan */
    BRIGHT_CYAN,
    /** black */
    BLACK,
    /** dark grey */
    DARK_GREY,
    /** red-orange */
    RED_ORANGE,
    /** light blue */
    LIGHT_BLUE,
    /** checkered light blue pattern */
    CHECKED_LIGHT_BLUE,
    /** checkered green pattern */
    CHECKED_GREEN,
    /** checkered purple pattern */
    CHECKED_PURPLE,
    /** dark green */
    DARK_GREEN,
    /** see-through yellow */
    TRANSLUCENT_YELLOW,
    /** green */
    GREEN,
    /** almost invisible grey */
    TRANSPARENT_GREY,
    /** wetland texture */
    WETLAND_TEXTURE,
    /** half see-through grey */
    SEMI_TRANSLUCENT_GREY,
}
