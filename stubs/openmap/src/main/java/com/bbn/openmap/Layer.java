/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap;

import javax.swing.JComponent;

import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.event.ProjectionEvent;
import com.bbn.openmap.event.ProjectionListener;
import com.bbn.openmap.proj.Projection;

/**
 * A map overlay: a component stacked in a MapBean, covering it, told of every
 * projection change through projectionChanged.
 */
public abstract class Layer extends JComponent implements ProjectionListener
{
    private transient Projection projection;

    /**
     * @return the projection last stored by setProjection, or null before the
     *         first one
     */
    public Projection getProjection()
    {
        return projection;
    }

    /**
     * Store the projection an event carries.
     *
     * @param e the projection event
     * @return the stored projection
     */
    public Projection setProjection(ProjectionEvent e)
    {
        projection = e.getProjection();
        return projection;
    }

    /**
     * @return the listener for the map's mouse events, or null (the default) if
     *         this layer takes none
     */
    public MapMouseListener getMapMouseListener()
    {
        return null;
    }
}
