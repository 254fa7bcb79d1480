package org.belbera.yaac.gui.osm;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.DataInput;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.proj.Projection;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.GeoMapIfc;
import org.belbera.yaac.io.NonshareableBufferedDataInputStream;
import org.belbera.yaac.osm.AmenityType;
import org.belbera.yaac.osm.Node;
import org.belbera.yaac.osm.OSMLayerEnum;
import org.belbera.yaac.osm.Place;
import org.belbera.yaac.osm.VisibleCtls;
import org.belbera.yaac.osm.Way;
import org.belbera.yaac.osm.WayType;

/**
 * Map layer drawing the OpenStreetMap tiles of the tile directory (property "osmtiledir"): the
 * ways of each 1-degree tile (N40/W75.ways, and .sways for ways without a type when the map
 * shows them) and its points of interest and places (N40/W75.nodes). A view wider than
 * MAX_TILES_IN_VIEW tiles draws planet.ways (coastlines and large boundaries) instead. Tiles are
 * read by a background thread and kept in a cache shared by every map.
 */
public class OSMLayer extends Layer {
  private static final long serialVersionUID = 1L;

  /** how each way type is drawn, indexed by WayType ordinal (the layer selector's row) */
  public static final WayParams[] WAY_PARAMS;

  /** tiles kept in memory */
  private static final int MAX_CACHED_TILES = 48;

  /** the view draws planet.ways instead of tiles when it covers more tiles than this */
  private static final int MAX_TILES_IN_VIEW = 16;

  /** largest map scale at which points of interest are drawn */
  private static final float MAX_POI_ZOOM = 100000f;

  /** largest map scale at which the names of points of interest are drawn */
  private static final float MAX_POI_LABEL_ZOOM = 25000f;

  private static final Color POI_COLOR = new Color(0x99, 0x00, 0x99);

  private static final Color LABEL_COLOR = Color.BLACK;

  private static final Stroke UNTYPED_STROKE = new BasicStroke(1f);

  private static final Color UNTYPED_COLOR = Color.GRAY;

  /** built-in largest map scale at which each kind of place is labelled, by Place ordinal */
  private static final float[] DEFAULT_PLACE_ZOOM;

  /** the tiles read, by tile key, least recently used first */
  private static final LinkedHashMap<Integer, TileData> TILE_CACHE = new LinkedHashMap<Integer, TileData>(64, 0.75f, true);

  /** the contents of planet.ways, or null if not read yet */
  private static TileData planetData = null;

  private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(new ThreadFactory() {
    @Override
    public Thread newThread(final Runnable r) {
      final Thread t = new Thread(r, "OSM Tile Loader");
      t.setDaemon(true);
      return t;
    }
  });

  static {
    final Preferences node = YAAC.getPreferences().node("WayTypeLayers");
    final WayType[] types = WayType.values();
    WAY_PARAMS = new WayParams[types.length];
    for (int i = 0; i < types.length; i++) {
      WAY_PARAMS[i] = new WayParams(types[i], node);
    }
    DEFAULT_PLACE_ZOOM = new float[Place.values().length];
    for (final Place p : Place.values()) {
      final float zoom;
      switch (p) {
      case country:
      case archipelago:
        zoom = 50000000f;
        break;
      case state:
        zoom = 20000000f;
        break;
      case county:
      case city:
      case island:
        zoom = 5000000f;
        break;
      case town:
        zoom = 1000000f;
        break;
      case village:
      case suburb:
        zoom = 250000f;
        break;
      default:
        zoom = 60000f;
        break;
      }
      DEFAULT_PLACE_ZOOM[p.ordinal()] = zoom;
    }
  }

  /**
   * The records of one tile file set.
   */
  private static final class TileData {
    final Way[] ways;
    final Way[] sways;
    final Node[] nodes;

    TileData(final Way[] ways, final Way[] sways, final Node[] nodes) {
      this.ways = ways;
      this.sways = sways;
      this.nodes = nodes;
    }
  }

  private final transient GeoMapIfc map;
  private final transient Preferences prefs = YAAC.getPreferences().node("WayTypeLayers");
  private final transient VisibleCtls visibleCtls = new VisibleCtls();
  private final float[] placeZoom = new float[Place.values().length];
  private boolean showMap;
  private boolean showHighwaySigns;

