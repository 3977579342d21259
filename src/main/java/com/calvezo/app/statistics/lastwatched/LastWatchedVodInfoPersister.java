/*
 * Persister used for VOD opens; its onOpen adds no tracking units, so the tracker stays empty.
 */
package com.calvezo.app.statistics.lastwatched;

import com.calvezo.app.statistics.events.MediaEvent;

public class LastWatchedVodInfoPersister extends ALastWatchedMediaInfoPersister {
    
    @Override
    public void onOpen(MediaEvent.MediaOpen mediaOpenEvent) {
        // TODO: Complete this!
    }
    
}
