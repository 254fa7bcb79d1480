package org.belbera.yaac.core;

import java.io.IOException;

/**
 * An I/O error that names the help page explaining it, so the user can be pointed there.
 */
public class HelpTaggedIOException extends IOException
{
    private static final long serialVersionUID = 1L;

    /** help map id of the page that explains this error */
    private final String helpTag;

    /**
     * @param message text of the error
     * @param helpTag help map id of the page that explains the error
     */
    public HelpTaggedIOException(String message, String helpTag)
    {
        super(message);
        this.helpTag = helpTag;
    }

    /**
     * @param message text of the error
     * @param cause the error behind this one, or null
     * @param helpTag help map id of the page that explains the error
     */
    public HelpTaggedIOException(String message, Exception cause, String helpTag)
    {
        super(message, cause);
        this.helpTag = helpTag;
    }

    /**
     * @return help map id of the page that explains this error
     */
    public String getHelpTag()
    {
        return helpTag;
    }
}
