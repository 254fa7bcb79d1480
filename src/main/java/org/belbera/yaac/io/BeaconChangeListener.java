package org.belbera.yaac.io;

/**
 * Party told when the settings of a beacon change.
 */
public interface BeaconChangeListener
{
    /**
     * @param data the beacon whose settings changed
     */
    void beaconChanged(BeaconData data);
}
