/*
 * Holds a non-null Integer duration; every setValue, including the constructor's call, rejects
 * null and restarts the TTL timer.
 */
package com.calvezo.mediaplayer;

public class DurationState extends AState<Integer> {

    private Integer mValue;

    public DurationState(Integer value) {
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
