package org.belbera.yaac.core;

import java.awt.Window;

import com.bbn.openmap.proj.coords.LatLonPoint;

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
    /**
     * Makes sure the key store is open, asking the user for its password if it is not. Blocks
     * until the user has answered; may be called from any thread.
     *
     * @param isBackgroundRequest true if incoming traffic (a signed message) needs the keys, not
     *            an action of the user
     * @return true if the key store is open
     */
    boolean ensureKeystoreIsOpen(boolean isBackgroundRequest);

    /**
     * Asks the user whether to accept the TACTICAL aliases a station sends, records the answer
     * on the station (attachment QueryResponder.TACTICAL_AUTHORIZATION) and, if accepted, applies
     * the aliases. Returns at once; may be called from any thread.
     *
     * @param callsign the sending station
     * @param body the TACTICAL message text
     */
    void approveTacticalSender(String callsign, String body);

    /**
     * Asks the user to pick one of several choices. Call on the GUI thread.
     *
     * @param prompt the question
     * @param choices the choices
     * @return index of the choice picked, or -1 if the user cancelled
     */
    int selectOneOf(String prompt, String[] choices);

    /**
     * Asks the user a yes/no question. Call on the GUI thread.
     *
     * @param titleKey message key of the window title
     * @param text the question
     * @return 0 for yes, 1 for no, -1 if the window was closed
     */
    int showGenericQuestionDialog(String titleKey, String text);

    /**
     * @return number of received messages not yet read
     */
    int getMessageCount();
    /**
     * Flashes an alert at a point of the main map, in a colour telling the precedence. May be
     * called from any thread.
     *
     * @param lat latitude in degrees
     * @param lon longitude in degrees
     * @param precedence precedence of the message that caused the alert
     */
    void displayAttentionAlert(double lat, double lon, org.belbera.ax25.AX25Message.Precedence precedence);

    /**
     * Prints the table shown in the window that has the focus, after the user has chosen a
     * printer. Call on the GUI thread.
     */
    void printWindow();

    /**
     * @return the map in the main window
     */
    GeoMapIfc getMainMap();

    /**
     * Centres the main map on a point.
     *
     * @param p the new centre, in degrees
     */
    void setCenter(LatLonPoint p);

    /**
     * Shows a help page.
     *
     * @param helpTag id of the page
     * @param parent window to show it over, or null
     */
    void displayHelp(String helpTag, Window parent);
    /**
     * Work done on each map window.
     */
    interface MapFunctor
    {
        /**
         * @param map one of the open maps
         */
        void applyToMap(GeoMapIfc map);
    }

    /**
     * What to download from the OSM tile server (File, OSM, Download tiles).
     */
    public static class TileDownloadParams
    {
        /** radius around lat/lon to download, in km */
        public double radius;
        /** true to download again only the tiles already stored, ignoring lat, lon and radius */
        public boolean refresh;
        /** centre of the area, in degrees */
        public double lat, lon;
        /** the way and amenity types to keep from each tile, or null to keep everything */
        public org.belbera.yaac.osm.VisibleCtls filterTypes;
    }

    /**
     * Applies f to every open map. May be called from any thread.
     *
     * @param f the work to do on each map
     */
    void iterateOverAllMaps(MapFunctor f);

    /**
     * Opens a progress window with a Cancel button. May be called from any thread; so may the
     * returned listener, whose next call after the user pressed Cancel throws
     * {@link UserAbort}. {@link StatusListener#setOperationComplete()} closes the window.
     *
     * @param title window title
     * @param modal true if the window blocks input to the other windows while it is open
     * @return the listener that updates the window
     */
    StatusListener createProgressReporter(String title, boolean modal);

    /**
     * Asks the user whether to go on after a problem. Blocks until answered; may be called from
     * any thread.
     *
     * @param titleKey message key of the window title
     * @param message the problem
     * @return 0 to abandon, 1 to continue, -1 if the window was closed
     */
    int showGenericConfirmDialog(String titleKey, String message);
}
