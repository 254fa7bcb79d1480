package org.belbera.yaac.gui;

/**
 * Implemented by Layers that have a local file cache which
 * can be flushed.
 */
public interface FlushableLayer {
    /**
     * Flush the local file cache.
     */
    void flushFileCache();
}
