/*
 * Checks that the location adapter first shows geocoder Address objects, with each row rendered as
 * locality then country name. It then checks that setCitiesList replaces those rows with plain
 * city strings instead of adding to them. Each getView call gets a null convertView, so it builds
 * a fresh TextView.
 */
package com.calvezo.app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.location.Address;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;

/** A5: the location list shows the geocoder's addresses, then a country's cities in their place. */
@RunWith(RobolectricTestRunner.class)
public class LocationAdapterTest {

    @Test
    public void listsAddressesThenCities() {
        LocationAdapter adapter = new LocationAdapter(RuntimeEnvironment.getApplication());
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        Address paris = new Address(Locale.US);
        paris.setLocality("Paris");
        paris.setCountryName("France");
        paris.setCountryCode("FR");
        adapter.setAddressList(Arrays.asList(paris));
        assertEquals(1, adapter.getCount());
        // The item returned is the Address instance that was passed in.
        assertSame(paris, adapter.getItem(0));
        assertEquals("Paris, France", ((TextView) adapter.getView(0, null, parent)).getText().toString());

        adapter.setCitiesList(Arrays.asList("Lyon", "Nice"));
        // The count is 2, not 3: the two cities take the place of the one address.
        assertEquals(2, adapter.getCount());
        assertEquals("Nice", adapter.getItem(1));
        assertEquals("Nice", ((TextView) adapter.getView(1, null, parent)).getText().toString());
    }
}
