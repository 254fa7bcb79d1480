package org.belbera.yaac.io;

/**
 * The window that tells the user a port has failed.
 */
public interface PortFailureReporterIfc
{
    /**
     * Close the window, e.g. because the port works again. May be called from any thread.
     */
    void dispose();

    /**
     * Replace the text the window shows. May be called from any thread.
     *
     * @param detail new description of the failure
     */
    void setMessage(String detail);
}
