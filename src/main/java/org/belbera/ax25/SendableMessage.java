package org.belbera.ax25;

/**
 * Marks a message payload that can be queued for transmission (and retried until acknowledged).
 */
public interface SendableMessage
{
}
