package android.support.v7.media;

import android.content.IntentFilter;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for mediarouter-v7's {@code MediaRouteDescriptor} (the library is not served): how a
 * provider describes one route (id, name, control filters, playback type and volume).
 */
public final class MediaRouteDescriptor {
    /**
     * Values live in a private copy of the builder rather than in a Bundle as in the library,
     * which also offers asBundle and fromBundle; a descriptor here cannot be turned into or read
     * from a Bundle.
     */
    private final Builder mValues;

    private MediaRouteDescriptor(Builder values) {
        mValues = values;
    }

    public String getId() {
        return mValues.mId;
    }

    public String getName() {
        return mValues.mName;
    }

    public String getDescription() {
        return mValues.mDescription;
    }

    public List<IntentFilter> getControlFilters() {
        return Collections.unmodifiableList(mValues.mControlFilters);
    }

    public int getPlaybackType() {
        return mValues.mPlaybackType;
    }

    public int getVolumeHandling() {
        return mValues.mVolumeHandling;
    }

    public int getVolume() {
        return mValues.mVolume;
    }

    public int getVolumeMax() {
        return mValues.mVolumeMax;
    }

    public Bundle getExtras() {
        return mValues.mExtras;
    }

    @Override
    public String toString() {
        // Only the id and name are printed, while the library's descriptor prints all its fields.
        return "MediaRouteDescriptor{ id=" + getId() + ", name=" + getName() + " }";
    }

    /**
     * Builds a route descriptor; playback is remote and volume fixed unless set otherwise, as in
     * the library.
     */
    public static final class Builder {
        private final String mId;
        private final String mName;
        private String mDescription;
        private final ArrayList<IntentFilter> mControlFilters = new ArrayList<IntentFilter>();
        private int mPlaybackType = MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE;
        private int mVolumeHandling = MediaRouter.RouteInfo.PLAYBACK_VOLUME_FIXED;
        private int mVolume;
        private int mVolumeMax;
        private Bundle mExtras;

        public Builder(String id, String name) {
            mId = id;
            mName = name;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder addControlFilter(IntentFilter filter) {
            if (filter == null) {
                throw new IllegalArgumentException("filter must not be null");
            }
            if (!mControlFilters.contains(filter)) {
                mControlFilters.add(filter);
            }
            return this;
        }

        public Builder addControlFilters(Collection<IntentFilter> filters) {
            if (filters == null) {
                throw new IllegalArgumentException("filters must not be null");
            }
            for (IntentFilter filter : filters) {
                addControlFilter(filter);
            }
            return this;
        }

        public Builder setPlaybackType(int playbackType) {
            mPlaybackType = playbackType;
            return this;
        }

        public Builder setVolumeHandling(int volumeHandling) {
            mVolumeHandling = volumeHandling;
            return this;
        }

        public Builder setVolume(int volume) {
            mVolume = volume;
            return this;
        }

        public Builder setVolumeMax(int volumeMax) {
            mVolumeMax = volumeMax;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mExtras = extras;
            return this;
        }

        public MediaRouteDescriptor build() {
            final Builder values = new Builder(mId, mName);
            values.mDescription = mDescription;
            values.mControlFilters.addAll(mControlFilters);
            values.mPlaybackType = mPlaybackType;
            values.mVolumeHandling = mVolumeHandling;
            values.mVolume = mVolume;
            values.mVolumeMax = mVolumeMax;
            values.mExtras = mExtras;
            return new MediaRouteDescriptor(values);
        }
    }
}
