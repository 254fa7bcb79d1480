package org.belbera.yaac.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import com.bbn.openmap.Layer;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.proj.Projection;

import org.belbera.ax25.AX25Frame;
import org.belbera.aprs.PositionMessage;
import org.belbera.ax25.AX25Message;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.StationState;
import org.belbera.yaac.ax25.StationTracker;
import org.belbera.yaac.ax25.TrackerListener;
import org.belbera.yaac.core.WatchedStationsTracker;
import org.belbera.yaac.core.WatchedStationsTracker.WatchedStation;
import org.belbera.yaac.gui.pluginadapter.MenuAction;
import org.belbera.yaac.pluginapi.AbstractMenuAction;
import org.belbera.yaac.pluginapi.AddToPopupMapMenuIfc;

/**
 * Map layer of the stations, objects and items the {@link StationTracker} holds with a position:
 * each is drawn with its APRS symbol (the alternate symbol when one is set) and labelled with its
 * callsign (or its alias). A station whose last frame the packet filter rejects is left off. A
 * tracked station is drawn as its options say: kept on the map whatever the filter, with a line
 * through its past positions, at double size, without its label. The layer repaints whenever the
 * tracker reports a change. It also shows the map's popup menu of the provider menu actions that
 * take a map context.
 */
public class StationLayer extends Layer implements TrackerListener
{
    private static final long serialVersionUID = 1L;

    /** a station is under the mouse when its symbol's centre is this many pixels away or less */
    private static final int HIT_RADIUS = 8;

    private static final Color LABEL_BACKGROUND = new Color(255, 255, 255, 180);

    /** the provider actions on the popup menu, found at the first popup */
    private transient ArrayList<AddToPopupMapMenuIfc> popupActions = null;

    private transient JPopupMenu popupMenu = null;

