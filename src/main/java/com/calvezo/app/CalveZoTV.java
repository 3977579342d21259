/*
 * Application entry point that, on process start, records itself as a static instance. It then
 * fills the static device and build fields of API from resources, Build, the locale and
 * ScreenHelper, and registers the screen, connectivity and download-complete broadcast receivers.
 * Other code reaches it through getInstance, and it also holds the channel table and subscription
 * list in statics that callers set and read. Order in onCreate matters: the instance must be set
 * before init, because getVersion and Settings look it up through getInstance.
 */
package com.calvezo.app;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings.Secure;

import com.calvezo.app.api.API;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.Subscription;
import com.calvezo.app.receiver.ScreenStateReceiver;
import com.calvezo.app.receiver.WifiStateReceiver;
import com.calvezo.app.service.filedownloader.DownloadCompleteReceiver;
import com.calvezo.app.service.filedownloader.DownloadHelper;
import com.calvezo.util.Log;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class CalveZoTV extends Application {

	/**
	 * Set in onCreate and null before then; getVersion and Settings.getApplication reach the
	 * application only through this field.
	 */
	private static CalveZoTV mInstance;

	/**
	 * Channels keyed by id and shared statically; null until setChannels runs, in which case
	 * getChannel returns null.
	 */
	private static Hashtable<Integer, Channel> channelHolder;

	private static Vector<Subscription> subscriptionsHolder;

    public static CalveZoTV getInstance() {
        return mInstance;
    }

    private WifiStateReceiver mWifiStateReceiver;
    private ScreenStateReceiver mScreenStateReceiver;

    @Override
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)    
    public void onCreate() {
        super.onCreate();
        // Must come before init, because getVersion reads the application through getInstance and
        // would otherwise land in its catch and report 1.0.
        mInstance = this;
        init();
        registerReceivers();
    }

    private void init() {
        // Constructing ScreenHelper stores the context and screen size class in its statics; the
        // isLargeScreen and getScreenResolution calls below depend on that.
        new ScreenHelper(this);

        // initialize api properties
        API.androidApiUrl = getString(R.string.api_url);
        API.androidApiBundleName = getString(R.string.api_name);
        API.isAndroidDebug = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Emulator images report the product name sdk, so only those are marked as non-devices.
        API.isAndroidDevice = !Build.PRODUCT.equals("sdk");
        API.isAndroidGoogleTV = getPackageManager().hasSystemFeature("com.google.android.tv");
        API.androidAppVersion = getVersion();
        API.androidAppApiVersion = Integer.toString(Build.VERSION.SDK_INT);
        API.androidAppApiRelease = Build.VERSION.RELEASE;
        API.androidDeviceModel = Build.MODEL;
        API.androidDeviceManufacturer = Build.MANUFACTURER.toUpperCase(Locale.US);
        API.androidDeviceBuildId = Build.ID;
        API.androidDeviceId = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
        API.androidNetworkType = WifiStateReceiver.getNetworkType();

        Locale locale = Locale.getDefault();
        String androidDeviceLanguage = (locale.getLanguage() != null) ? locale.getLanguage() : "en";
        // Non-English languages get English as a weighted fallback, e.g. de becomes de,en; q=0.5,
        // while English stays a plain en.
        if (androidDeviceLanguage.equals("en")) {
            API.androidDeviceLanguage = "en";
        }
        else {
            API.androidDeviceLanguage = androidDeviceLanguage + ",en; q=0.5";
        }

        String androidDeviceCountry = locale.getCountry();
        if (androidDeviceCountry != null) {
            // The locale joins the bare language and the country; e.g. "fr" with "FR" gives
            // "fr-fr" after lowercasing.
            API.androidDeviceLocale = androidDeviceLanguage + "-" + androidDeviceCountry;
        }
        else {
            API.androidDeviceLocale = androidDeviceLanguage;
        }
        // Lowercased with a fixed locale so the result doesn't depend on the case rules of the
        // device language.
        API.androidDeviceLocale = API.androidDeviceLocale.toLowerCase(Locale.US);

        API.androidDeviceTablet = "false";
        if (ScreenHelper.isLargeScreen()) {
            API.androidDeviceTablet = "true";
        }

        API.androidScreenSize = ScreenHelper.getScreenResolution();
        API.androidPackageName = getPackageName();
        API.androidFacebookId = getString(R.string.facebook_id);
        API.androidAffiliateId = getString(R.string.affiliate_id);
        API.androidBambooBuildKey = getString(R.string.bamboo_build_key);
        API.androidAppId = getString(R.string.app_id);
        API.androidAppSecret = getString(R.string.app_secret);
    }

    public WifiStateReceiver getWifiStateReceiver() {
        return mWifiStateReceiver;
    }

    public ScreenStateReceiver getScreenStateReceiver() {
        return mScreenStateReceiver;
    }

    /**
     * The screen receiver supplies its own filter, and the connectivity receiver listens for
     * CONNECTIVITY_ACTION. The download receiver is registered through DownloadHelper and isn't
     * kept in a field, so unregisterReceivers doesn't remove it.
     */
    private void registerReceivers() {
    	mScreenStateReceiver = new ScreenStateReceiver(this);
    	this.registerReceiver(mScreenStateReceiver, mScreenStateReceiver.getFilter());
        IntentFilter wifiStateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mWifiStateReceiver = new WifiStateReceiver(this);
        this.registerReceiver(mWifiStateReceiver, wifiStateFilter);
        DownloadHelper.registerFileDownloadCompleteBroadcastReceiver(this, new DownloadCompleteReceiver());
    }
    
    @Override
    public void onTerminate() {
    	unregisterReceivers();
        super.onTerminate();
    }

    /**
     * Null checks plus clearing the fields make a second call do nothing instead of unregistering
     * twice.
     */
    private void unregisterReceivers() {
        if (mScreenStateReceiver != null) {
            unregisterReceiver(mScreenStateReceiver);
            mScreenStateReceiver = null;
        }
        if (mWifiStateReceiver != null) {
            unregisterReceiver(mWifiStateReceiver);
            mWifiStateReceiver = null;
        }
    }

    /**
     * Falls back to 1.0 when the package lookup throws, including when no instance exists yet and
     * the null context raises a NullPointerException.
     */
    public static String getVersion() {
        String version = "1.0";
        CalveZoTV context = CalveZoTV.getInstance();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (Exception e) {
            Log.d("getVersion: " + e.getMessage());
        }

        return version;
    }

    public void setChannels(Hashtable channels) {
    	channelHolder = channels;
    }
    
    public static Channel getChannel(int id) {
    	// The int id is boxed for the lookup; returns null when the table is unset or lacks the
    	// id.
    	if (channelHolder != null && channelHolder.containsKey(id)) {
    		return channelHolder.get(id);
    	}
    	
    	return null;
    }

    public void setSubscriptions(Vector<Subscription> subscriptions) {
        subscriptionsHolder = subscriptions;
    }

    public Vector<Subscription> getSubscriptions() {
        return subscriptionsHolder;
    }
}
