package org.belbera.yaac.osm;

import org.belbera.util.EnumWithImageName;

/**
 * categorize Way types.  The metadata listed in the enum
 * definition includes:<ul>
 * <li>the primary map rendering style ({@link ColorType} for the
 * area fill style or line color)</li>
 * <li> the border style ({@link OsmLineType})</li>
 * <li> the maximum scale at which to show the way
 * (<code>Float.MAX_VALUE</code> means to always show it)</li>
 * <li> a flag indicating whether this type of Way is an actual area or something like a closed line
 * that doesn't necessarily represent an area</li>
 * <li>the default lane count to use if one isn't explicitly specified for the road segment</li>
 * </ul>
 */
public enum WayType implements MaybeArea, EnumWithImageName {

	/**
	 * Highway motorway - superhighway, Interstate, etc.
	 */
	HWY_MOTORWAY(ColorType.DARK_BLUE, OsmLineType.W_SOLID_STROKE, 4800000, 2),
	/**
	 * Motorway link - short entry to motorway, jughandle, etc.
	 */
	HWY_MOTORWAY_LINK(ColorType.DARK_BLUE, OsmLineType.W_SOLID_STROKE, 600000, 1),
	/**
	 * Highway trunk - like a motorway, but may or may not have grade separations.
	 */
	HWY_TRUNK(ColorType.RED, OsmLineType.W_SOLID_STROKE, 2400000, 1),
	/**
	 * Trunk link - short link onto a trunk highway
	 */
	HWY_TRUNK_LINK(ColorType.RED, OsmLineType.W_SOLID_STROKE, 600000, 1),
	/**
	 * Highway primary
	 */
	HWY_PRIMARY(ColorType.RED, 3600000, 1),
	/**
	 * Primary link - short link onto a primary highway
	 */
	HWY_PRIMARY_LINK(ColorType.RED, 600000, 1),
	/**
	 * Secondary highway
	 */
	HWY_SECONDARY(ColorType.TRANSLUCENT_DARK_GREY, 600000, 1),
	/**
	 * Secondary link - short link onto a secondary highway
	 */
	HWY_SECONDARY_LINK(ColorType.TRANSLUCENT_DARK_GREY, 300000, 1),
	/**
	 * Tertiary highway
	 */
	HWY_TERTIARY(ColorType.TRANSLUCENT_DARK_GREY, 150000, 1),
	/**
	 * Road inside a residential area
	 */
	HWY_RESIDENTIAL(ColorType.TRANSLUCENT_DARK_GREY, 150000, 1),
	/**
	 * Road that isn't classified
	 */
	HWY_UNCLASSIFIED(150000, 1),
	/**
	 * Road that isn't classified
	 */
	HWY_ROAD(150000, 1),
	/**
	 * Living street - street given priority to living activity
	 */
	HWY_LIVING_STREET(ColorType.TRANSLUCENT_MED_GREY, 75000, 1),
	/**
	 * Highway service road
	 */
	HWY_SERVICE(ColorType.TRANSLUCENT_MED_GREY, 150000, 0),
	/**
	 * Highway track - unimproved dirt or gravel roads
	 */
	HWY_TRACK(ColorType.TRANSLUCENT_BROWN, OsmLineType.LONG_DOTTED_STROKE, 150000, 0),
	/**
	 * Highway raceway
	 */
	HWY_RACEWAY(300000, 2),
	/**
	 * Highway services (restaurants, shops, etc. immediately adjacent to highway)
	 */
	HWY_SERVICES(ColorType.DARK_BLUE, 150000, 1),
	/**
	 * Highway rest area
	 */
	HWY_REST_AREA(ColorType.DARK_BLUE, 150000, true, 2),
	/**
	 * Bus guideway
	 */
	HWY_BUS_GUIDEWAY(150000, 1),
	/**
	 * Non-motorized way
	 */
	HWY_PATH(ColorType.TRANSLUCENT_MED_GREY, OsmLineType.LONG_DOTTED_STROKE, 75000, 0),
	/**
	 * Bicycle lanes
	 */
	HWY_CYCLEWAY(ColorType.TRANSLUCENT_DARK_GREY, OsmLineType.DOTTED_STROKE, 150000, 0, "/b"),
	/**
	 * Pedestrian footway
	 */
	HWY_FOOTWAY(ColorType.TRANSLUCENT_DARK_GREY, OsmLineType.DOTTED_STROKE, 75000, 0),
	/**
	 * Bridleway (trail for horses, equestrian use, etc.)
	 */
	HWY_BRIDLEWAY(ColorType.BROWN, OsmLineType.DOTTED_STROKE, 150000, 0, "/e"),
	/**
	 * Minor part of public right of way
	 */
	HWY_BYWAY(ColorType.MED_GREY, 150000, 0),

