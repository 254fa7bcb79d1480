package org.belbera.yaac.filter;

import java.util.List;

import org.belbera.ax25.AX25Frame;

/**
 * A filter made of several filters: a frame gets the lowest grade any of them gives it, so it
 * passes only if it passes them all.
 */
public class CumulativeFilter extends Filter
{
    private final Filter[] filters;

    /**
     * @param filters the filters to combine
     */
    public CumulativeFilter(List<Filter> filters)
    {
        this.filters = filters.toArray(new Filter[filters.size()]);
    }

    /**
     * @return the number of filters combined
     */
    public int getFilterCount()
    {
        return filters.length;
    }

    /**
     * @param idx index of a combined filter
     * @return that filter
     */
    public Filter getFilter(int idx)
    {
        return filters[idx];
    }

    /**
     * @param f a frame
     * @return the lowest grade of the combined filters, 3 if there are none
     */
    @Override
    public int acceptAX25Frame(AX25Frame f)
    {
        int grade = 3;
        for (Filter filter : filters)
        {
            grade = Math.min(grade, filter.acceptAX25Frame(f));
        }
        return grade;
    }

    /**
     * Reset every combined filter to pass everything.
     */
    @Override
    public void setToPassall()
    {
        for (Filter filter : filters)
        {
            filter.setToPassall();
        }
    }

    @Override
    public String getFilterTypeTagName()
    {
        return "filter.Cumulative";
    }
}