  /** the map drawn for imageProjection, or null when out of date */
  private transient BufferedImage image = null;
  private transient Projection imageProjection = null;

  /**
   * Create the layer with the settings saved in preference node WayTypeLayers.
   *
   * @param map the map showing the layer, which says whether ways without a type are drawn
   */
  public OSMLayer(final GeoMapIfc map) {
    this.map = map;
    setName("OSMLayer");
    setOpaque(false);
    loadSettings();
  }

  /**
   * Take every setting of the layer from preference node WayTypeLayers, as after loading a map
   * settings file, and redraw.
   */
  public void loadSettings() {
    showMap = prefs.getBoolean("showMap", true);
    showHighwaySigns = prefs.getBoolean("showHighwaySigns", true);
    for (final WayParams wp : WAY_PARAMS) {
      wp.load();
      showKind(wp.getWayType(), prefs.getBoolean(wp.getWayType().name() + ".show", true));
    }
    for (final AmenityType at : AmenityType.values()) {
      showKind(at, prefs.getBoolean("POI." + at.name(), true));
    }
    initializePlaceZoomLevels();
    startRegenerate();
  }

  /** hide a kind of feature, or show it again; the choices cover an enum class only once one is hidden */
  private void showKind(final Enum<?> e, final boolean visible) {
    if (!visible || visibleCtls.containsEnum(e)) {
      visibleCtls.setVisible(e, visible);
    }
  }

  /**
   * Forget every tile read, so that they are read again from the tile directory.
   */
  public static void flushFileCache() {
    synchronized (TILE_CACHE) {
      TILE_CACHE.clear();
      planetData = null;
    }
  }

  /**
   * @return which way types and points of interest are shown
   */
  public VisibleCtls getVisibleCtls() {
    return visibleCtls;
  }

  /**
   * @return true if road numbers are drawn on the roads
   */
  public boolean isShowHighwaySigns() {
    return showHighwaySigns;
  }

  /**
   * @param showHighwaySigns true to draw road numbers on the roads
   */
  public void setShowHighwaySigns(final boolean showHighwaySigns) {
    this.showHighwaySigns = showHighwaySigns;
    prefs.putBoolean("showHighwaySigns", showHighwaySigns);
    regenerateAndRepaint();
  }

  /**
   * @return true if the layer draws anything
   */
  public boolean isShowMap() {
    return showMap;
  }

  /**
   * @param showMap true to draw the map
   */
  public void setShowMap(final boolean showMap) {
    this.showMap = showMap;
    prefs.putBoolean("showMap", showMap);
    startRegenerate();
  }

  /**
   * @param row a layer selector row (WayType ordinal)
   * @return true if ways of that type are drawn
   */
  public boolean isShowLayer(final int row) {
    return visibleCtls.isVisible(WAY_PARAMS[row].getWayType());
  }

  /**
   * Show or hide a way type, and save the choice.
   *
   * @param visible true to draw ways of the type
   * @param row a layer selector row (WayType ordinal)
   */
  public void setShowLayer(final boolean visible, final int row) {
    final WayType wt = WAY_PARAMS[row].getWayType();
    visibleCtls.setVisible(wt, visible);
    prefs.putBoolean(wt.name() + ".show", visible);
    regenerateAndRepaint();
  }

  /**
   * @param place a kind of place
   * @return the largest map scale at which places of the kind are labelled
   */
  public float getPlaceZoomLevel(final Place place) {
    return placeZoom[place.ordinal()];
  }

  /**
   * Read the largest map scale at which each kind of place is labelled from the keys "Place.NAME"
   * of node WayTypeLayers, or take the built-in value where there is no key.
   */
  public void initializePlaceZoomLevels() {
    for (final Place p : Place.values()) {
      placeZoom[p.ordinal()] = prefs.getFloat("Place." + p.name(), DEFAULT_PLACE_ZOOM[p.ordinal()]);
    }
  }

