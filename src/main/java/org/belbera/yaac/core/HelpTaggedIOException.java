package org.belbera.yaac.core;

import java.io.IOException;

/**
 * An I/O error raised with the help page explaining it (the page is not kept: nothing shows it).
 */
public class HelpTaggedIOException extends IOException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message text of the error
     * @param helpTag help map id of the page that explains the error
     */
    public HelpTaggedIOException(String message, String helpTag)
    {
        super(message);
    }

    /**
     * @param message text of the error
     * @param cause the error behind this one, or null
     * @param helpTag help map id of the page that explains the error
     */
    public HelpTaggedIOException(String message, Exception cause, String helpTag)
    {
        super(message, cause);
    }
}