    /**
     * Create the layer and have the station tracker, and the table of tracked stations' options,
     * report their changes to it.
     */
    public StationLayer()
    {
        setName("StationLayer");
        setOpaque(false);
        StationTracker.getInstance().addTrackerListener(this);
        TrackedStationTableModel.getTrackedStationTableModel().addTableModelListener(new TableModelListener()
        {
            @Override
            public void tableChanged(TableModelEvent e)
            {
                repaint();
            }
        });
        YAAC.getTimeFilter().addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                repaint();
            }
        });
    }

    /**
     * @param ss a station
     * @return true if it has a position and the packet filter passes its last frame (or the
     *         station is tracked with Keep on map)
     */
    private static boolean isShown(StationState ss)
    {
        // the symbol table id is set with the first position heard
        if (0 == ss.getSymTableId())
        {
            return false;
        }
        AX25Message last;
        synchronized (ss)
        {
            if (0 == ss.size())
            {
                return false;
            }
            last = ss.get(0);
        }
        AX25Frame f = last.getAx25Frame();
        WatchedStation ws = WatchedStationsTracker.getInstance().getWatchedStation(ss.identifier);
        return null == f || (null != ws && ws.keepOnMap) || YAAC.getFilter().acceptAX25Frame(f) >= 2;
    }

    @Override
    public void projectionChanged(ProjectionEvent e)
    {
        setProjection(e);
        repaint();
    }

    @Override
    public void paint(Graphics g)
    {
        Projection proj = getProjection();
        if (null == proj)
        {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try
        {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            FontMetrics fm = g2.getFontMetrics();
            for (StationState ss : StationTracker.getInstance())
            {
                if (!isShown(ss))
                {
                    continue;
                }
                WatchedStation ws = WatchedStationsTracker.getInstance().getWatchedStation(ss.identifier);
                if (null != ws && ws.drawTrackStripe)
                {
                    drawTrack(g2, proj, ss);
                }
                Point2D p = proj.forward(ss.getLatitude(), ss.getLongitude());
                int x = (int) Math.round(p.getX());
                int y = (int) Math.round(p.getY());
                char table = ss.getAltSymTableId();
                char code = ss.getAltSymbolCode();
                if (0 == table)
                {
                    table = ss.getSymTableId();
                    code = ss.getSymbolCode();
                }
                ImageIcon icon = (null != ws && ws.isDoubleSizeIcon) ? GuiSymbols.getDblStationIcon(table, code)
                    : GuiSymbols.getStationIcon(table, code);
                int halfWidth = HIT_RADIUS;
                if (null != icon)
                {
                    halfWidth = icon.getIconWidth() / 2;
                    g2.drawImage(icon.getImage(), x - halfWidth, y - icon.getIconHeight() / 2, null);
                }
                else
                {
                    g2.setColor(Color.RED);
                    g2.fillOval(x - 4, y - 4, 8, 8);
                }
                if (null != ws && ws.hideLabel)
                {
                    continue;
                }
                String label = (null != ss.localAlias && ss.localAlias.length() > 0) ? ss.localAlias : ss.identifier;
                int lx = x + halfWidth + 2;
                g2.setColor(LABEL_BACKGROUND);
                g2.fillRect(lx - 1, y - fm.getAscent() / 2 - 1, fm.stringWidth(label) + 2, fm.getAscent() + 2);
                g2.setColor(Color.BLACK);
                g2.drawString(label, lx, y + fm.getAscent() / 2);
            }
        }
        finally
        {
            g2.dispose();
        }
    }

    /**
     * Draw a line through the positions in the station's history, newest to oldest.
     */
    private static void drawTrack(Graphics2D g2, Projection proj, StationState ss)
    {
        Path2D.Double track = new Path2D.Double();
        synchronized (ss)
        {
            for (int i = 0; i < ss.size(); i++)
            {
                AX25Message msg = ss.get(i);
                if (msg instanceof PositionMessage && !msg.isInvalid())
                {
                    PositionMessage pm = (PositionMessage) msg;
                    Point2D p = proj.forward(pm.decodeLatitude(), pm.decodeLongitude());
                    if (null == track.getCurrentPoint())
                    {
                        track.moveTo(p.getX(), p.getY());
                    }
                    else
                    {
                        track.lineTo(p.getX(), p.getY());
                    }
                }
            }
        }
        g2.setColor(Color.BLUE);
        g2.setStroke(new BasicStroke(2f));
        g2.draw(track);
    }

    /**
     * @param x horizontal position in the map, in pixels
     * @param y vertical position in the map, in pixels
     * @return the stations drawn at that point
     */
    ArrayList<StationState> getStationsAt(int x, int y)
    {
        ArrayList<StationState> matchList = new ArrayList<StationState>();
        Projection proj = getProjection();
        if (null != proj)
        {
            for (StationState ss : StationTracker.getInstance())
            {
                if (isShown(ss))
                {
                    Point2D p = proj.forward(ss.getLatitude(), ss.getLongitude());
                    if (Math.abs(p.getX() - x) <= HIT_RADIUS && Math.abs(p.getY() - y) <= HIT_RADIUS)
                    {
                        matchList.add(ss);
                    }
                }
            }
        }
        return matchList;
    }

    /**
     * Show the popup menu of the provider menu actions that take a map context, each first told
     * the mouse position, the projection and the stations under the mouse. Nothing is shown when
     * no provider action takes a map context.
     *
     * @param e the mouse event that asks for the popup, on the map
     */
    void showPopupMenu(MouseEvent e)
    {
        if (null == popupMenu)
        {
            popupMenu = new JPopupMenu();
            popupActions = new ArrayList<AddToPopupMapMenuIfc>();
            for (AbstractMenuAction ama : YAAC.getMenuBarActionList())
            {
                if (ama instanceof AddToPopupMapMenuIfc)
                {
                    popupActions.add((AddToPopupMapMenuIfc) ama);
                    popupMenu.add(ama.isSelectable() ? new JCheckBoxMenuItem(new MenuAction(ama))
                        : new JMenuItem(new MenuAction(ama)));
                }
            }
        }
        if (popupActions.isEmpty())
        {
            return;
        }
        ArrayList<StationState> matchList = getStationsAt(e.getX(), e.getY());
        for (AddToPopupMapMenuIfc action : popupActions)
        {
            // GuiContentType names no kind of map content
            action.setContext(e.getX(), e.getY(), getProjection(), matchList, null);
        }
        popupMenu.show(e.getComponent(), e.getX(), e.getY());
    }

    @Override
    public void messageAdded(StationState ss, int index, AX25Message msg)
    {
        repaint();
    }

    @Override
    public void messageDeleted(StationState ss, int index, AX25Message msg)
    {
        repaint();
    }

    @Override
    public void stationAdded(StationState ss, int index)
    {
        repaint();
    }

    @Override
    public void stationUpdated(StationState ss)
    {
        repaint();
    }

    @Override
    public void stationDeleted(StationState ss, int index)
    {
        repaint();
    }
}
