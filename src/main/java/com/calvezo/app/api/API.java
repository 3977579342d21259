package com.calvezo.app.api;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The client of the service: the application's identity fields, set once by CalveZoTV, and the
 * session and requests of the app.
 */
public class API {

    public static String androidApiUrl;
    public static String androidApiBundleName;
    public static boolean isAndroidDebug;
    public static boolean isAndroidDevice;
    public static boolean isAndroidGoogleTV;
    public static String androidAppVersion;
    public static String androidAppApiVersion;
    public static String androidAppApiRelease;
    public static String androidDeviceModel;
    public static String androidDeviceManufacturer;
    public static String androidDeviceBuildId;
    public static String androidDeviceId;
    public static String androidNetworkType;
    public static String androidDeviceLanguage;
    public static String androidDeviceLocale;
    public static String androidDeviceTablet;
    public static String androidScreenSize;
    public static String androidPackageName;
    public static String androidFacebookId;
    public static String androidAffiliateId;
    public static String androidBambooBuildKey;
    public static String androidAppId;
    public static String androidAppSecret;

    private static API mInstance;

    public static synchronized API getInstance() {
        if (mInstance == null) {
            mInstance = new API();
        }
        return mInstance;
    }

    /**
     * The User-Agent header: the bundle and version of the app, then the device it runs on.
     */
    public static String getUserAgent() {
        return androidApiBundleName + "/" + androidAppVersion
                + " (Android " + androidAppApiRelease + "; API " + androidAppApiVersion
                + "; " + androidDeviceManufacturer + " " + androidDeviceModel
                + "; " + androidScreenSize + "; tablet " + androidDeviceTablet + ")";
    }

    /**
     * Lower-case hex MD5 of the text, 32 characters.
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(Charset.forName("UTF-8")));
            return String.format("%032x", new BigInteger(1, hash));
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
