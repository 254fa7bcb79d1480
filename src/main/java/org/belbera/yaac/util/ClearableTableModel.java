package org.belbera.yaac.util;

public interface ClearableTableModel
{
    public enum ClearType
    {
        /**
         * clear all data from the table
         */
        ALL,
        
        /**
         * clear just the real-time collected data
         */
        REALTIME,
        
        /**
         * clear just the data collected from loading a playback log file
         */
        PLAYBACK;
    }
    
    public int deleteAllRows(ClearType clearType);
    
    public boolean tableCanContainRealtime();
    
    public boolean tableCanContainPlayback();
}
