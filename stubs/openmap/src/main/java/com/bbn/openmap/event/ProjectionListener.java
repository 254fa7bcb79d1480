/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.event;

/**
 * Told when the map's projection changes.
 */
public interface ProjectionListener
{
    /**
     * @param e carries the new projection
     */
    void projectionChanged(ProjectionEvent e);
}