	/** unknown waterway */
	WWY_UNKNOWN(ColorType.DARK_CYAN),
	/** small stream */
	WWY_STREAM(ColorType.CYAN, 300000, 1),
	/** river */
	WWY_RIVER(ColorType.CYAN, OsmLineType.W_SOLID_STROKE, 1200000, 3),
	/** wide part of river */
	WWY_RIVERBANK(ColorType.CYAN, OsmLineType.W_SOLID_STROKE, 2400000f),
	/** canal */
	WWY_CANAL(ColorType.BRIGHT_CYAN, 300000, 1),
	/** ditch */
	WWY_DITCH(ColorType.CYAN, 150000, 0),
	/** rapids */
	WWY_RAPIDS(ColorType.DARK_CYAN, 300000, true),
	/** waterfall */
	WWY_WATERFALL(ColorType.DARK_CYAN, 300000f),

	/**
	 * A normal railway.
	 */
	RWY_RAIL(ColorType.BLACK, OsmLineType.RAILROAD_STROKE, 600000, 1, "/="),
	/** tram/streetcar */
	RWY_TRAM(ColorType.DARK_GREY, OsmLineType.DASHED_STROKE, 150000, 1, "/="),
	/** light rail (surface) */
	RWY_LIGHT_RAIL(ColorType.RED_ORANGE, OsmLineType.RAILROAD_STROKE, 300000, 1, "/="),
	/** disused */
	RWY_DISUSED(ColorType.MED_GREY, OsmLineType.DASHED_STROKE, 300000, 1, "/="),
	/** monorail */
	RWY_MONORAIL(ColorType.DARK_GREY, OsmLineType.DOTTED_STROKE, 150000, 1, "/="),
	/** unknown rail */
	RWY_UNKNOWN(ColorType.DARK_GREY, OsmLineType.DASHED_STROKE, 300000, 1),

	/** unknown aeroway */
	AWY_UNKNOWN(ColorType.LIGHT_BLUE, 300000f),
	/**
	 * Aerodrome.
	 */
	AWY_AERODROME(ColorType.CHECKED_LIGHT_BLUE, 600000, true, "/^"),
	/**
	 * Aeroway runway
	 */
	AWY_RUNWAY(ColorType.LIGHT_BLUE, 600000, 6, "/^"),

	/** Unknown boundary (but needs fallback style so won't cause exception) */
	BDY_UNKNOWN(ColorType.CHECKED_GREEN, OsmLineType.DASHED_STROKE, 600000f),
	/** forest landuse */
	BDY_LANDUSE_FOREST(ColorType.DARK_GREEN, OsmLineType.DOTTED_STROKE),
	/**
	 * Geographical subdivision
	 */
	BDY_SUBDIVISION(ColorType.TRANSLUCENT_YELLOW, OsmLineType.DOTTED_STROKE, 7500f),
	/**
	 * Maritime boundary
	 */
	BDY_MARITIME(ColorType.DARK_CYAN, OsmLineType.DASH_DOT_STROKE),
	/**
	 * Coast/shoreline - an edge between water and land.
	 */
	BDY_COASTLINE(ColorType.BRIGHT_CYAN),
	/**
	 * Park
	 */
	BDY_PARK(ColorType.GREEN, OsmLineType.DASH_DOT_STROKE, 1200000f),
	/** Protected area */
	BDY_PROTECTED_AREA(ColorType.CHECKED_PURPLE, 1200000, true),
	/** Administrative border */
	BDY_ADMINISTRATIVE(ColorType.TRANSPARENT_GREY, OsmLineType.DW_SOLID_STROKE, 300000f),

	/** Electric power line */
	PWR_LINE(ColorType.MED_GREY, OsmLineType.LONG_DOTTED_STROKE, 150000, "images/power_tower.png"),

	/** don't show */
	DONT_SHOW,
	AMENITY(ColorType.BROWN, OsmLineType.DASH_DOT_STROKE, 18750f),
	NAT_WETLAND(ColorType.WETLAND_TEXTURE, 1200000, true),

