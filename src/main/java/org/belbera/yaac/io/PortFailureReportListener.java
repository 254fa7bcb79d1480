package org.belbera.yaac.io;

/**
 * Party interested in the window that reports a port failure.
 */
public interface PortFailureReportListener
{
    /**
     * The failure window was opened.
     *
     * @param failureGui the window
     */
    void failureGuiCreated(PortFailureReporterIfc failureGui);

    /**
     * The user closed the failure window.
     */
    void failureGuiDismissed();
}
