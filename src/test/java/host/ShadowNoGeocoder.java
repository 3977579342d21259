package host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.List;

/**
 * Host part (Robolectric): a device without a geocoding service, where a search by name fails with
 * an IOException, as on Android; Robolectric's own geocoder answers with no addresses instead.
 */
@Implements(Geocoder.class)
public class ShadowNoGeocoder {

    /**
     * Every search fails, whatever the name or count, so callers take their branch for a missing
     * service.
     */
    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        throw new IOException("Service not Available");
    }
}
