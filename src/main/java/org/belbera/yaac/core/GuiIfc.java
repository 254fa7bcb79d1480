package org.belbera.yaac.core;

import org.belbera.yaac.io.PortConfig;
import org.belbera.yaac.io.PortFailureReportListener;

/**
 * The main window as the core code sees it.
 */
public interface GuiIfc
{
    /**
     * Runs r on the GUI thread, later.
     *
     * @param r the work to run
     */
    void scheduleToGuiThread(Runnable r);

    /**
     * Tells the user, in a window that does not block, that a port has failed. Returns at once;
     * may be called from any thread.
     *
     * @param config the port
     * @param detail what went wrong
     * @param listener told when the window is created and when the user closes it; may be null
     */
    void showIOFailureDialog(PortConfig config, String detail, PortFailureReportListener listener);
    // @@ add members above this line @@
}
