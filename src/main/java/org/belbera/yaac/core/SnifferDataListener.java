package org.belbera.yaac.core;

/**
 * Listener to the rows of the raw packet data model.
 */
public interface SnifferDataListener
{
    /**
     * Run some work later on the GUI thread.
     *
     * @param r the work to run
     */
    void scheduleToGuiThread(Runnable r);

    /**
     * Rows were added to the model.
     *
     * @param firstRow index of the first added row
     * @param lastRow index of the last added row (inclusive)
     */
    void messagesInserted(int firstRow, int lastRow);

    /**
     * Rows were removed from the model.
     *
     * @param firstRow index of the first removed row
     * @param lastRow index of the last removed row (inclusive)
     */
    void messagesDeleted(int firstRow, int lastRow);
}
