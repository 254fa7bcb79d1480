/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;

import javax.swing.JComponent;

import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.proj.Mercator;
import com.bbn.openmap.proj.Projection;
import com.bbn.openmap.proj.coords.LatLonPoint;

/**
 * The map component. Its Layers are its children, each covering the whole map
 * (the first added is drawn on top). It holds the projection and tells every layer
 * when the centre, the scale or the size changes.
 */
public class MapBean extends JComponent
{
    /** the scale of a new map, 1:10 000 000 */
    private static final float DEFAULT_SCALE = 10000000f;

    private transient Projection projection = new Mercator(new LatLonPoint.Double(), DEFAULT_SCALE, 0, 0);

    /**
     * Create an empty opaque map centred on 0 N, 0 E.
     */
    public MapBean()
    {
        setLayout(null);
        setOpaque(true);
        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                setProjection(projection.getCenter(), projection.getScale());
            }
        });
        addContainerListener(new ContainerAdapter()
        {
            @Override
            public void componentAdded(ContainerEvent e)
            {
                Component c = e.getChild();
                c.setBounds(0, 0, getWidth(), getHeight());
                if (c instanceof Layer)
                {
                    ((Layer) c).projectionChanged(new ProjectionEvent(MapBean.this, projection));
                }
                repaint();
            }

            @Override
            public void componentRemoved(ContainerEvent e)
            {
                repaint();
            }
        });
    }

    /**
     * @return the current projection
     */
    public Projection getProjection()
    {
        return projection;
    }

    /**
     * Centre the map on a point.
     *
     * @param lat latitude in degrees
     * @param lon longitude in degrees
     */
    public void setCenter(double lat, double lon)
    {
        setProjection(new LatLonPoint.Double(lat, lon), projection.getScale());
    }

    /**
     * Change the map scale.
     *
     * @param scale the scale N of 1:N
     */
    public void setScale(float scale)
    {
        setProjection(projection.getCenter(), scale);
    }

    private void setProjection(LatLonPoint center, float scale)
    {
        projection = new Mercator(center, scale, getWidth(), getHeight());
        ProjectionEvent event = new ProjectionEvent(this, projection);
        for (Component c : getComponents())
        {
            if (c instanceof Layer)
            {
                ((Layer) c).projectionChanged(event);
            }
        }
        repaint();
    }

    /**
     * Every layer covers the whole map.
     */
    @Override
    public void doLayout()
    {
        for (Component c : getComponents())
        {
            c.setBounds(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * The layers overlap, so Swing must paint all of them.
     */
    @Override
    public boolean isOptimizedDrawingEnabled()
    {
        return false;
    }

    /**
     * Fill the background colour under the layers.
     */
    @Override
    protected void paintComponent(Graphics g)
    {
        if (isOpaque())
        {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }
}
