/*
 * Callback receiving a DVR operation's success flag and action code.
 */
package com.calvezo.app.util;

public interface IDvrAction {
    void updateDvr(boolean result, int type);
}