	BDY_ADMIN_1(ColorType.SEMI_TRANSLUCENT_GREY, OsmLineType.DW_SOLID_STROKE),
	BDY_ADMIN_2(ColorType.SEMI_TRANSLUCENT_GREY, OsmLineType.DW_SOLID_STROKE),
	BDY_ADMIN_3(ColorType.SEMI_TRANSLUCENT_GREY, OsmLineType.DW_SOLID_STROKE, 9600000f),
	BDY_ADMIN_4(ColorType.SEMI_TRANSLUCENT_GREY, OsmLineType.DW_SOLID_STROKE, 7200000f),
	BDY_ADMIN_5(ColorType.SEMI_TRANSLUCENT_GREY, OsmLineType.DW_SOLID_STROKE, 350000f),
	BDY_ADMIN_6(ColorType.SEMI_TRANSLUCENT_GREY, OsmLineType.DW_SOLID_STROKE, 300000f),
	BDY_ADMIN_7(ColorType.SEMI_TRANSLUCENT_GREY, OsmLineType.DW_SOLID_STROKE, 37500f),
	BDY_ADMIN_8(ColorType.SEMI_TRANSLUCENT_GREY, OsmLineType.DW_SOLID_STROKE, 37500f),
	BDY_ADMIN_9(ColorType.SEMI_TRANSLUCENT_GREY, OsmLineType.DW_SOLID_STROKE, 37500f),
	BDY_ADMIN_10(ColorType.SEMI_TRANSLUCENT_GREY, OsmLineType.DW_SOLID_STROKE, 9375f),
	BDY_ADMIN_11(ColorType.SEMI_TRANSLUCENT_GREY, OsmLineType.DW_SOLID_STROKE, 4687.5f),
	BDY_LANDUSE_GREEN(ColorType.GREEN, OsmLineType.DOTTED_STROKE, 150000f),
	BDY_LANDUSE_INDUSTRIAL(ColorType.TRANSPARENT_GREY, 18750f),
	/** aeroway taxiway */
	AWY_TAXIWAY(ColorType.LIGHT_BLUE, 300000, 3, "/^"),
	/** aeroway apron */
	AWY_APRON(ColorType.LIGHT_BLUE, 300000, "/^"),
	/** lake */
	WWY_LAKE(ColorType.CYAN, OsmLineType.W_SOLID_STROKE, 3600000f),
	/** pond */
	WWY_POND(ColorType.CYAN, 300000, 1),
	;

	static {
		if (values().length > 255) {
			throw new ExceptionInInitializerError("oversized enum (len=" + values().length + "); "
				+ "ordinal won't fit in file");
		}
	}

	private final ColorType paint;
	private final OsmLineType stroke;
	private final float maxZoomLevel;
	private final float maxLabelZoom;
	private final boolean isArea;
	private final int defaultLaneCount;
	private final String imagePath;

	WayType() {
		paint = ColorType.TAN;
		stroke = OsmLineType.SOLID_STROKE;
		maxZoomLevel = Float.MAX_VALUE;
		maxLabelZoom = Float.MAX_VALUE;
		isArea = false;
		defaultLaneCount = 0;
		imagePath = null;
	}

	WayType(ColorType paintColor) {
		paint = paintColor;
		stroke = OsmLineType.SOLID_STROKE;
		maxZoomLevel = Float.MAX_VALUE;
		maxLabelZoom = Float.MAX_VALUE;
		isArea = false;
		defaultLaneCount = 0;
		imagePath = null;
	}

	WayType(ColorType paintColor, boolean isArea) {
		paint = paintColor;
		stroke = OsmLineType.SOLID_STROKE;
		maxZoomLevel = Float.MAX_VALUE;
		maxLabelZoom = Float.MAX_VALUE;
		this.isArea = isArea;
		defaultLaneCount = 0;
		imagePath = null;
	}

	WayType(OsmLineType stroke) {
		paint = ColorType.TAN;
		this.stroke = stroke;
		maxZoomLevel = Float.MAX_VALUE;
		maxLabelZoom = Float.MAX_VALUE;
		isArea = false;
		defaultLaneCount = 0;
		imagePath = null;
	}

	WayType(ColorType paintColor, OsmLineType stroke) {
		paint = paintColor;
		this.stroke = stroke;
		maxZoomLevel = Float.MAX_VALUE;
		maxLabelZoom = Float.MAX_VALUE;
		isArea = false;
		defaultLaneCount = 0;
		imagePath = null;
	}

	WayType(float maxZoomLevel) {
		paint = ColorType.TAN;
		stroke = OsmLineType.SOLID_STROKE;
		this.maxZoomLevel = maxZoomLevel;
		this.maxLabelZoom = maxZoomLevel / 5;
		isArea = false;
		defaultLaneCount = 0;
		imagePath = null;
	}

