/*
 * Event values for a list's load cycle: Loading and Loaded carry no data, while Failed carries
 * only an int message resource id.
 */
package com.calvezo.app.fragment.vod.event;

public interface ListFragmentEvent {

    final class Loading {
    }

    final class Loaded {
    }

    final class Failed {

        private final int mMessageResId;

        public Failed(int messageResId) {
            mMessageResId = messageResId;
        }

        public int getMessageResId() {
            return mMessageResId;
        }
    }
}
