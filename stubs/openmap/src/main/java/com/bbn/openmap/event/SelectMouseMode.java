/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.event;

import java.awt.event.MouseEvent;
import java.util.List;

/**
 * A mouse mode that passes press, release, click, drag, move, enter and exit to
 * its listeners, topmost layer first. When it consumes events, a press, release,
 * click, drag or move stops at the first listener that returns true, and the
 * listeners after a consumed move are told mouseMoved().
 */
public class SelectMouseMode implements MapMouseMode
{
    private final String id;

    private final boolean consumeEvents;

    private String prettyName;

    /**
     * @param id the mode id listeners name in getMouseModeServiceList
     * @param consumeEvents true to stop at the first listener that consumes an event
     */
    public SelectMouseMode(String id, boolean consumeEvents)
    {
        this.id = id;
        this.consumeEvents = consumeEvents;
        this.prettyName = id;
    }

    /**
     * @return the mode id
     */
    @Override
    public String getID()
    {
        return id;
    }

    /**
     * @param prettyName the name shown to the user for this mode
     */
    public void setPrettyName(String prettyName)
    {
        this.prettyName = prettyName;
    }

    /**
     * Hand the event to the listeners.
     *
     * @param e the event
     * @param listeners the listeners for this mode, topmost layer first
     */
    @Override
    public void dispatch(MouseEvent e, List<MapMouseListener> listeners)
    {
        boolean consumed = false;
        for (MapMouseListener l : listeners)
        {
            switch (e.getID())
            {
            case MouseEvent.MOUSE_ENTERED:
                l.mouseEntered(e);
                continue;
            case MouseEvent.MOUSE_EXITED:
                l.mouseExited(e);
                continue;
            case MouseEvent.MOUSE_MOVED:
                if (consumed)
                {
                    l.mouseMoved();
                }
                else
                {
                    consumed = l.mouseMoved(e) && consumeEvents;
                }
                continue;
            case MouseEvent.MOUSE_PRESSED:
                consumed = l.mousePressed(e);
                break;
            case MouseEvent.MOUSE_RELEASED:
                consumed = l.mouseReleased(e);
                break;
            case MouseEvent.MOUSE_CLICKED:
                consumed = l.mouseClicked(e);
                break;
            case MouseEvent.MOUSE_DRAGGED:
                consumed = l.mouseDragged(e);
                break;
            default:
                return;
            }
            if (consumed && consumeEvents)
            {
                return;
            }
        }
    }
}
