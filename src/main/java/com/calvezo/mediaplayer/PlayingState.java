/*
 * Holds one of PLAY, STOP or PAUSE. The STOP default is replaced at once by the constructor's
 * setValue, which rejects null and restarts the TTL timer.
 */
package com.calvezo.mediaplayer;

public class PlayingState extends AState<PlayingState.State> {

    private State mValue = State.STOP;

    public PlayingState(State value) {
        setValue(value);
    }

    @Override
    public void setValue(State value) {
        checkNullValue(value);
        mValue = value;
        fixateInitTime();
    }

    @Override
    public State getValue() {
        return mValue;
    }

    public static enum State {
        PLAY, STOP, PAUSE
    }
}
