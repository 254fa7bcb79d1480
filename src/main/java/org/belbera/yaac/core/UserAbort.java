package org.belbera.yaac.core;

/**
 * Thrown out of a {@link StatusListener} when the user cancels the operation it reports on.
 */
public class UserAbort extends RuntimeException
{
    private static final long serialVersionUID = 1L;
}
