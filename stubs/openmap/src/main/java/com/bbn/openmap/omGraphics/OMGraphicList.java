/*
 * Stand-in for the OpenMap library (com.bbn.openmap), written for this project
 * with only the members its code calls.
 */
package com.bbn.openmap.omGraphics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list of graphics.
 */
public class OMGraphicList implements Iterable<OMGraphic>
{
    private final List<OMGraphic> graphics = new ArrayList<OMGraphic>();

    /**
     * @param graphic the graphic to append
     */
    public void add(OMGraphic graphic)
    {
        graphics.add(graphic);
    }

    /**
     * @return the graphics in the order added
     */
    @Override
    public Iterator<OMGraphic> iterator()
    {
        return graphics.iterator();
    }
}
