/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.event;

import java.util.EventObject;

import com.bbn.openmap.proj.Projection;

/**
 * Carries a new projection of a map.
 */
public class ProjectionEvent extends EventObject
{
    private final transient Projection projection;

    /**
     * @param source the map whose projection changed
     * @param projection the new projection
     */
    public ProjectionEvent(Object source, Projection projection)
    {
        super(source);
        this.projection = projection;
    }

    /**
     * @return the new projection
     */
    public Projection getProjection()
    {
        return projection;
    }
}
