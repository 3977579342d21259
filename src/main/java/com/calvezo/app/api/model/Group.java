package com.calvezo.app.api.model;

import java.util.Vector;

/**
 * A group of the channel list: its title and the ids of its channels as decimal strings.
 */
public class Group {
    private final int mId;
    private final String mTitle;
    private final Vector<String> mChannels;

    public Group(int id, String title, Vector<String> channels) {
        mId = id;
        mTitle = title;
        // A null list becomes an empty one, so getChannels never returns null; a given list is
        // kept, not copied.
        mChannels = channels != null ? channels : new Vector<String>();
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Vector<String> getChannels() {
        return mChannels;
    }

    @Override
    public String toString() {
        return mTitle;
    }
}
