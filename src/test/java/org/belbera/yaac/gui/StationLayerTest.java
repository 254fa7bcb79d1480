/*
 * Opens a GeographicalMap centred near the test positions before each test and disposes of it
 * afterwards. Frames are heard through the radio view test's hear, and the resulting StationState
 * is fetched from the tracker. render paints only the StationLayer children of the MapBean into a
 * transparent ARGB image, so a pixel with non-zero alpha means the station layer drew there. The
 * first test registers a popup action that records the stations it is handed on a right click. The
 * second test switches the tracked-station options through the table model and compares the pixels
 * drawn.
 */
package org.belbera.yaac.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import com.bbn.openmap.MapBean;
import com.bbn.openmap.proj.Projection;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.StationState;
import org.belbera.yaac.ax25.StationTracker;
import org.belbera.yaac.core.WatchedStationsTracker;
import org.belbera.yaac.pluginapi.AbstractPopupMenuAction;
import org.belbera.yaac.pluginapi.GuiContentType;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Needs a display (the popup menu is shown on the map window): skipped when headless.
 */
public class StationLayerTest
{
    /**
     * Created and shown in openMap; stays null when the tests are skipped.
     */
    private GeographicalMap map;

    /**
     * Holds a copy of the station list from the most recent setContext call.
     */
    private final ArrayList<StationState> matched = new ArrayList<StationState>();

    private final AbstractPopupMenuAction action = new AbstractPopupMenuAction("menu.Test", new String[] { "Test" })
    {
        private static final long serialVersionUID = 1L;

        @Override
        public void setContext(int mx, int my, Projection proj, ArrayList<StationState> matchList,
            GuiContentType widgetContentType)
        {
            // Calls the base setContext first, so the base class context is still set up.
            super.setContext(mx, my, proj, matchList, widgetContentType);
            // Cleared first, so each right click replaces the earlier list instead of adding to
            // it.
            matched.clear();
            matched.addAll(matchList);
        }

        @Override
        public void actionPerformed(Object e)
        {
        }
    };

