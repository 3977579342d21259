/*
 * Holds a non-null Boolean looping flag; every setValue, including the constructor's call, rejects
 * null and restarts the TTL timer.
 */
package com.calvezo.mediaplayer;

public class LoopingState extends AState<Boolean> {

    private Boolean mValue;

    public LoopingState(Boolean value) {
        setValue(value);
    }

    @Override
    public void setValue(Boolean value) {
        checkNullValue(value);
        mValue = value;
        fixateInitTime();
    }

    @Override
    public Boolean getValue() {
        return mValue;
    }

}
