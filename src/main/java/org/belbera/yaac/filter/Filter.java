package org.belbera.yaac.filter;

import org.belbera.ax25.AX25Frame;

/**
 * A packet filter. Its accept methods grade a packet: below 2 rejects it, 2 passes it
 * de-emphasised, 3 or more passes it fully.
 */
public abstract class Filter
{
    /**
     * @param f a received or sent frame
     * @return the grade of the frame
     */
    public abstract int acceptAX25Frame(AX25Frame f);

    /**
     * Resets the filter to pass everything.
     */
    public abstract void setToPassall();

    /**
     * @return message key of the filter's name
     */
    public abstract String getFilterTypeTagName();

    /**
     * @return help id of the filter, or null for none
     */
    public String getFilterHelpTagName()
    {
        return null;
    }

    /**
     * @return class name of the filter's editor, with "*" standing for "gui", or null for none
     */
    public String getFilterUIName()
    {
        return null;
    }
}