    /**
     * A station heard with a position is drawn where the map's projection puts it, and a right
     * click on it hands it to the popup actions; a right click elsewhere hands them none.
     */
    @Test
    public void heardStationIsDrawnAndOfferedToPopupActions() throws Exception
    {
        // The action is registered only for this test and is removed in finally.
        YAAC.getMenuBarActionList().add(action);
        try
        {
            final StationState ss = hear("W1MAP-9", "!4237.14N/07120.83W>moving", System.currentTimeMillis());
            SwingUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    MapBean mapBean = map.getMapBean();
                    BufferedImage img = render();
                    // Projects the station's latitude and longitude to MapBean pixel coordinates,
                    // which are then rounded to whole pixels.
                    Point2D p = mapBean.getProjection().forward(ss.getLatitude(), ss.getLongitude());
                    int x = (int) Math.round(p.getX());
                    int y = (int) Math.round(p.getY());
                    // The shift by 24 keeps the alpha byte: the icon covers the station's point,
                    // and 30 pixels to the left is transparent.
                    assertTrue(0 != img.getRGB(x, y) >>> 24);
                    assertEquals(0, img.getRGB(x - 30, y) >>> 24);

                    // A click 2 pixels right of and 2 pixels above the station's point still falls
                    // on the icon, so the list is exactly ss.
                    rightClick(mapBean, x + 2, y - 2);
                    assertEquals(Arrays.asList(ss), matched);
                    rightClick(mapBean, x - 40, y);
                    // matched is cleared only in setContext, so an empty list shows that the
                    // actions were called with no stations, not skipped.
                    assertTrue(matched.isEmpty());
                }
            });
        }
        finally
        {
            YAAC.getMenuBarActionList().remove(action);
        }
    }

    /**
     * A tracked station is drawn as its options say: with Keep on map it is drawn though the
     * time filter drops its frame, with Double-size icon its icon is twice as wide, with Hide
     * label it has no label.
     */
    @Test
    public void trackedStationOptionsChangeHowItIsDrawn() throws Exception
    {
        WatchedStationsTracker wst = WatchedStationsTracker.getInstance();
        wst.addWatchedStation("W1OPT-9");
        final TableModel tm = TrackedStationTableModel.getTrackedStationTableModel();
        int row = 0;
        // Finds the table row of the new station; the loop has no bound if the station is missing.
        while (!wst.getWatchedStation(row).callsign.equals("W1OPT-9"))
        {
            row++;
        }
        final int r = row;
        try
        {
            // The receive time is one minute older than the time filter's window, so the time
            // filter drops this frame.
            final StationState ss = hear("W1OPT-9", "!4210.00N/07118.00W>old",
                System.currentTimeMillis() - YAAC.getTimeFilter().getRelativeOffsetMsec() - 60000L);
            SwingUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    Point2D p = map.getMapBean().getProjection().forward(ss.getLatitude(), ss.getLongitude());
                    int x = (int) Math.round(p.getX());
                    int y = (int) Math.round(p.getY());
                    // The icon for table '/' and code '>' is the symbol in the body "/…>".
                    int w = GuiSymbols.getStationIcon('/', '>').getIconWidth();
                    assertEquals(0, render().getRGB(x, y) >>> 24);

                    // Column 2 (Keep on map) makes the station drawn; the pixel just beyond the
                    // icon's right half is label text.
                    tm.setValueAt(Boolean.TRUE, r, 2);
                    BufferedImage img = render();
                    assertTrue(0 != img.getRGB(x, y) >>> 24);
                    assertTrue(0 != img.getRGB(x + w / 2 + 4, y) >>> 24);

                    // Columns 3 and 4 are Double-size icon and Hide label.
                    tm.setValueAt(Boolean.TRUE, r, 3);
                    tm.setValueAt(Boolean.TRUE, r, 4);
                    img = render();
                    int left = x, right = x;
                    // Scans a box 4w wide and 2w tall around the point for the leftmost and
                    // rightmost drawn pixels.
                    for (int i = x - 2 * w; i < x + 2 * w; i++)
                    {
                        for (int j = y - w; j < y + w; j++)
                        {
                            if (0 != img.getRGB(i, j) >>> 24)
                            {
                                left = Math.min(left, i);
                                right = Math.max(right, i);
                            }
                        }
                    }
                    // With w = 16, a normal icon reaches x - 8, so left must fall below x - 10.
                    // Right must stay below x + 16, so no label sticks out to the right.
                    assertTrue(left < x - w / 2 - 2);
                    assertTrue(right < x + w);
                }
            });
        }
        finally
        {
            // Removes the row even when an assertion fails.
            wst.removeWatchedStation(r);
        }
    }

    @Before
    public void openMap() throws Exception
    {
        // Assume in a @Before method skips both tests when headless; map then stays null, which
        // closeMap checks for.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        StationTracker.getInstance();
        SwingUtilities.invokeAndWait(new Runnable()
        {
            @Override
            public void run()
            {
                // Packing and showing the window gives the MapBean a real size for render and for
                // the projection.
                map = new GeographicalMap("test");
                map.pack();
                map.setVisible(true);
                // The centre lies near the test positions, e.g. 4237.14N 07120.83W is about 42.62,
                // -71.35.
                map.setCenter(42.6, -71.3);
            }
        });
    }

    @After
    public void closeMap() throws Exception
    {
        if (null != map)
        {
            SwingUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    map.dispose();
                }
            });
        }
    }

    /**
     * Hand a position frame to the stack, as if heard on an RF port.
     */
    private static StationState hear(String sender, String body, long rcptTime) throws Exception
    {
        KenwoodRadioViewPaneTest.hear(sender, body, rcptTime, 2 | 128);
        // The tracker must hold the station under its sender callsign at once, or the test fails
        // here.
        StationState ss = StationTracker.getInstance().getTrackedObject(sender);
        assertNotNull(ss);
        return ss;
    }

    /**
     * @return the station layer of the map, painted into an image of the map's size
     */
    private BufferedImage render()
    {
        MapBean mapBean = map.getMapBean();
        // A new TYPE_INT_ARGB image starts with every pixel fully transparent.
        BufferedImage img = new BufferedImage(mapBean.getWidth(), mapBean.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (Component c : mapBean.getComponents())
        {
            if (c instanceof StationLayer)
            {
                c.paint(img.createGraphics());
            }
        }
        return img;
    }

    private static void rightClick(MapBean mapBean, int x, int y)
    {
        // Button 3 press with the popup-trigger flag set; matched is read right after this call
        // returns.
        mapBean.dispatchEvent(new MouseEvent(mapBean, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
            InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
    }
}
