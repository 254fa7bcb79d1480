package org.belbera.yaac.pluginapi;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * A menu item contributed by a provider. The main window places it in the menu named by its menu
 * position names, labelled with the localized text of its name tag.
 */
public abstract class AbstractMenuAction extends AbstractAction
{
    private static final long serialVersionUID = 1L;

    private final String nameTag;
    private final String[] menuPositionNames;
    private final int priority;
    private final String buttonGroupName;
    private final Boolean initialState;

    /**
     * @param nameTag message key of the item's label
     * @param menuPositionNames names of the menus holding the item, outermost first
     */
    public AbstractMenuAction(String nameTag, String[] menuPositionNames)
    {
        this(nameTag, menuPositionNames, Integer.MAX_VALUE, null, null);
    }

    /**
     * @param nameTag message key of the item's label
     * @param menuPositionNames names of the menus holding the item, outermost first
     * @param buttonGroupName only one item of the named group is selected at a time
     */
    public AbstractMenuAction(String nameTag, String[] menuPositionNames, String buttonGroupName)
    {
        this(nameTag, menuPositionNames, Integer.MAX_VALUE, buttonGroupName, Boolean.FALSE);
    }

    /**
     * @param nameTag message key of the item's label
     * @param menuPositionNames names of the menus holding the item, outermost first
     * @param priority lower numbered items come first
     */
    public AbstractMenuAction(String nameTag, String[] menuPositionNames, int priority)
    {
        this(nameTag, menuPositionNames, priority, null, null);
    }

    /**
     * @param nameTag message key of the item's label
     * @param menuPositionNames names of the menus holding the item, outermost first
     * @param priority lower numbered items come first
     * @param buttonGroupName only one item of the named group is selected at a time
     */
    public AbstractMenuAction(String nameTag, String[] menuPositionNames, int priority, String buttonGroupName)
    {
        this(nameTag, menuPositionNames, priority, buttonGroupName, Boolean.FALSE);
    }

    /**
     * @param nameTag message key of the item's label
     * @param menuPositionNames names of the menus holding the item, outermost first
     * @param priority lower numbered items come first
     * @param initialState initial state of the item's check box
     */
    public AbstractMenuAction(String nameTag, String[] menuPositionNames, int priority, boolean initialState)
    {
        this(nameTag, menuPositionNames, priority, null, initialState);
    }

    private AbstractMenuAction(String nameTag, String[] menuPositionNames, int priority, String buttonGroupName,
            Boolean initialState)
    {
        this.nameTag = nameTag;
        this.menuPositionNames = menuPositionNames;
        this.priority = priority;
        this.buttonGroupName = buttonGroupName;
        this.initialState = initialState;
        if (initialState != null)
        {
            putValue(SELECTED_KEY, initialState);
        }
    }

    /**
     * @return message key of the item's label
     */
    public String getNameTag()
    {
        return nameTag;
    }

    /**
     * @return names of the menus holding the item, outermost first
     */
    public String[] getMenuPositionNames()
    {
        return menuPositionNames;
    }

    /**
     * @return placement priority, lower first
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * @return name of the item's button group, or null
     */
    public String getButtonGroupName()
    {
        return buttonGroupName;
    }

    /**
     * @return true if the item is a check box or radio button
     */
    public boolean isSelectable()
    {
        return initialState != null;
    }

    /**
     * Carries out the menu command.
     *
     * @param e the event that selected the item
     */
    public abstract void actionPerformed(Object e);

    @Override
    public void actionPerformed(ActionEvent e)
    {
        actionPerformed((Object)e);
    }
}
