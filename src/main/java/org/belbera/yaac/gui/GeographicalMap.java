package org.belbera.yaac.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import com.bbn.openmap.MapBean;
import com.bbn.openmap.MouseDelegator;
import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.event.MapMouseMode;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.GeoMapIfc;
import org.belbera.yaac.gui.drawlayer.DrawLayer;
import org.belbera.yaac.gui.drawlayer.DrawMode;
import org.belbera.yaac.gui.drawlayer.DrawToolBar;
import org.belbera.yaac.gui.osm.OSMLayer;
import org.belbera.yaac.gui.rastermap.RasterMapOverlay;
import org.belbera.yaac.io.BeaconData;
import org.belbera.yaac.srtm.SRTMTileManager;

/**
 * A map window: the map (an OpenMap MapBean) with its layers, from the top down the drawing, the
 * stations, the raster images, the OpenStreetMap tiles and the elevation shading; the drawing tool
 * bar; and the mouse and keyboard ways of moving the map. Dragging the map pans it and the mouse
 * wheel zooms it ("Gestures" mouse mode), where the popup mouse button opens the menu of provider
 * actions on the stations under the mouse; the arrow, page, home, minus and plus keys pan and
 * zoom it. The centre and scale are kept in the preferences.
 */
public class GeographicalMap extends JFrame implements GeoMapIfc
{
    private static final long serialVersionUID = 1L;

    /** id of the mouse mode that pans the map by dragging */
    private static final String GESTURES_MOUSE_MODE_NAME = "Gestures";

    private static final float DEFAULT_SCALE = 2000000f;

    private static final float MIN_SCALE = 2000f;

    private static final float MAX_SCALE = 500000000f;

    /** factor of one zoom step without the shift key, and of one mouse wheel notch */
    private static final float SMALL_ZOOM = 1.25f;

    /** factor of one zoom step with the shift key */
    private static final float BIG_ZOOM = 2f;

    private final transient Preferences prefs = YAAC.getPreferences().node("Map");

    private final MapBean mapBean;

    private final JPanel mapPanel;

    private final transient MouseDelegator mouseDelegator;

    private final DrawLayer drawLayer;

    private final DrawToolBar drawToolBar;

    /** the raster images laid over the map */
    final RasterMapOverlay rasterMapOverlay;

    private final OSMLayer osmLayer;

    private final TopoLayer topoLayer;

    private final StationLayer stationLayer = new StationLayer();

