package host;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Host part (Robolectric): a device names each network by its type, as Android does; Robolectric's
 * own NetworkInfo leaves the name null.
 */
@Implements(NetworkInfo.class)
public class ShadowNamedNetworkInfo extends ShadowNetworkInfo {

    /**
     * The NetworkInfo behind this shadow. Its type is the one given when it was made.
     */
    @RealObject
    private NetworkInfo mRealInfo;

    @Implementation
    protected String getTypeName() {
        // Any type without a case here, each mobile kind included, is named "MOBILE".
        switch (mRealInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_WIMAX:
                return "WIMAX";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            case ConnectivityManager.TYPE_BLUETOOTH:
                return "BLUETOOTH";
            default:
                return "MOBILE";
        }
    }
}
