package org.belbera.yaac.osm;

/**
 * Something that may stand for an area even when the Way carrying it is not closed.
 */
public interface MaybeArea
{
    /**
     * Tell whether this value denotes an area.
     *
     * @return true if a Way with this value is an area even when unclosed
     */
    boolean isArea();
}
