/*
 * Static Android helpers. Device type is derived from the screen layout size, with the Google TV
 * feature counted as a tablet, and is cached after the first lookup. Further helpers read the
 * display size, the auto-rotate setting and the keyguard state, open a link in whichever activity
 * can view it, and fetch the application label. Most of them answer a null context with a neutral
 * default instead of failing.
 */
package com.calvezo.util;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

public abstract class AndroidUtils {

    private static final String TAG = Log.makeLogTag(AndroidUtils.class);
    private static final boolean USE_GOOGLETV_AS_TABLET = true;

    public enum DeviceType {MOBILE, TABLET, GOOGLETV}

    public static String getApplicationName(Context context) {
        // Requires the manifest label to be a string resource; labelRes is 0 when it is not.
        int stringId = context.getApplicationInfo().labelRes;
        return context.getString(stringId);
    }

    public static boolean isDevice() {
        // Only the exact product name "sdk" counts as not a device.
        return !Build.PRODUCT.equals("sdk");
    }

    public static boolean isMobileDevice(Context context) {
        return getDeviceType(context) == DeviceType.MOBILE;
    }

    public static boolean isTabletDevice(Context context) {
        return getDeviceType(context) == DeviceType.TABLET;
    }

    /**
     * Computed from the first caller's context and then reused; contexts passed to later calls are
     * ignored.
     */
    private static DeviceType sDeviceType;
    public static DeviceType getDeviceType(Context context) {
        if(sDeviceType == null) {
            sDeviceType = getDeviceTypeByScreenSize(context);
        }

        return sDeviceType;
    }

    /**
     * @return @DeviceType.MOBILE or @DeviceType.TABLET depends on screen layout.
     */
    private static DeviceType getDeviceTypeByScreenSize(Context context) {
        DeviceType dType;

        // A null context yields MOBILE, and getDeviceType caches that result for later calls as
        // well.
        if(context == null) {
            Log.w(TAG, "Context is null, cant recognize device type.");
            dType = DeviceType.MOBILE;
        } else if(isGoogleTv(context)) {
            dType = DeviceType.TABLET;
        } else {
            // The mask keeps only the size bits. LARGE and XLARGE mean tablet, while SMALL, NORMAL
            // and UNDEFINED fall through to mobile.
            int screenSize = context.getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK;

            if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE ||
                    screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                dType = DeviceType.TABLET;
            } else {
                dType = DeviceType.MOBILE;
            }
        }

        return dType;
    }
    
    private static boolean isGoogleTv(Context context) {
        // The constant is true, so the feature check always runs.
        if(USE_GOOGLETV_AS_TABLET == true) {
            if(context != null) {
                PackageManager manager = context.getPackageManager();
                return manager != null && manager.hasSystemFeature("com.google.android.tv");
            }
            return false;
        } else {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static Point getDisplaySize(Context context) {
        Point size = new Point();

        // The result stays (0, 0) when the context is null or there is no default display.
        if(context != null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                // getSize exists only from API 13; older releases read the width and height
                // separately.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    display.getSize(size);
                } else {
                    size.x = display.getWidth();
                    size.y = display.getHeight();
                }
            }
        }
        
        return size;
    }

    public static boolean isDisplayAutoRotateEnabled(ContentResolver cr) {
        // A missing setting defaults to 0, and only the value 1 counts as enabled.
        return Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static boolean isLockScreenPresented(Context context) {
        if(context != null) {
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // A missing KeyguardManager is reported as not locked.
            return keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode();
        }

        // BY DEFAULT RETURN FALSE
        return false;
    }

    public static boolean openLink(Context context, String link) {
        boolean result = false;
        if(context != null && !TextUtils.isEmpty(link)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // Starting an intent that no activity can handle would throw, so the link is opened
            // only when one resolves; true means the activity was started.
            if(intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                result = true;
            }
        }
        return result;
    }
}
