/*
 * Drives a VodService built by Robolectric through three requests and checks the decoded answers:
 * the genre list, a search that returns a movie and a series, and a search made after
 * BackendServer.expireSessions. All three requests go through load. load registers one listener,
 * queues the request on the service, waits in idleUntil on the listener's done flag, then returns
 * the answer or rethrows the failure. The three requests share one service instance, so the last
 * one shows that a request still succeeds after the sessions have expired.
 */
package com.calvezo.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvezo.app.api.contoller.vod.GenreRequest;
import com.calvezo.app.api.contoller.vod.SearchRequest;
import com.calvezo.app.api.model.vod.ContentItem;
import com.calvezo.app.api.model.vod.Genre;
import com.calvezo.app.api.model.vod.Series;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.CachedSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import backend.BackendServer;

/** VOD genres and search through VodService against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VodServiceTest extends BackendCase {

    @Test
    public void genresAndSearchComeBackThroughVodService() throws Exception {
        VodService service = Robolectric.buildService(VodService.class).create().get();

        Genre.List genres = load(service, new GenreRequest());
        assertEquals("Action", genres.get(0).getTitle());
        assertEquals("action", genres.get(0).getSlug());

        ContentItem.List found = load(service, new SearchRequest("harbour"));
        assertEquals(2, found.size());
        assertEquals("Quiet Harbour", found.get(0).getTitle());
        // The second hit for harbour is a Series, so one search answer mixes ContentItem subtypes.
        assertTrue(found.get(1) instanceof Series);

        BackendServer.expireSessions();
        assertEquals("Night Chase", load(service, new SearchRequest("night")).get(0).getTitle());
    }

    @SuppressWarnings("unchecked")
    private <T> T load(VodService service, CachedSpiceRequest<T> request) throws Exception {
        // One-element arrays let the anonymous listener hand values back, because an inner class
        // can only capture final locals; result holds either the answer or the SpiceException.
        final Object[] result = new Object[1];
        final boolean[] done = new boolean[1];
        // addRequest takes a set of listeners, so the single listener is wrapped in a HashSet.
        Set<RequestListener<?>> listeners = new HashSet<RequestListener<?>>();
        listeners.add(new RequestListener<T>() {
            @Override
            public void onRequestFailure(SpiceException e) {
                result[0] = e;
                done[0] = true;
            }

            @Override
            public void onRequestSuccess(T answer) {
                result[0] = answer;
                done[0] = true;
            }
        });
        service.addRequest(request, listeners);
        idleUntil(done);
        // A failure is stored as the exception itself, so an Exception here means onRequestFailure
        // ran; rethrowing it makes the test fail with the service's error instead of a cast error.
        if (result[0] instanceof Exception) {
            throw (Exception) result[0];
        }
        // Unchecked: the request's type parameter is the only link between T and what
        // onRequestSuccess delivered.
        return (T) result[0];
    }
}
