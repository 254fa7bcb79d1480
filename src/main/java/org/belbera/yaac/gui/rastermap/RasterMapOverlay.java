package org.belbera.yaac.gui.rastermap;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import com.bbn.openmap.Layer;
import com.bbn.openmap.MouseDelegator;
import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.event.SelectMouseMode;
import com.bbn.openmap.proj.Projection;

import org.belbera.yaac.YAAC;

/**
 * Map layer drawing the enabled images of the RasterMapCatalog where their pinpoints place them,
 * and letting the user pin a new image by clicking its top-left and then its bottom-right corner
 * on the map.
 */
public class RasterMapOverlay extends Layer implements MapMouseListener
{
    private static final long serialVersionUID = 1L;

    /** id of the mouse mode that pins a new image */
    private static final String PINNING_MOUSE_MODE_NAME = "RasterPinning";

    private static final String[] PINNING_MOUSE_MODE = { PINNING_MOUSE_MODE_NAME };

    /** opacity of an image while it is being pinned */
    private static final float PINNING_OPACITY = 0.6f;

    /** image rows drawn with one affine transform at most */
    private static final int MAX_STRIPS = 32;

    private final transient MouseDelegator mouseDelegator;

    private final transient SelectMouseMode pinningMode = new SelectMouseMode(PINNING_MOUSE_MODE_NAME, true);

    private boolean showRasterMaps = YAAC.getPreferences().getBoolean("ShowRasterMaps", false);

    private transient RasterMapEntry pinningEntry = null;

    /** the pinned top-left corner of the image being pinned, or null before the first click */
    private transient Point2D pinnedCorner = null;

    /** last mouse position while pinning */
    private transient Point2D mousePoint = null;

    /** the enabled images drawn for cacheProjection, or null when out of date */
    private transient BufferedImage cache = null;

    private transient Projection cacheProjection = null;

    /**
     * @param mouseDelegator the map's mouse delegator, which gets the pinning mouse mode
     */
    public RasterMapOverlay(MouseDelegator mouseDelegator)
    {
        setName("RasterMapOverlay");
        setOpaque(false);
        this.mouseDelegator = mouseDelegator;
        mouseDelegator.addMouseMode(pinningMode);
        RasterMapCatalog.getInstance().addTableModelListener(new TableModelListener()
        {
            @Override
            public void tableChanged(TableModelEvent e)
            {
                startRegenerate();
            }
        });
    }

    /**
     * @return true if the raster images are shown
     */
    public boolean isShowRasterMaps()
    {
        return showRasterMaps;
    }

    /**
     * @param showRasterMaps true to show the raster images
     */
    public void setShowRasterMaps(boolean showRasterMaps)
    {
        this.showRasterMaps = showRasterMaps;
        YAAC.getPreferences().putBoolean("ShowRasterMaps", showRasterMaps);
        repaint();
    }

    /**
     * Redraw the images, as the catalog or an entry changed.
     */
    public void startRegenerate()
    {
        cache = null;
        repaint();
    }

    /**
     * Start pinning an image: it follows the mouse until the user has clicked its top-left and
     * its bottom-right corner on the map.
     *
     * @param rme the entry with its image loaded
     */
    public void setPinningRasterMapEntry(RasterMapEntry rme)
    {
        pinningEntry = rme;
        rme.pinpointList.clear();
        pinnedCorner = null;
        mouseDelegator.setActiveMouseMode(pinningMode);
        repaint();
    }

    /**
     * End pinning.
     *
     * @return the entry being pinned if both its corners were pinned, else null
     */
    public RasterMapEntry unsetPinningRasterMapEntry()
    {
        RasterMapEntry rme = pinningEntry;
        pinningEntry = null;
        pinnedCorner = null;
        repaint();
        if (null != rme && rme.pinpointList.size() >= 2)
        {
            rme.isLinear = true;
            return rme;
        }
        return null;
    }

    @Override
    public void projectionChanged(ProjectionEvent e)
    {
        setProjection(e);
        startRegenerate();
    }

    @Override
    public MapMouseListener getMapMouseListener()
    {
        return this;
    }

    @Override
    public String[] getMouseModeServiceList()
    {
        return PINNING_MOUSE_MODE;
    }

    /**
     * While pinning, the first click pins the image's top-left corner and the second its
     * bottom-right corner; a further click starts over.
     */
    @Override
    public boolean mouseClicked(MouseEvent e)
    {
        if (null == pinningEntry || null == getProjection())
        {
            return false;
        }
        Point2D ll = getProjection().inverse(e.getX(), e.getY());
        if (null == pinnedCorner || pinningEntry.pinpointList.size() >= 2)
        {
            pinningEntry.pinpointList.clear();
            pinningEntry.pinpointList.add(new RasterMapEntry.PinPoint(0, 0, ll.getY(), ll.getX()));
            pinnedCorner = ll;
        }
        else
        {
            pinningEntry.pinpointList.add(new RasterMapEntry.PinPoint(pinningEntry.img.getWidth(),
                pinningEntry.img.getHeight(), ll.getY(), ll.getX()));
        }
        repaint();
        return true;
    }

