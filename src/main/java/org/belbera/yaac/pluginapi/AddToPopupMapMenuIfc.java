package org.belbera.yaac.pluginapi;

import java.util.ArrayList;

import com.bbn.openmap.proj.Projection;

import org.belbera.yaac.ax25.StationState;

/**
 * A menu action that can be placed on a popup menu; it is told where the popup was opened
 * before the menu is shown.
 */
public interface AddToPopupMapMenuIfc
{
    /**
     * Tells the action where its popup menu was opened.
     *
     * @param mouseX horizontal mouse position in the component, in pixels
     * @param mouseY vertical mouse position in the component, in pixels
     * @param proj projection of the map the popup was opened on, or null
     * @param matchList stations under the mouse, or null
     * @param widgetContentType kind of content the popup was opened on, or null
     */
    void setContext(int mouseX, int mouseY, Projection proj, ArrayList<StationState> matchList,
        GuiContentType widgetContentType);
}
