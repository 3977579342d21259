/*
 * Groups six one-method callback interfaces, one for each kind of video info event: loading
 * finished or failed, and clicks on subscribe, episode info, episode selection and previous/next.
 * A screen implements only the ones it handles.
 */
package com.calvezo.app.fragment.vod.event;

/**
 * Handlers of {@link VideoInfoFragmentEvent}s.
 */
public interface VideoInfoFragmentEventListener {

    interface Loaded {
        void onEventMainThread(VideoInfoFragmentEvent.Loaded event);
    }

    interface Failed {
        void onEventMainThread(VideoInfoFragmentEvent.Failed event);
    }

    interface SubscribeClick {
        void onEventMainThread(VideoInfoFragmentEvent.SubscribeClick event);
    }

    interface InfoEpisodeClick {
        void onEventMainThread(VideoInfoFragmentEvent.InfoEpisodeClick event);
    }

    interface SelectEpisodeClick {
        void onEventMainThread(VideoInfoFragmentEvent.SelectEpisodeClick event);
    }

    interface PrevNextClick {
        void onEventMainThread(VideoInfoFragmentEvent.PrevNextClick event);
    }
}
