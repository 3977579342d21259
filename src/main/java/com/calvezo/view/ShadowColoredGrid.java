/*
 * Lets a grid view have its shadow colour set and read.
 */
package com.calvezo.view;

public interface ShadowColoredGrid {
    public void setShadowColor(int color);

    public int getShadowColor();
}