	WayType(ColorType paintColor, float maxZoomLevel) {
		paint = paintColor;
		stroke = OsmLineType.SOLID_STROKE;
		this.maxZoomLevel = maxZoomLevel;
		this.maxLabelZoom = maxZoomLevel / 5;
		isArea = false;
		defaultLaneCount = 0;
		imagePath = null;
	}

	WayType(ColorType paintColor, float maxZoomLevel, String imagePath) {
		paint = paintColor;
		stroke = OsmLineType.SOLID_STROKE;
		this.maxZoomLevel = maxZoomLevel;
		this.maxLabelZoom = maxZoomLevel / 5;
		isArea = false;
		defaultLaneCount = 0;
		this.imagePath = imagePath;
	}

	WayType(ColorType paintColor, float maxZoomLevel, boolean isArea) {
		paint = paintColor;
		stroke = OsmLineType.SOLID_STROKE;
		this.maxZoomLevel = maxZoomLevel;
		this.maxLabelZoom = maxZoomLevel / 5;
		this.isArea = isArea;
		defaultLaneCount = 0;
		imagePath = null;
	}

	WayType(ColorType paintColor, float maxZoomLevel, boolean isArea, String imagePath) {
		paint = paintColor;
		stroke = OsmLineType.SOLID_STROKE;
		this.maxZoomLevel = maxZoomLevel;
		this.maxLabelZoom = maxZoomLevel / 5;
		this.isArea = isArea;
		defaultLaneCount = 0;
		this.imagePath = imagePath;
	}

	WayType(OsmLineType stroke, float maxZoomLevel) {
		paint = ColorType.TAN;
		this.stroke = stroke;
		this.maxZoomLevel = maxZoomLevel;
		this.maxLabelZoom = maxZoomLevel / 5;
		isArea = false;
		defaultLaneCount = 0;
		imagePath = null;
	}

	WayType(ColorType paintColor, OsmLineType stroke, float maxZoomLevel) {
		paint = paintColor;
		this.stroke = stroke;
		this.maxZoomLevel = maxZoomLevel;
		this.maxLabelZoom = maxZoomLevel / 5;
		isArea = false;
		defaultLaneCount = 0;
		imagePath = null;
	}

	WayType(ColorType paintColor, OsmLineType stroke, float maxZoomLevel, String imagePath) {
		paint = paintColor;
		this.stroke = stroke;
		this.maxZoomLevel = maxZoomLevel;
		this.maxLabelZoom = maxZoomLevel / 5;
		isArea = false;
		defaultLaneCount = 0;
		this.imagePath = imagePath;
	}

	WayType(ColorType paintColor, OsmLineType stroke, float maxZoomLevel, float maxLabelZoom) {
		paint = paintColor;
		this.stroke = stroke;
		this.maxZoomLevel = maxZoomLevel;
		this.maxLabelZoom = maxLabelZoom;
		isArea = false;
		defaultLaneCount = 0;
		imagePath = null;
	}

	WayType(int defaultLaneCount) {
		paint = ColorType.TAN;
		stroke = OsmLineType.SOLID_STROKE;
		maxZoomLevel = Float.MAX_VALUE;
		this.maxLabelZoom= Float.MAX_VALUE;
		isArea = false;
		this.defaultLaneCount = defaultLaneCount;
		imagePath = null;
	}

	WayType(ColorType paintColor, int defaultLaneCount) {
		paint = paintColor;
		stroke = OsmLineType.SOLID_STROKE;
		maxZoomLevel = Float.MAX_VALUE;
		maxLabelZoom = Float.MAX_VALUE;
		isArea = false;
		this.defaultLaneCount = defaultLaneCount;
		imagePath = null;
	}

	WayType(ColorType paintColor, boolean isArea, int defaultLaneCount) {
		paint = paintColor;
		stroke = OsmLineType.SOLID_STROKE;
		maxZoomLevel = Float.MAX_VALUE;
		this.maxLabelZoom = Float.MAX_VALUE;
		this.isArea = isArea;
		this.defaultLaneCount = defaultLaneCount;
		imagePath = null;
	}

	WayType(OsmLineType stroke, int defaultLaneCount) {
		paint = ColorType.TAN;
		this.stroke = stroke;
		maxZoomLevel = Float.MAX_VALUE;
		maxLabelZoom = Float.MAX_VALUE;
		isArea = false;
		this.defaultLaneCount = defaultLaneCount;
		imagePath = null;
	}

	WayType(ColorType paintColor, OsmLineType stroke, int defaultLaneCount) {
		paint = paintColor;
		this.stroke = stroke;
		maxZoomLevel = Float.MAX_VALUE;
		maxLabelZoom = Float.MAX_VALUE;
		isArea = false;
		this.defaultLaneCount = defaultLaneCount;
		imagePath = null;
	}

