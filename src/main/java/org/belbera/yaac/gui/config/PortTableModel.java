package org.belbera.yaac.gui.config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.prefs.BackingStoreException;

import javax.swing.JComponent;
import javax.swing.table.AbstractTableModel;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.io.PortConfig;
import org.belbera.yaac.io.PortConnector;
import org.belbera.yaac.io.PortManager;
import org.belbera.yaac.pluginapi.Provider;

/**
 * The configured ports (PortManager's saved port configurations) as a table, and the work of
 * the Ports tab: finding the port types and their editors, and adding, saving and removing
 * ports. Saving stores every port configuration and reconfigures, reopens or closes the port;
 * a reopened port's chosen beacons are scheduled again.
 */
public class PortTableModel extends AbstractTableModel
{
    private static final long serialVersionUID = 1L;

    private static final String[] COLUMN_KEYS = { "configure.tab.Ports.Enabled", "configure.tab.Ports.Type",
        "configure.tab.Ports.DeviceName", "configure.tab.Ports.Callsign" };

    /**
     * @return the type names of every provider's port connectors, in provider order
     */
    public static String[] getPortTypeNames()
    {
        ArrayList<String> names = new ArrayList<String>();
        for (Provider p : YAAC.getProviderList())
        {
            for (Provider.PortEntry entry : p.getPortConnectorTypes())
            {
                names.add(entry.getKey());
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * @param typeName port type name
     * @return the connector class of that type, or null if no provider offers it
     */
    private static Class<? extends PortConnector> getConnectorClass(String typeName)
    {
        for (Provider p : YAAC.getProviderList())
        {
            for (Provider.PortEntry entry : p.getPortConnectorTypes())
            {
                if (entry.getKey().equals(typeName))
                {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * @param typeName port type name
     * @return the editor class named by the type's connector (its CONFIG_GUI, "*" standing for
     *         "gui")
     * @throws ReflectiveOperationException if the type has no connector or editor
     */
    private static Class<?> getEditorClass(String typeName) throws ReflectiveOperationException
    {
        Class<? extends PortConnector> connectorClass = getConnectorClass(typeName);
        if (connectorClass == null)
        {
            throw new ClassNotFoundException("no connector for port type " + typeName);
        }
        String editorName = ((String)connectorClass.getField("CONFIG_GUI").get(null)).replace("*", "gui");
        return Class.forName(editorName, true, connectorClass.getClassLoader());
    }

    /**
     * @param typeName port type name
     * @return the name of the type shown to the user: the text of its editor's
     *         TYPE_DISPLAY_NAME, or else the type name itself
     */
    public static String getTypeDisplayName(String typeName)
    {
        try
        {
            return YAAC.getMsg((String)getEditorClass(typeName).getField("TYPE_DISPLAY_NAME").get(null));
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            return typeName;
        }
    }

    /**
     * Build the editor of a port for the port's current type. The editor writes the user's
     * changes into the port configuration itself; values typed but not yet committed are copied
     * when it is taken out of its window.
     *
     * @param config the port configuration, its portType set to the type to edit
     * @return the editor panel
     * @throws ReflectiveOperationException if the type has no connector or editor
     */
    public static JComponent createEditor(PortConfig config) throws ReflectiveOperationException
    {
        return (JComponent)getEditorClass(config.portType).getConstructor(PortConfig.class).newInstance(config);
    }

    /**
     * Copy the settings of one port type (all the public fields of a Cfg).
     *
     * @param from settings to copy
     * @param to settings to copy them into
     */
    static void copySettings(PortConfig.Cfg from, PortConfig.Cfg to)
    {
        try
        {
            for (Field f : PortConfig.Cfg.class.getFields())
            {
                Object value = f.get(from);
                f.set(to, value instanceof String[] ? ((String[])value).clone() : value);
            }
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param row table row
     * @return the configuration of the port shown in that row
     */
    public PortConfig getPortConfig(int row)
    {
        return PortManager.getPortConfigs().get(row);
    }

    /**
     * Store the port configurations after a port was added or edited, then bring the running
     * port in line with its configuration (on a thread of its own, as opening may take long).
     *
     * @param config the added or edited port
     * @param isNew true if the port is to be added to the list
     * @param typeChanged true if the port's type was changed, so its old connector must close
     * @return the thread reconfiguring the port
     * @throws BackingStoreException if the configurations cannot be stored
     */
    public Thread savePort(PortConfig config, boolean isNew, boolean typeChanged) throws BackingStoreException
    {
        List<PortConfig> configs = PortManager.getPortConfigs();
        if (isNew)
        {
            configs.add(config);
            fireTableRowsInserted(configs.size() - 1, configs.size() - 1);
        }
        else
        {
            fireTableDataChanged();
        }
        PortManager.savePortConfigs();
        return restartPort(config, typeChanged);
    }

    /**
     * Remove a port: close it and store the remaining configurations.
     *
     * @param row table row of the port
     * @throws BackingStoreException if the configurations cannot be stored
     */
    public void removePort(int row) throws BackingStoreException
    {
        PortConfig config = PortManager.getPortConfigs().remove(row);
        fireTableRowsDeleted(row, row);
        PortManager.savePortConfigs();
        config.enabled = false;
        restartPort(config, true);
    }

    /**
     * Close the port's connector if the port was disabled or changed type, then open (or
     * reconfigure) it and schedule the beacons again if it is enabled.
     */
    private static Thread restartPort(final PortConfig config, final boolean typeChanged)
    {
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                PortConnector connector = PortManager.getConnector(config);
                if (connector != null && connector.isOpen() && (typeChanged || !config.enabled))
                {
                    System.out.println(new Date() + ": closing port " + connector);
                    connector.close();
                }
                if (config.enabled)
                {
                    PortManager.openPort(config);
                    YAAC.queueBeacons();
                }
            }
        }, "reconfigure port " + config);
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Override
    public int getRowCount()
    {
        return PortManager.getPortConfigs().size();
    }

    @Override
    public int getColumnCount()
    {
        return COLUMN_KEYS.length;
    }

    @Override
    public String getColumnName(int column)
    {
        return YAAC.getMsg(COLUMN_KEYS[column]);
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        return column == 0 ? Boolean.class : String.class;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        PortConfig config = getPortConfig(row);
        switch (column)
        {
            case 0:
                return Boolean.valueOf(config.enabled);
            case 1:
                return getTypeDisplayName(config.portType);
            case 2:
                return config.current().deviceName;
            default:
                return config.current().callsign;
        }
    }
}
