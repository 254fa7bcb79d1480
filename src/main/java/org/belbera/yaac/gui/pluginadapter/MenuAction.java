package org.belbera.yaac.gui.pluginadapter;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;

import org.belbera.yaac.pluginapi.AbstractMenuAction;
import org.belbera.yaac.util.Localizer;

/**
 * Adapts a provider's menu action to Swing: labelled with the localized name tag, it passes
 * selections on to the provider's action and follows the provider's selected state.
 */
public class MenuAction extends AbstractAction implements PropertyChangeListener
{
    private static final long serialVersionUID = 1L;

    private final AbstractMenuAction ama;

    /**
     * @param ama the provider's action
     */
    public MenuAction(AbstractMenuAction ama)
    {
        this.ama = ama;
        String label = Localizer.getMsg(ama.getNameTag());
        putValue(NAME, label != null ? label : ama.getNameTag());
        putValue(SELECTED_KEY, ama.getValue(SELECTED_KEY));
        setEnabled(ama.isEnabled());
        ama.addPropertyChangeListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (ama.isSelectable())
        {
            ama.putValue(SELECTED_KEY, getValue(SELECTED_KEY));
        }
        ama.actionPerformed((Object)e);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        if (SELECTED_KEY.equals(evt.getPropertyName()))
        {
            putValue(SELECTED_KEY, evt.getNewValue());
        }
        else if ("enabled".equals(evt.getPropertyName()))
        {
            setEnabled(ama.isEnabled());
        }
    }
}
