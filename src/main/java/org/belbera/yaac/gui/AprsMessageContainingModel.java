package org.belbera.yaac.gui;

import javax.swing.table.TableModel;

import org.belbera.ax25.AX25Message;

/**
 * A table model whose rows are messages.
 */
public interface AprsMessageContainingModel extends TableModel
{
    /**
     * @param modelRow row of the model
     * @return the message of that row
     */
    AX25Message getMessageAt(int modelRow);
}