	WayType(float maxZoomLevel, int defaultLaneCount) {
		paint = ColorType.TAN;
		stroke = OsmLineType.SOLID_STROKE;
		this.maxZoomLevel = maxZoomLevel;
		maxLabelZoom = maxZoomLevel / 5;
		isArea = false;
		this.defaultLaneCount = defaultLaneCount;
		imagePath = null;
	}

	WayType(ColorType paintColor, float maxZoomLevel, int defaultLaneCount) {
		paint = paintColor;
		stroke = OsmLineType.SOLID_STROKE;
		this.maxZoomLevel = maxZoomLevel;
		maxLabelZoom = maxZoomLevel / 5;
		isArea = false;
		this.defaultLaneCount = defaultLaneCount;
		imagePath = null;
	}

	WayType(ColorType paintColor, float maxZoomLevel, int defaultLaneCount, String imagePath) {
		paint = paintColor;
		stroke = OsmLineType.SOLID_STROKE;
		this.maxZoomLevel = maxZoomLevel;
		maxLabelZoom = maxZoomLevel / 5;
		isArea = false;
		this.defaultLaneCount = defaultLaneCount;
		this.imagePath = imagePath;
	}

	WayType(ColorType paintColor, float maxZoomLevel, boolean isArea, int defaultLaneCount) {
		paint = paintColor;
		stroke = OsmLineType.SOLID_STROKE;
		this.maxZoomLevel = maxZoomLevel;
		maxLabelZoom = maxZoomLevel / 5;
		this.isArea = isArea;
		this.defaultLaneCount = defaultLaneCount;
		imagePath = null;
	}

	WayType(OsmLineType stroke, float maxZoomLevel, int defaultLaneCount) {
		paint = ColorType.TAN;
		this.stroke = stroke;
		this.maxZoomLevel = maxZoomLevel;
		maxLabelZoom = maxZoomLevel / 5;
		isArea = false;
		this.defaultLaneCount = defaultLaneCount;
		imagePath = null;
	}

	WayType(ColorType paintColor, OsmLineType stroke, float maxZoomLevel, int defaultLaneCount) {
		paint = paintColor;
		this.stroke = stroke;
		this.maxZoomLevel = maxZoomLevel;
		maxLabelZoom = maxZoomLevel / 5;
		isArea = false;
		this.defaultLaneCount = defaultLaneCount;
		imagePath = null;
	}

	WayType(ColorType paintColor, OsmLineType stroke, float maxZoomLevel, int defaultLaneCount, String imagePath) {
		paint = paintColor;
		this.stroke = stroke;
		this.maxZoomLevel = maxZoomLevel;
		maxLabelZoom = maxZoomLevel / 5;
		isArea = false;
		this.defaultLaneCount = defaultLaneCount;
		this.imagePath = imagePath;
	}

	WayType(ColorType paintColor, OsmLineType stroke, float maxZoomLevel, float maxLabelZoom, int defaultLaneCount) {
		paint = paintColor;
		this.stroke = stroke;
		this.maxZoomLevel = maxZoomLevel;
		this.maxLabelZoom = maxLabelZoom;
		isArea = false;
		this.defaultLaneCount = defaultLaneCount;
		imagePath = null;
	}

	public final ColorType getColorType() {
		return paint;
	}

	public final OsmLineType getStroke() {
		return stroke;
	}

	/**
	 * Get the maximum zoom level at which this way type should be rendered.
	 *
	 * @return max showing zoom level
	 */
	public final float getMaxZoomLevel() {
		return maxZoomLevel;
	}

	/**
	 * Get the maximum zoom level at which the label for the way will be shown.
	 *
	 * @return maximum at which label is shown.
	 */
	public final float getMaxLabelZoom() {
		return maxLabelZoom;
	}

	/**
	 * Get the shared array of all values, without cloning it.
	 *
	 * @return array of all WayType values
	 */
	public static WayType[] nonClonedValues() {
		return valuesArray;
	}
	private static final WayType[] valuesArray = values();

	/**
	 * Return whether this Way type, even if unclosed, represents an area and can be
	 * rendered as an area.
	 *
	 * @return true if way type represents an area when way is unclosed, else false if
	 * polygon representation only makes sense when polygon is closed
	 */
	@Override
	public boolean isArea() {
		return isArea;
	}

	/**
	 * Return the default lane count to use if untagged for the road.
	 *
	 * @return lane count
	 */
	public int getDefaultLaneCount() {
		return defaultLaneCount;
	}

	@Override
	public String getImagePath() {
		return imagePath;
	}

}
