/*
 * Starts LocationActivity with ShadowNoGeocoder and waits for the country search to show. It then
 * selects the last entry of the country spinner and waits for the city list to fill, expecting
 * Chicago first.
 */
package com.calvezo.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.calvezo.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.ShadowNoGeocoder;

/** A5: without a geocoder the user picks a country, then a city; the last country has its cities too. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNoGeocoder.class)
public class LocationActivityTest {

    @Test
    public void withoutAGeocoderTheLastCountryListsItsCities() throws Exception {
        LocationActivity activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        View countries = activity.findViewById(R.id.location_country_search_holder);
        // Polls up to 100 times, 50 ms of real time each, idling the main looper every round, so
        // background work and what it posts to the main thread can arrive.
        for (int i = 0; i < 100 && countries.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, countries.getVisibility());

        Spinner spinner = (Spinner) activity.findViewById(R.id.location_country_spinner);
        // The spinner's last entry is the country under test.
        spinner.setSelection(spinner.getCount() - 1);
        ListView list = (ListView) activity.findViewById(R.id.location_list);
        // The same polling waits for the city list to fill after the selection.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(list.getAdapter().getCount() > 0);
        assertEquals("Chicago", list.getAdapter().getItem(0));
    }
}
