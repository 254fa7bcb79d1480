package org.belbera.ax25;

/**
 * Distribution scope of an object report.
 */
public enum Scope
{
    /** an object owned by this station */
    LOCAL
}