    /**
     * Create the window, showing the map at the centre and scale it had last.
     *
     * @param title the window title
     */
    public GeographicalMap(String title)
    {
        super(title);
        mapBean = new MapBean();
        mapBean.setBackground(new Color(YAAC.getPreferences().node("WayTypeLayers").getInt("background", 0xF2EFE9)));
        mouseDelegator = new MouseDelegator(mapBean);
        // the first mode offered is the active one
        mouseDelegator.addMouseMode(new GesturesMouseMode());
        drawLayer = new DrawLayer(this, mouseDelegator);
        drawLayer.registerMouseMode(mouseDelegator);
        drawLayer.addKeyListener(drawLayer);
        rasterMapOverlay = new RasterMapOverlay(mouseDelegator);
        osmLayer = new OSMLayer(this);
        topoLayer = new TopoLayer();
        // Layers from the top down. The layer of stations goes right under the draw layer.
        mapBean.add(drawLayer);
        mapBean.add(stationLayer);
        mapBean.add(rasterMapOverlay);
        mapBean.add(osmLayer);
        mapBean.add(topoLayer);
        mapBean.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                // the draw layer takes the keys that finish lines and type labels
                if (DrawMode.NONE != drawLayer.getMode())
                {
                    drawLayer.requestFocusInWindow();
                }
            }
        });
        mapBean.addMouseWheelListener(new MouseWheelListener()
        {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e)
            {
                zoom((float) Math.pow(SMALL_ZOOM, e.getPreciseWheelRotation()));
            }
        });

        drawToolBar = new DrawToolBar(drawLayer);
        drawToolBar.setVisible(false);
        mapPanel = new JPanel(new BorderLayout());
        mapPanel.add(drawToolBar, BorderLayout.NORTH);
        mapPanel.add(mapBean, BorderLayout.CENTER);
        mapPanel.setPreferredSize(new Dimension(800, 600));
        mapPanel.setFocusable(true);
        installActions();
        setContentPane(mapPanel);

        double lat = prefs.getDouble("lat", Double.NaN);
        double lon = prefs.getDouble("lon", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon))
        {
            BeaconData beaconData = YAAC.getBeaconData();
            lat = beaconData.latitude;
            lon = beaconData.longitude;
        }
        mapBean.setScale(prefs.getFloat("scale", DEFAULT_SCALE));
        mapBean.setCenter(lat, lon);
    }

    /**
     * Panning and zooming: drag to pan, with the map taking the keyboard focus.
     */
    private final class GesturesMouseMode implements MapMouseMode
    {
        private transient Point2D pressPoint = null;

        private transient Projection pressProjection = null;

        @Override
        public String getID()
        {
            return GESTURES_MOUSE_MODE_NAME;
        }

        @Override
        public void dispatch(MouseEvent e, List<MapMouseListener> listeners)
        {
            if (e.isPopupTrigger())
            {
                stationLayer.showPopupMenu(e);
                return;
            }
            switch (e.getID())
            {
                case MouseEvent.MOUSE_PRESSED:
                    mapPanel.requestFocusInWindow();
                    pressPoint = e.getPoint();
                    pressProjection = mapBean.getProjection();
                    break;
                case MouseEvent.MOUSE_DRAGGED:
                    if (null != pressPoint)
                    {
                        Point2D c = pressProjection.inverse(pressProjection.getWidth() / 2.0 - (e.getX() - pressPoint.getX()),
                            pressProjection.getHeight() / 2.0 - (e.getY() - pressPoint.getY()));
                        mapBean.setCenter(c.getY(), c.getX());
                    }
                    break;
                case MouseEvent.MOUSE_RELEASED:
                    if (null != pressPoint)
                    {
                        pressPoint = null;
                        saveView();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void installActions()
    {
        ActionMap am = mapPanel.getActionMap();
        am.put("InchNorth", new PanAction(0, -0.125));
        am.put("InchSouth", new PanAction(0, 0.125));
        am.put("InchWest", new PanAction(-0.125, 0));
        am.put("InchEast", new PanAction(0.125, 0));
        am.put("PanNorth", new PanAction(0, -0.75));
        am.put("PanSouth", new PanAction(0, 0.75));
        am.put("ZoomIn", new ZoomAction(1 / BIG_ZOOM));
        am.put("ZoomOut", new ZoomAction(BIG_ZOOM));
        am.put("ZoomInNS", new ZoomAction(1 / SMALL_ZOOM));
        am.put("ZoomOutNS", new ZoomAction(SMALL_ZOOM));
        am.put("Home", new AbstractAction()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                BeaconData beaconData = YAAC.getBeaconData();
                setCenter(beaconData.latitude, beaconData.longitude);
            }
        });
        InputMap im = mapPanel.getInputMap(JComponent.WHEN_FOCUSED);
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "InchNorth");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "InchSouth");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "InchWest");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "InchEast");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), "PanNorth");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), "PanSouth");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "Home");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), "ZoomOutNS");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), "ZoomOutNS");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, InputEvent.SHIFT_DOWN_MASK), "ZoomOut");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0), "ZoomInNS");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), "ZoomInNS");
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, InputEvent.SHIFT_DOWN_MASK), "ZoomIn");
    }

    /**
     * Moves the centre by a fraction of the view's width and height.
     */
    private final class PanAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        private final double dx;

        private final double dy;

        PanAction(double dx, double dy)
        {
            this.dx = dx;
            this.dy = dy;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            Projection p = mapBean.getProjection();
            Point2D c = p.inverse(p.getWidth() * (0.5 + dx), p.getHeight() * (0.5 + dy));
            setCenter(c.getY(), c.getX());
        }
    }

    /**
     * Multiplies the scale number by a factor.
     */
    private final class ZoomAction extends AbstractAction
    {
        private static final long serialVersionUID = 1L;

        private final float factor;

        ZoomAction(float factor)
        {
            this.factor = factor;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            zoom(factor);
        }
    }

    private void zoom(float factor)
    {
        float scale = mapBean.getProjection().getScale() * factor;
        mapBean.setScale(Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale)));
        saveView();
    }

    private void saveView()
    {
        Projection p = mapBean.getProjection();
        LatLonPoint c = p.getCenter();
        prefs.putDouble("lat", c.getY());
        prefs.putDouble("lon", c.getX());
        prefs.putFloat("scale", p.getScale());
    }

    /**
     * @return the panel holding the draw tool bar and the map, whose action map holds the named
     *         pan and zoom actions
     */
    public JComponent getMapPanel()
    {
        return mapPanel;
    }

    /**
     * @return the map component
     */
    public MapBean getMapBean()
    {
        return mapBean;
    }

    /**
     * @return the map's mouse delegator
     */
    public MouseDelegator getMouseDelegator()
    {
        return mouseDelegator;
    }

    /**
     * @return the layer of OpenStreetMap tiles
     */
    public OSMLayer getOSMLayer()
    {
        return osmLayer;
    }

    /**
     * Show or hide the draw tool bar; hiding it stops drawing.
     *
     * @param visible true to show it
     */
    public void setDrawToolBarVisibility(boolean visible)
    {
        drawToolBar.setVisible(visible);
        if (!visible)
        {
            drawLayer.setMode(DrawMode.NONE);
            drawToolBar.showModeNone();
            mapPanel.requestFocusInWindow();
        }
        mapPanel.revalidate();
    }

    @Override
    public void setCenter(double lat, double lon)
    {
        mapBean.setCenter(lat, lon);
        saveView();
    }

    /**
     * Centre the map on a point.
     *
     * @param p the point (degrees)
     */
    public void setCenter(LatLonPoint p)
    {
        setCenter(p.getY(), p.getX());
    }

    /**
     * Redraw the map; layers keeping tiles read them again.
     */
    @Override
    public void refresh()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                OSMLayer.flushFileCache();
                for (Component c : mapBean.getComponents())
                {
                    if (c instanceof FlushableLayer)
                    {
                        ((FlushableLayer) c).flushFileCache();
                    }
                }
                osmLayer.startRegenerate();
                rasterMapOverlay.startRegenerate();
                mapBean.repaint();
            }
        });
    }

    @Override
    public void regenerateTopo()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                topoLayer.regenerate();
            }
        });
    }

    @Override
    public boolean isShowUnlabeledWays()
    {
        return prefs.getBoolean("ShowUnlabeledWays", false);
    }

    /**
     * Keep whether ways without a known type are drawn (and downloaded), and redraw the map.
     *
     * @param show true to draw them
     */
    public void setShowUnlabeledWays(boolean show)
    {
        prefs.putBoolean("ShowUnlabeledWays", show);
        refresh();
    }

    /**
     * Open the raster map manager (View, Raster Maps).
     */
    public void showRasterMaps()
    {
        showDialog(YAAC.getMsg("menu.View.RasterMaps"), new RasterMapPane());
    }

    /**
     * Open the editor of the elevation colour levels (View, Topo levels).
     */
    public void showTopoLevelEditor()
    {
        showDialog(YAAC.getMsg("menu.View.TopoLevels"), new TopoLevelEditor(topoLayer));
    }

    private void showDialog(String title, JComponent content)
    {
        JDialog dialog = new JDialog(this, title, false);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setContentPane(content);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * Ask for a radius and resolution, and download the SRTM tiles around the map's centre
     * (File, Topo, Download tiles).
     */
    public void downloadTopoTiles()
    {
        SpinnerNumberModel snmRadius = new SpinnerNumberModel(50, 1, 2000, 10);
        JCheckBox cbHiRes = new JCheckBox(YAAC.getMsg("Topo.download.hiRes"));
        JPanel p = new JPanel(new GridLayout(0, 1));
        p.add(new JLabel(YAAC.getMsg("Topo.download.radius")));
        p.add(new JSpinner(snmRadius));
        p.add(cbHiRes);
        if (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(this, p, YAAC.getMsg("menu.File.Topo.DownloadTiles"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE))
        {
            LatLonPoint c = mapBean.getProjection().getCenter();
            SRTMTileManager.loadPrecompiledTiles(snmRadius.getNumber().doubleValue(), c.getY(), c.getX(), cbHiRes.isSelected());
        }
    }
}
