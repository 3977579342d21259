/*
 * Checks that a location fix makes its way from the poller into the Geo-Position header of the
 * app's HTTP requests. The receiver's static fields are reset, the network provider is enabled and
 * startLocationPoller schedules an alarm. The test fires that alarm's PendingIntent by hand, feeds
 * a fix to the LocationManager for the provider the poll named, and runs the main looper after
 * each step. A loopback HttpServer then records the header on a request sent through HttpClient,
 * and the header must be the fix's latitude and longitude joined by a semicolon.
 */
package com.calvezo.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.calvezo.app.api.util.android.HttpClient;
import com.commonsware.cwac.locpoll.LocationPoller;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** A7: the poller's fix from the LocationManager becomes the Geo-Position header of the app's requests. */
@RunWith(RobolectricTestRunner.class)
public class LocationReceiverTest {

    @Test
    public void aPolledFixIsSentAsTheGeoPosition() throws Exception {
        // A fresh process: the receiver's static state keeps the first application's manager.
        ReflectionHelpers.setStaticField(LocationReceiver.class, "mLocationManager", null);
        // Coordinates are zeroed along with the manager so that a value left by another test
        // cannot pass the final assert.
        ReflectionHelpers.setStaticField(LocationReceiver.class, "mLatitude", 0d);
        ReflectionHelpers.setStaticField(LocationReceiver.class, "mLongitude", 0d);
        Context app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationReceiver.startLocationPoller(app);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm is the poll that startLocationPoller just set up; its operation
        // is fired by hand below rather than by the clock.
        PendingIntent poll = shadowOf(alarms).getNextScheduledAlarm().operation;
        // the receiver keeps the first LocationManager it was given, so an earlier test's one may pick the provider
        String provider = shadowOf(poll).getSavedIntent().getStringExtra(LocationPoller.EXTRA_PROVIDER);
        // Sending the PendingIntent does what the alarm would do, and idling the looper lets the
        // receiver start its poll.
        poll.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Built for the provider the poll asked for, because simulateLocation delivers a fix only
        // to listeners of that fix's provider.
        Location fix = new Location(provider);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        // Wall-clock time and elapsed realtime are both set to now, so the fix carries the present
        // time on both clocks.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        final String[] header = new String[1];
        // Port 0 lets the system pick a free port on loopback, and the request URL below reads
        // that port back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                header[0] = exchange.getRequestHeaders().getFirst("Geo-Position");
                // 204 with a length of -1 sends no body, so the client returns once the headers
                // arrive.
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            HttpClient.get("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        }
        finally {
            // Stopped in finally so the server closes even when the request throws.
            server.stop(0);
        }
        assertEquals("48.8566;2.3522", header[0]);
    }
}
