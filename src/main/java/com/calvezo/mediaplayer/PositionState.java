/*
 * Holds a non-null Integer position; every setValue, including the constructor's call, rejects
 * null and restarts the TTL timer.
 */
package com.calvezo.mediaplayer;

public class PositionState extends AState<Integer> {

    private Integer mValue;

    public PositionState(Integer value) {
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