  /**
   * Read the tiles the view needs, in the background, and redraw when they are in.
   */
  public void startRegenerate() {
    image = null;
    final Projection proj = getProjection();
    if (null == proj || !showMap) {
      repaint();
      return;
    }
    final int[] box = tileBox(proj);
    final boolean withSways = map.isShowUnlabeledWays();
    LOADER.execute(new Runnable() {
      @Override
      public void run() {
        loadTiles(box, withSways);
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            image = null;
            repaint();
          }
        });
      }
    });
    repaint();
  }

  /**
   * Redraw after a change of how ways are drawn.
   */
  public void regenerateAndRepaint() {
    startRegenerate();
  }

  @Override
  public void projectionChanged(final ProjectionEvent e) {
    setProjection(e);
    startRegenerate();
  }

  /**
   * @return south, north, west and east tile (whole degrees) of the view; the west tile is more
   *         than the east one when the view crosses longitude 180
   */
  private static int[] tileBox(final Projection proj) {
    final int w = proj.getWidth();
    final int h = proj.getHeight();
    final int south = (int) Math.floor(proj.inverse(w / 2, h).getY());
    final int north = (int) Math.floor(proj.inverse(w / 2, 0).getY());
    int west = (int) Math.floor(proj.inverse(0, h / 2).getX());
    int east = (int) Math.floor(proj.inverse(w, h / 2).getX());
    west = Math.max(-180, Math.min(179, west));
    east = Math.max(-180, Math.min(179, east));
    return new int[] { Math.max(-90, south), Math.min(89, north), west, east };
  }

  private static List<Integer> tileKeys(final int[] box) {
    final List<Integer> keys = new ArrayList<Integer>();
    final int numLon = (box[3] >= box[2]) ? box[3] - box[2] + 1 : box[3] + 360 - box[2] + 1;
    for (int lat = box[0]; lat <= box[1]; lat++) {
      for (int i = 0; i < numLon; i++) {
        int lon = box[2] + i;
        if (lon >= 180) {
          lon -= 360;
        }
        keys.add((lat + 90) * 360 + (lon + 180));
      }
    }
    return keys;
  }

  private static void loadTiles(final int[] box, final boolean withSways) {
    final String root = YAAC.getProps().getProperty("osmtiledir");
    if (null == root) {
      return;
    }
    final File rootDir = new File(root);
    final List<Integer> keys = tileKeys(box);
    if (keys.size() > MAX_TILES_IN_VIEW) {
      synchronized (TILE_CACHE) {
        if (null != planetData) {
          return;
        }
      }
      final TileData planet = new TileData(readWays(new File(rootDir, "planet.ways")), new Way[0], new Node[0]);
      synchronized (TILE_CACHE) {
        planetData = planet;
      }
      return;
    }
    for (final Integer key : keys) {
      synchronized (TILE_CACHE) {
        final TileData td = TILE_CACHE.get(key);
        if (null != td && (!withSways || null != td.sways)) {
          continue;
        }
      }
      final int lat = key / 360 - 90;
      final int lon = key % 360 - 180;
      final File latDir = new File(rootDir, lat < 0 ? "S" + -lat : "N" + lat);
      final String lonName = lon < 0 ? "W" + -lon : "E" + lon;
      final TileData td = new TileData(readWays(new File(latDir, lonName + ".ways")),
          withSways ? readWays(new File(latDir, lonName + ".sways")) : null,
          readNodes(new File(latDir, lonName + ".nodes")));
      synchronized (TILE_CACHE) {
        TILE_CACHE.put(key, td);
        if (TILE_CACHE.size() > MAX_CACHED_TILES) {
          final Iterator<TileData> it = TILE_CACHE.values().iterator();
          it.next();
          it.remove();
        }
      }
    }
  }

  /**
   * Reads one record of a tile file.
   */
  private interface RecordReader<T> {
    T read(DataInput in) throws IOException;
  }

  private static Way[] readWays(final File f) {
    final List<Way> list = readRecords(f, Way::read);
    return list.toArray(new Way[list.size()]);
  }

  private static Node[] readNodes(final File f) {
    final List<Node> list = readRecords(f, Node::read);
    return list.toArray(new Node[list.size()]);
  }

  private static <T> List<T> readRecords(final File f, final RecordReader<T> reader) {
    final ArrayList<T> list = new ArrayList<T>();
    if (f.exists()) {
      NonshareableBufferedDataInputStream in = null;
      try {
        in = new NonshareableBufferedDataInputStream(new FileInputStream(f), 65536);
        for (;;) {
          list.add(reader.read(in));
        }
      } catch (EOFException e) {
        // end of the tile
      } catch (IOException e) {
        System.out.println(new Date() + ": unable to read " + f + ": " + e);
      } finally {
        close(in);
      }
    }
    return list;
  }

  private static void close(final NonshareableBufferedDataInputStream in) {
    if (null != in) {
      try {
        in.close();
      } catch (IOException e) {
        e.printStackTrace(System.out);
      }
    }
  }

  @Override
  public void paint(final Graphics g) {
    final Projection proj = getProjection();
    if (!showMap || null == proj || proj.getWidth() <= 0 || proj.getHeight() <= 0) {
      return;
    }
    if (null == image || imageProjection != proj) {
      image = render(proj);
      imageProjection = proj;
    }
    g.drawImage(image, 0, 0, null);
  }

  private static Object tag(final Object[] tags, final OSMLayerEnum slot) {
    return (null == tags) ? null : tags[slot.ordinal()];
  }

  /**
   * Draw the tiles in the cache that the view needs: areas, then lines (more important way
   * types on top), then labels, points of interest and places.
   */
  private BufferedImage render(final Projection proj) {
    final BufferedImage img = new BufferedImage(proj.getWidth(), proj.getHeight(), BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    final List<TileData> tiles = new ArrayList<TileData>();
    final List<Integer> keys = tileKeys(tileBox(proj));
    synchronized (TILE_CACHE) {
      if (keys.size() > MAX_TILES_IN_VIEW) {
        if (null != planetData) {
          tiles.add(planetData);
        }
      } else {
        for (final Integer key : keys) {
          final TileData td = TILE_CACHE.get(key);
          if (null != td) {
            tiles.add(td);
          }
        }
      }
    }
    final float scale = proj.getScale();
    final List<Way> typed = new ArrayList<Way>();
    for (final TileData td : tiles) {
      for (final Way way : td.ways) {
        final WayType wt = (WayType) tag(way.decodedtagArray, OSMLayerEnum.WAY_TYPE);
        if (null != wt && WayType.DONT_SHOW != wt && visibleCtls.isVisible(wt)
            && scale <= WAY_PARAMS[wt.ordinal()].getMaxLineZoom()) {
          typed.add(way);
        }
      }
      if (null != td.sways && map.isShowUnlabeledWays()) {
        g.setStroke(UNTYPED_STROKE);
        g.setPaint(UNTYPED_COLOR);
        for (final Way way : td.sways) {
          g.draw(path(way, proj, false));
        }
      }
    }
    // lower ordinals are the more important types, so they are drawn last
    typed.sort(new Comparator<Way>() {
      @Override
      public int compare(final Way a, final Way b) {
        return ((WayType) tag(b.decodedtagArray, OSMLayerEnum.WAY_TYPE)).ordinal()
            - ((WayType) tag(a.decodedtagArray, OSMLayerEnum.WAY_TYPE)).ordinal();
      }
    });
    for (int pass = 0; pass < 2; pass++) {
      for (final Way way : typed) {
        final WayType wt = (WayType) tag(way.decodedtagArray, OSMLayerEnum.WAY_TYPE);
        final WayParams wp = WAY_PARAMS[wt.ordinal()];
        final boolean area = isArea(way, wt);
        if (area != (0 == pass) || null == wp.getRenderColor()) {
          continue;
        }
        final Path2D.Double path = path(way, proj, area);
        g.setPaint(wp.getRenderColor());
        if (area) {
          g.fill(path);
        }
        if (null != wp.getRenderStroke()) {
          g.setStroke(wp.getRenderStroke());
          g.draw(path);
        }
      }
    }
    final Font font = g.getFont().deriveFont(10f);
    g.setFont(font);
    final FontMetrics fm = g.getFontMetrics();
    for (final Way way : typed) {
      final WayType wt = (WayType) tag(way.decodedtagArray, OSMLayerEnum.WAY_TYPE);
      if (scale > WAY_PARAMS[wt.ordinal()].getMaxLabelZoom() || way.numLatLonPairs == 0) {
        continue;
      }
      final int mid = way.numLatLonPairs / 2;
      final Point2D pt = proj.forward(way.nodeLatLonList[2 * mid] * 1e-6, way.nodeLatLonList[2 * mid + 1] * 1e-6);
      final Object ref = tag(way.decodedtagArray, OSMLayerEnum.HIGHWAY_REF);
      if (showHighwaySigns && ref instanceof String) {
        drawSign(g, fm, (String) ref, pt);
      } else {
        final Object name = tag(way.decodedtagArray, OSMLayerEnum.NAME);
        if (name instanceof String) {
          g.setColor(LABEL_COLOR);
          g.drawString((String) name, (float) pt.getX() - fm.stringWidth((String) name) / 2f, (float) pt.getY());
        }
      }
    }
    for (final TileData td : tiles) {
      for (final Node node : td.nodes) {
        drawNode(g, fm, node, proj, scale);
      }
    }
    g.dispose();
    return img;
  }

  private static boolean isArea(final Way way, final WayType wt) {
    final int n = way.numLatLonPairs;
    final boolean closed = n > 2 && way.nodeLatLonList[0] == way.nodeLatLonList[2 * n - 2]
        && way.nodeLatLonList[1] == way.nodeLatLonList[2 * n - 1];
    return wt.isArea() || (closed && (way.flags & 1) != 0);
  }

  private static Path2D.Double path(final Way way, final Projection proj, final boolean close) {
    final Path2D.Double path = new Path2D.Double();
    for (int i = 0; i < way.numLatLonPairs; i++) {
      final Point2D pt = proj.forward(way.nodeLatLonList[2 * i] * 1e-6, way.nodeLatLonList[2 * i + 1] * 1e-6);
      if (0 == i) {
        path.moveTo(pt.getX(), pt.getY());
      } else {
        path.lineTo(pt.getX(), pt.getY());
      }
    }
    if (close && way.numLatLonPairs > 0) {
      path.closePath();
    }
    return path;
  }

  private static void drawSign(final Graphics2D g, final FontMetrics fm, final String ref, final Point2D pt) {
    final int w = fm.stringWidth(ref) + 4;
    final int h = fm.getAscent() + 2;
    final int x = (int) pt.getX() - w / 2;
    final int y = (int) pt.getY() - h / 2;
    g.setColor(Color.WHITE);
    g.fillRect(x, y, w, h);
    g.setColor(Color.BLACK);
    g.setStroke(UNTYPED_STROKE);
    g.drawRect(x, y, w, h);
    g.drawString(ref, x + 2, y + fm.getAscent());
  }

  private void drawNode(final Graphics2D g, final FontMetrics fm, final Node node, final Projection proj,
      final float scale) {
    final Object[] tags = node.decodedtagArray;
    final Object name = tag(tags, OSMLayerEnum.NAME);
    final Object place = tag(tags, OSMLayerEnum.PLACE);
    final Object amenity = tag(tags, OSMLayerEnum.AMENITY_TYPE);
    final Point2D pt = proj.forward(node.latitude * 1e-6, node.longitude * 1e-6);
    if (place instanceof Place) {
      if (name instanceof String && scale <= placeZoom[((Place) place).ordinal()]) {
        g.setColor(LABEL_COLOR);
        final String s = (String) name;
        g.drawString(s, (float) pt.getX() - fm.stringWidth(s) / 2f, (float) pt.getY());
      }
    } else if (amenity instanceof AmenityType && visibleCtls.isVisible((AmenityType) amenity)
        && scale <= MAX_POI_ZOOM) {
      g.setColor(POI_COLOR);
      g.fillOval((int) pt.getX() - 3, (int) pt.getY() - 3, 6, 6);
      if (name instanceof String && scale <= MAX_POI_LABEL_ZOOM) {
        g.drawString((String) name, (float) pt.getX() + 5, (float) pt.getY() + 4);
      }
    }
  }
}
