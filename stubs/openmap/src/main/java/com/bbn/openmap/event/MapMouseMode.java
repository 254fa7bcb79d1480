/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.event;

import java.awt.event.MouseEvent;
import java.util.List;

/**
 * A way of handling the map's mouse events, chosen through the MouseDelegator.
 */
public interface MapMouseMode
{
    /**
     * @return the id that MapMouseListeners name in getMouseModeServiceList
     */
    String getID();

    /**
     * Hand a mouse event of the map to the listeners that serve this mode.
     *
     * @param e the event
     * @param listeners the listeners for this mode, topmost layer first
     */
    void dispatch(MouseEvent e, List<MapMouseListener> listeners);
}
