package org.belbera.yaac.osm;

/**
 * The line or border stroke style of a kind of Way.
 */
public enum OsmLineType
{
    /** plain solid line, the default */
    SOLID_STROKE,
    /** wide solid line */
    W_SOLID_STROKE,
    /** double-wide solid line */
    DW_SOLID_STROKE,
    /** dotted line */
    DOTTED_STROKE,
    /** dotted line with long gaps */
    LONG_DOTTED_STROKE,
    /** dashed line */
    DASHED_STROKE,
    /** dash-dot line */
    DASH_DOT_STROKE,
    /** railroad line with cross ties */
    RAILROAD_STROKE,
}
