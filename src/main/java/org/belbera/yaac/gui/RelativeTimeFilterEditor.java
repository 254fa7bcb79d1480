package org.belbera.yaac.gui;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.Age;
import org.belbera.yaac.core.ErrorLogger;
import org.belbera.yaac.filter.RelativeTimeFilter;
import org.belbera.yaac.os.OSAdapter;

/**
 * Editor of the {@link RelativeTimeFilter}, shown in the filter window: the longest age of the
 * traffic shown, in half-hour steps up to a week. Its settings are saved to, and loaded from, a
 * filter file (a properties file with the key "maxMsgAge", in milliseconds).
 */
public class RelativeTimeFilterEditor extends JPanel implements SaveableFilter
{
    private static final long serialVersionUID = 1L;

    /** key of the age in a saved filter file, the same as the preference */
    private static final String MAX_MSG_AGE = "maxMsgAge";

    private final transient RelativeTimeFilter filter;

    private final JComboBox<Age> cbMaxAge;

    /**
     * @param filter the filter to edit
     */
    public RelativeTimeFilterEditor(final RelativeTimeFilter filter)
    {
        super(new FlowLayout(FlowLayout.LEFT));
        this.filter = filter;
        Age[] ages = new Age[24 * 7 * 2];
        for (int i = 0; i < ages.length; i++)
        {
            ages[i] = new Age(30L * 60000L * (i + 1));
        }
        add(new JLabel(YAAC.getMsg("filter.RelativeTime.maxAge")));
        // The box shows the filter's own age, so it stays right when the filter changes
        // elsewhere (the filter window's Clear All); a choice sets the filter and the preference.
        add(cbMaxAge = new JComboBox<Age>(new DefaultComboBoxModel<Age>(ages)
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Object getSelectedItem()
            {
                return new Age(filter.getRelativeOffsetMsec());
            }

            @Override
            public void setSelectedItem(Object age)
            {
                filter.setRelativeOffsetMsec(((Age)age).getAge());
                YAAC.getPreferences().putLong(MAX_MSG_AGE, ((Age)age).getAge());
                super.setSelectedItem(age);
            }
        }));
        JButton bLoad = new JButton(YAAC.getMsg("filter.menu.Load"));
        bLoad.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                File dir = OSAdapter.getDirectoryFromCache("filter");
                JFileChooser chooser = new JFileChooser(null != dir ? dir : new File(System.getProperty("user.home")));
                chooser.setFileFilter(getPreferredFileType());
                if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(RelativeTimeFilterEditor.this))
                {
                    OSAdapter.putDirectoryToCache("filter", chooser.getCurrentDirectory());
                    try (InputStream in = new BufferedInputStream(new FileInputStream(chooser.getSelectedFile())))
                    {
                        loadFilterFromFile(in);
                    }
                    catch (IOException | IllegalArgumentException ex)
                    {
                        ErrorLogger.reportError(RelativeTimeFilterEditor.this, ex, YAAC.getMsg("filter.menu.Load.error"));
                    }
                }
            }
        });
        add(bLoad);
    }

    @Override
    public boolean isSaveable()
    {
        return true;
    }

    @Override
    public FileNameExtensionFilter getPreferredFileType()
    {
        return new FileNameExtensionFilter(YAAC.getMsg("filter.RelativeTime.fileType"), "tfilter");
    }

    @Override
    public void saveFilterToFile(OutputStream out) throws IOException
    {
        Properties p = new Properties();
        p.setProperty(MAX_MSG_AGE, Long.toString(filter.getRelativeOffsetMsec()));
        p.store(out, null);
    }

    /**
     * Set the filter from a file written by {@link #saveFilterToFile(OutputStream)}.
     *
     * @param in the file's contents
     * @throws IOException if the file cannot be read, or holds no valid age
     */
    public void loadFilterFromFile(InputStream in) throws IOException
    {
        Properties p = new Properties();
        p.load(in);
        long age;
        try
        {
            age = Long.parseLong(p.getProperty(MAX_MSG_AGE, ""));
        }
        catch (NumberFormatException e)
        {
            throw new IOException("no valid " + MAX_MSG_AGE + " in filter file", e);
        }
        if (age <= 0)
        {
            throw new IOException("no valid " + MAX_MSG_AGE + " in filter file");
        }
        filter.setRelativeOffsetMsec(age);
        YAAC.getPreferences().putLong(MAX_MSG_AGE, age);
        cbMaxAge.repaint();
    }
}
