/*
 * Turns a channel open event into tracking units: one per TV guide programme when the channel has
 * a guide, or else one open-ended unit starting now. Each unit carries a record built from
 * programme or channel data plus an app link to the channel. When a record is written, the tracker
 * picks the first of these units that has not yet ended.
 */
package com.calvezo.app.statistics.lastwatched;

import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.ChannelInfo;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.api.model.TVGuideImage;
import com.calvezo.app.api.model.TVGuideItem;
import com.calvezo.app.statistics.events.MediaEvent;
import com.calvezo.mediainfo.model.lastwatched.LastWatchedMediaInfo;
import com.calvezo.mediainfo.model.media.MediaType;

public class LastWatchedChannelInfoPersister extends ALastWatchedMediaInfoPersister {

    @Override
    public void onOpen(MediaEvent.MediaOpen mediaOpenEvent) {
        if (mediaOpenEvent == null || !(mediaOpenEvent instanceof MediaEvent.MediaOpen.ChannelOpen)) {
            throw new IllegalArgumentException("Unsupported event received!");
        }

        MediaEvent.MediaOpen.ChannelOpen channelOpenEvent = (MediaEvent.MediaOpen.ChannelOpen) mediaOpenEvent;
        cacheLastWatchedMediaInfo(channelOpenEvent);
    }

    private void cacheLastWatchedMediaInfo(MediaEvent.MediaOpen.ChannelOpen channelOpenEvent) {
        final Channel channel = channelOpenEvent.getChannel();
        final ChannelInfo channelInfo = channelOpenEvent.getChannelInfo();

        // A missing channel or info leaves the tracker empty, so later persists log that there is
        // no data and write nothing.
        if (channel == null || channelInfo == null) {
            return;
        }

        final String channelAppUri = buildAppChannelUri(channel.getId());

        // one tracking unit per TV guide programme
        if (channel.isHasTvGuide() && channelInfo.getTVGuide() != null) {
            // Units are added in guide order, and the tracker selects the first unit whose end has
            // not passed, so this order decides which programme is recorded.
            for (TVGuideItem program : channelInfo.getTVGuide().getItems()) {
                if (program == null) {
                    continue;
                }
                // The record id comes from the programme's channel id, so every unit built in this
                // loop for one channel shares it.
                final String id = String.valueOf(program.getChannelId());
                final String title = program.getProgrammeName();
                final String description = program.getProgrammeDescription();
                String imageUri = null;
                TVGuideImage image = program.getLargestImage();
                if (image != null) {
                    imageUri = image.getUrl();
                }
                // The channel's extra big logo is used when the programme has no image or its
                // image has no URL.
                if (imageUri == null) {
                    imageUri = channel.getLogoExtraBig();
                }
                final String type = MediaType.CHANNEL.toString();
                // Example: a programme running from 1000 to 4600 gives duration 3600 and a unit
                // tracked over that same span.
                final long duration = program.getEndDatetime() - program.getStartDatetime();
                final long trackingStart = program.getStartDatetime();
                final long trackingEnd = program.getEndDatetime();

                LastWatchedMediaInfo lastWatchedMediaInfo = new LastWatchedMediaInfo(
                        id, title, description, type, imageUri, channelAppUri, duration);
                // The watch start is the current user time, and the unit raises it to the
                // programme start when that programme has not begun yet, so a future programme
                // only counts from its start.
                addTrackingUnit(new LastWatchedMediaInfoTrackingUnit(lastWatchedMediaInfo, trackingStart, trackingEnd, Session.getUserTime()));
            }
        }

        // The tracker belongs to this persister instance, so it is still empty here when no guide
        // programme was added.
        if (mLastWatchedMediaInfoTracker.size() == 0) {
            final String id = String.valueOf(channel.getId());
            final String title = channel.getTitle();
            final String description = channelInfo.getDescription();
            final String imageUri = channel.getLogoExtraBig();
            final String type = MediaType.CHANNEL.toString();
            final long trackingStart = Session.getUserTime();
            // we have no way to know when user will quit watching channel (or go away from it)
            final long trackingEnd = Long.MAX_VALUE;

            LastWatchedMediaInfo lastWatchedMediaInfo = new LastWatchedMediaInfo(
                    id, title, description, type, imageUri, channelAppUri, trackingEnd);
            // The two-argument unit starts watching at trackingStart and never ends, so it stays
            // actual and is the one selected when records are written.
            addTrackingUnit(new LastWatchedMediaInfoTrackingUnit(lastWatchedMediaInfo, trackingStart));
        }
    }

    protected String buildAppChannelUri(int channelId) {
        return "calvezo://channel/" + channelId;
    }
}
