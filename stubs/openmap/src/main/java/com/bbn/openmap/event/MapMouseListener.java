/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.event;

import java.awt.event.MouseEvent;

/**
 * Receives the map's mouse events from the mouse modes it names. A method that
 * returns true has consumed the event.
 */
public interface MapMouseListener
{
    /**
     * @return the ids of the mouse modes whose events this listener wants
     */
    String[] getMouseModeServiceList();

    /**
     * @param e the event
     * @return true if the event was consumed
     */
    boolean mousePressed(MouseEvent e);

    /**
     * @param e the event
     * @return true if the event was consumed
     */
    boolean mouseReleased(MouseEvent e);

    /**
     * @param e the event
     * @return true if the event was consumed
     */
    boolean mouseClicked(MouseEvent e);

    /**
     * @param e the event
     */
    void mouseEntered(MouseEvent e);

    /**
     * @param e the event
     */
    void mouseExited(MouseEvent e);

    /**
     * @param e the event
     * @return true if the event was consumed
     */
    boolean mouseDragged(MouseEvent e);

    /**
     * @param e the event
     * @return true if the event was consumed
     */
    boolean mouseMoved(MouseEvent e);

    /**
     * The mouse moved, but another listener consumed the event.
     */
    void mouseMoved();
}
