package org.belbera.yaac.filter;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.belbera.ax25.AX25Frame;
import org.belbera.ax25.AX25Message;
import org.belbera.yaac.YAAC;
import org.belbera.yaac.core.SnifferDataModel;

/**
 * Filter by age: passes traffic received less than a given time ago and stops older traffic.
 * Traffic replayed from a packet log is not judged by age, as it is old by nature.
 */
public class RelativeTimeFilter extends Filter
{
    /** the longest age that setToPassall allows: one week */
    private static final long ONE_WEEK_MSEC = 7L * 24L * 3600000L;

    /** how old traffic may be, in milliseconds */
    private volatile long relativeOffsetMsec;

    /** the views told of each change of the age */
    private final CopyOnWriteArrayList<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();

    /**
     * @param relativeOffsetMsec how old traffic may be to pass, in milliseconds
     */
    public RelativeTimeFilter(long relativeOffsetMsec)
    {
        this.relativeOffsetMsec = relativeOffsetMsec;
    }

    /**
     * @return how old traffic may be to pass, in milliseconds
     */
    public long getRelativeOffsetMsec()
    {
        return relativeOffsetMsec;
    }

    /**
     * @param relativeOffsetMsec how old traffic may be to pass, in milliseconds
     */
    public void setRelativeOffsetMsec(long relativeOffsetMsec)
    {
        this.relativeOffsetMsec = relativeOffsetMsec;
        changed();
    }

    /**
     * @param l a view to tell of each change of the age, so it shows what the filter now passes
     */
    public void addChangeListener(ChangeListener l)
    {
        changeListeners.add(l);
    }

    /**
     * Save the age (preference "maxMsgAge") and tell the views.
     */
    private void changed()
    {
        YAAC.getPreferences().putLong("maxMsgAge", relativeOffsetMsec);
        for (ChangeListener l : changeListeners)
        {
            l.stateChanged(new ChangeEvent(this));
        }
    }

    /**
     * @param f a frame
     * @return 3 if the frame is recent or was replayed from a log, 1 if it is too old
     */
    @Override
    public int acceptAX25Frame(AX25Frame f)
    {
        if (f.sourcePort == SnifferDataModel.LOGFILE_PLAYBACK_CONNECTOR)
        {
            return 3;
        }
        return grade(f.rcptTime);
    }

    /**
     * @param msg a parsed message
     * @return 3 if the message is recent or was replayed from a log, 1 if it is too old
     */
    public int acceptMessage(AX25Message msg)
    {
        AX25Frame f = msg.getAx25Frame();
        if (null != f && f.sourcePort == SnifferDataModel.LOGFILE_PLAYBACK_CONNECTOR)
        {
            return 3;
        }
        return grade(msg.rcptTime);
    }

    private int grade(long rcptTime)
    {
        return (System.currentTimeMillis() - rcptTime <= relativeOffsetMsec) ? 3 : 1;
    }

    /**
     * Let traffic up to a week old pass.
     */
    @Override
    public void setToPassall()
    {
        relativeOffsetMsec = ONE_WEEK_MSEC;
        changed();
    }

    @Override
    public String getFilterTypeTagName()
    {
        return "filter.RelativeTime";
    }

    @Override
    public String getFilterHelpTagName()
    {
        return "menu.Filter";
    }

    @Override
    public String getFilterUIName()
    {
        return "org.belbera.yaac.*.RelativeTimeFilterEditor";
    }
}
