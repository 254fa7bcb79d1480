/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.bbn.openmap.event.MapMouseListener;
import com.bbn.openmap.event.MapMouseMode;

/**
 * Routes a MapBean's mouse events to the active mouse mode, which hands them to
 * the MapMouseListeners of the map's visible layers that name the mode's id.
 */
public class MouseDelegator
{
    private final MapBean map;

    private final List<MapMouseMode> modes = new ArrayList<MapMouseMode>();

    private MapMouseMode activeMode = null;

    /**
     * Listen to a map's mouse events.
     *
     * @param map the map
     */
    public MouseDelegator(MapBean map)
    {
        this.map = map;
        MouseAdapter adapter = new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                dispatch(e);
            }

            @Override
            public void mouseReleased(MouseEvent e)
            {
                dispatch(e);
            }

            @Override
            public void mouseClicked(MouseEvent e)
            {
                dispatch(e);
            }

            @Override
            public void mouseEntered(MouseEvent e)
            {
                dispatch(e);
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                dispatch(e);
            }

            @Override
            public void mouseDragged(MouseEvent e)
            {
                dispatch(e);
            }

            @Override
            public void mouseMoved(MouseEvent e)
            {
                dispatch(e);
            }
        };
        map.addMouseListener(adapter);
        map.addMouseMotionListener(adapter);
    }

    /**
     * Offer a mouse mode. The first mode offered becomes the active one.
     *
     * @param mode the mode
     */
    public void addMouseMode(MapMouseMode mode)
    {
        if (!modes.contains(mode))
        {
            modes.add(mode);
        }
        if (null == activeMode)
        {
            activeMode = mode;
        }
    }

    /**
     * Make the offered mode with this id the active one. Nothing changes if no
     * such mode was offered.
     *
     * @param id the mode id
     */
    public void setActiveMouseModeWithID(String id)
    {
        for (MapMouseMode mode : modes)
        {
            if (mode.getID().equals(id))
            {
                activeMode = mode;
                return;
            }
        }
    }

    /**
     * Make a mode the active one, offering it first if needed.
     *
     * @param mode the mode
     */
    public void setActiveMouseMode(MapMouseMode mode)
    {
        addMouseMode(mode);
        activeMode = mode;
    }

    private void dispatch(MouseEvent e)
    {
        if (null == activeMode)
        {
            return;
        }
        List<MapMouseListener> listeners = new ArrayList<MapMouseListener>();
        for (Component c : map.getComponents())
        {
            if (c instanceof Layer && c.isVisible())
            {
                MapMouseListener l = ((Layer) c).getMapMouseListener();
                if (null != l && Arrays.asList(l.getMouseModeServiceList()).contains(activeMode.getID()))
                {
                    listeners.add(l);
                }
            }
        }
        activeMode.dispatch(e, listeners);
    }
}
