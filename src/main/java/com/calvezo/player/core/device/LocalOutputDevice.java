/*
 * Output device for the built-in screen, always named "Local device".
 */
package com.calvezo.player.core.device;

public final class LocalOutputDevice implements OutputDevice {

    @Override
    public String getName() {
        return "Local device";
    }

}
