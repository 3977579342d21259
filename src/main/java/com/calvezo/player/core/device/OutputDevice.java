package com.calvezo.player.core.device;

/**
 * Represents any dedicated display - built-in (local device screen) or external (remote display).
 */
public interface OutputDevice {

    /**
     * Name shown for this device.
     */
    String getName();

}
