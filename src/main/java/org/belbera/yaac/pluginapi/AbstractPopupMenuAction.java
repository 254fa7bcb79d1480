package org.belbera.yaac.pluginapi;

import com.bbn.openmap.proj.Projection;

import java.util.ArrayList;

import org.belbera.yaac.ax25.StationState;

public abstract class AbstractPopupMenuAction extends AbstractMenuAction implements AddToPopupMapMenuIfc {
	protected transient int mouseX;
	protected transient int mouseY;
	protected transient Projection proj = null;
	protected transient ArrayList<StationState> matchList = null;
	protected transient GuiContentType widgetContentType = null;
	
	/**
	 * see {PluginIfc.getPluginMenuItem(String)}
	 * 
	 * @param nameTag
	 * @param menuPositionNames
	 */
	public AbstractPopupMenuAction(String nameTag, String[] menuPositionNames) {
		super(nameTag, menuPositionNames);
	}

	/**
	 * see {PluginIfc.getPluginMenuItem(String)}.  Button group is used so that
	 * only one represents of the group can be enabled at a time.
	 * 
	 * @param nameTag
	 * @param menuPositionNames
	 * @param buttonGroupName
	 */
	public AbstractPopupMenuAction(String nameTag, String[] menuPositionNames, String buttonGroupName) {
		super(nameTag, menuPositionNames, buttonGroupName);
	}

	/**
	 * see {PluginIfc.getPluginMenuItem(String)}
	 * 
	 * @param nameTag
	 * @param menuPositionNames
	 * @param priority lower numbered items get preference
	 */
	public AbstractPopupMenuAction(String nameTag, String[] menuPositionNames, int priority) {
		super(nameTag, menuPositionNames, priority);
	}

	/**
	 * see {PluginIfc.getPluginMenuItem(String)}.  Button group is used so that
	 * only one represents of the group can be enabled at a time.
	 * 
	 * @param nameTag
	 * @param menuPositionNames
	 * @param priority lower numbered items get preference on conflicts
	 * @param buttonGroupName
	 */
	public AbstractPopupMenuAction(String nameTag, String[] menuPositionNames, int priority, String buttonGroupName) {
		super(nameTag, menuPositionNames, priority, buttonGroupName);
	}

	/**
	 * see {PluginIfc.getPluginMenuItem(String)}.
	 * 
	 * @param nameTag
	 * @param menuPositionNames
	 * @param priority lower numbered items get preference on conflicts
	 * @param initialState
	 */
	public AbstractPopupMenuAction(String nameTag, String[] menuPositionNames, int priority, boolean initialState) {
		super(nameTag, menuPositionNames, priority, initialState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setContext(int mx, int my, Projection proj, ArrayList<StationState> matchList, GuiContentType widgetContentType) {
		this.mouseX = mx;
		this.mouseY = my;
		this.proj = proj;
		this.matchList = matchList;
		this.widgetContentType = widgetContentType;
	}

}
