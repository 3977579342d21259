/*
 * Keeps the volume as a primitive int: setValue rejects null before unboxing and restarts the TTL
 * timer, and getValue boxes it back.
 */
package com.calvezo.mediaplayer;

public class VolumeState extends AState<Integer> {

    private int mValue;

    public VolumeState(Integer value) {
        setValue(value);
    }

    @Override
    public void setValue(Integer value) {
        checkNullValue(value);
        mValue = value;
        fixateInitTime();
    }

    @Override
    public Integer getValue() {
        return mValue;
    }

}
