package org.belbera.yaac.gui;

import java.awt.FlowLayout;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.belbera.yaac.YAAC;
import org.belbera.yaac.ax25.Age;
import org.belbera.yaac.filter.RelativeTimeFilter;

/**
 * Editor of the {@link RelativeTimeFilter}, shown in the filter window: the longest age of the
 * traffic shown, in half-hour steps up to a week. Its settings are saved to a filter file (a
 * properties file with the key "maxMsgAge", in milliseconds).
 */
public class RelativeTimeFilterEditor extends JPanel implements SaveableFilter
{
    private static final long serialVersionUID = 1L;

    /** key of the age in a saved filter file, the same as the preference */
    private static final String MAX_MSG_AGE = "maxMsgAge";

    private final transient RelativeTimeFilter filter;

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
        // elsewhere (the filter window's Clear All); a choice sets the filter.
        add(new JComboBox<Age>(new DefaultComboBoxModel<Age>(ages)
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
                super.setSelectedItem(age);
            }
        }));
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
}