    @Override
    public boolean mouseMoved(MouseEvent e)
    {
        if (null == pinningEntry)
        {
            return false;
        }
        mousePoint = e.getPoint();
        if (pinningEntry.pinpointList.size() < 2)
        {
            repaint();
        }
        return true;
    }

    @Override
    public boolean mousePressed(MouseEvent e)
    {
        return null != pinningEntry;
    }

    @Override
    public boolean mouseReleased(MouseEvent e)
    {
        return null != pinningEntry;
    }

    @Override
    public boolean mouseDragged(MouseEvent e)
    {
        return false;
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
    }

    @Override
    public void mouseMoved()
    {
    }

    @Override
    public void paint(Graphics g)
    {
        Projection proj = getProjection();
        if (null == proj)
        {
            return;
        }
        if (showRasterMaps)
        {
            if (null == cache || cacheProjection != proj || cache.getWidth() != getWidth()
                || cache.getHeight() != getHeight())
            {
                cache = null;
                if (getWidth() > 0 && getHeight() > 0)
                {
                    cache = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
                    Graphics2D cg = cache.createGraphics();
                    for (RasterMapEntry rme : RasterMapCatalog.getInstance().imageList)
                    {
                        if (rme.enabled && null != rme.img && rme != pinningEntry)
                        {
                            drawEntry(cg, rme, proj, rme.opacity / 255f);
                        }
                    }
                    cg.dispose();
                    cacheProjection = proj;
                }
            }
            if (null != cache)
            {
                g.drawImage(cache, 0, 0, null);
            }
        }
        if (null != pinningEntry && null != pinningEntry.img)
        {
            drawPinningEntry((Graphics2D) g, proj);
        }
    }

    private void drawPinningEntry(Graphics2D g, Projection proj)
    {
        BufferedImage img = pinningEntry.img;
        if (pinningEntry.pinpointList.size() >= 2)
        {
            drawEntry(g, pinningEntry, proj, PINNING_OPACITY);
        }
        else if (null != mousePoint)
        {
            // the free corner follows the mouse: the whole image before the first click, the
            // bottom-right corner after it
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, PINNING_OPACITY));
            if (null == pinnedCorner)
            {
                g2.drawImage(img, (int) mousePoint.getX(), (int) mousePoint.getY(), null);
            }
            else
            {
                Point2D tl = proj.forward(pinnedCorner.getY(), pinnedCorner.getX());
                int x0 = (int) Math.min(tl.getX(), mousePoint.getX());
                int y0 = (int) Math.min(tl.getY(), mousePoint.getY());
                g2.drawImage(img, x0, y0, (int) Math.abs(mousePoint.getX() - tl.getX()),
                    (int) Math.abs(mousePoint.getY() - tl.getY()), null);
            }
            g2.dispose();
        }
    }

    /**
     * Draw an image in horizontal strips, each placed by the screen positions of its corners, so
     * that the map projection bends it as it bends the earth.
     */
    private static void drawEntry(Graphics2D g, RasterMapEntry rme, Projection proj, float opacity)
    {
        if (rme.pinpointList.size() < 2)
        {
            return;
        }
        BufferedImage img = rme.img;
        int w = img.getWidth();
        int h = img.getHeight();
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        int numStrips = Math.min(h, MAX_STRIPS);
        for (int k = 0; k < numStrips; k++)
        {
            int y0 = h * k / numStrips;
            int y1 = h * (k + 1) / numStrips;
            Point2D tl = forward(rme, proj, 0, y0);
            Point2D tr = forward(rme, proj, w, y0);
            Point2D bl = forward(rme, proj, 0, y1);
            int hs = y1 - y0;
            AffineTransform at = new AffineTransform((tr.getX() - tl.getX()) / w, (tr.getY() - tl.getY()) / w,
                (bl.getX() - tl.getX()) / hs, (bl.getY() - tl.getY()) / hs, tl.getX(), tl.getY());
            g2.drawImage(img.getSubimage(0, y0, w, hs), at, null);
        }
        g2.dispose();
    }

    private static Point2D forward(RasterMapEntry rme, Projection proj, double x, double y)
    {
        double[] ll = rme.pixelToLatLon(x, y);
        return proj.forward(ll[0], ll[1]);
    }
}
