package org.belbera.yaac.gui;

import javax.swing.table.AbstractTableModel;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.auth.YAACKeyManager;

/**
 * The keys of the key store: one row per key alias, with the kind of key and the callsigns the
 * key is associated with.
 */
public class KeyTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    private static final Class<?>[] COLUMN_CLASSES = { String.class, YAACKeyManager.KeyType.class, String.class };
    private static final String[] COLUMN_KEYS = { "KeyManager.alias", "KeyManager.keyType", "KeyManager.associations" };

    private String[] aliases;

    /**
     * Builds the model over the key store's present aliases.
     */
    public KeyTableModel()
    {
        aliases = YAACKeyManager.getInstance().getAliases();
    }

    /**
     * Replaces the rows.
     *
     * @param newAliases the key store's aliases
     */
    public void setNewAliases(String[] newAliases)
    {
        aliases = newAliases;
        fireTableDataChanged();
    }

    @Override
    public int getRowCount()
    {
        return aliases.length;
    }

    @Override
    public int getColumnCount()
    {
        return COLUMN_CLASSES.length;
    }

    @Override
    public String getColumnName(int column)
    {
        return YAAC.getMsg(COLUMN_KEYS[column]);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return COLUMN_CLASSES[columnIndex];
    }

    /**
     * @return column 0 the alias, column 1 its KeyType, column 2 its associated callsigns
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        String alias = aliases[rowIndex];
        switch (columnIndex)
        {
        case 0:
            return alias;
        case 1:
            return YAACKeyManager.getInstance().getKeyType(alias);
        case 2:
            String[] associations = YAACKeyManager.getInstance().getAssociations(alias);
            return associations != null ? String.join(", ", associations) : "";
        default:
            throw new IndexOutOfBoundsException("column " + columnIndex + " not between 0 and 2");
        }
    }
}
