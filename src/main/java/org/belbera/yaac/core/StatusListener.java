package org.belbera.yaac.core;

/**
 * Progress reporter for long operations. Calls may come from any thread; each may throw
 * {@link UserAbort} once the user has cancelled the operation.
 */
public interface StatusListener
{
    /**
     * @param text new status text
     */
    void updateMessage(String text);

    /**
     * @param percent progress from 0 to 100
     */
    void updateProgress(double percent);

    /**
     * @param text new status text
     * @param percent progress from 0 to 100
     */
    void updateStatus(String text, double percent);

    /**
     * The operation is finished; the progress display goes away. May be called more than once.
     */
    void setOperationComplete();
}
