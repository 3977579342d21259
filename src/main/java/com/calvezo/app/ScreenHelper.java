/*
 * Static helper for the screen size class, orientation and pixel dimensions, all read from one
 * context that the constructor stores in a static field. The constructor must run before the
 * static methods give real answers; until then they return false, null, an empty string, zero or,
 * for isLowScreenDevice, true. isLargeScreen combines the cached size class with the app setting
 * that limits the UI to the channel list, and isBig further requires landscape. Width and height
 * use the Display API that matches the platform level.
 */
package com.calvezo.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.calvezo.util.Log;

public class ScreenHelper {
    
    /**
     * Static, so one context serves every caller; CalveZoTV passes the application object here.
     */
    private static Context mContext;
    /**
     * Computed once in the constructor, so it reflects the size class at that moment and isn't
     * refreshed on configuration changes.
     */
    private static boolean mIsLargeScreen;

    public ScreenHelper(Context context) {
        mContext = context;
        mIsLargeScreen = getScreenType();
    }
    
    public static boolean isBig() {
        return isLargeScreen() && isLandScape();
    }

    /**
     * Large screens report false when the show-only-channels-list setting is on, e.g. an xlarge
     * tablet with appOnlyChannelList true yields false; without a context the cached value, false,
     * is returned.
     */
    public static boolean isLargeScreen() {
        return (mContext != null 
                && mIsLargeScreen 
                && Settings.getInstance().getApplication().isShowOnlyChannelsList())
                ? false : mIsLargeScreen;
    }
    
    public static String getSizeName() {
        if (mContext == null) {
            return null;
        }

        String sizeName;
        int screenLayout = mContext.getResources().getConfiguration().screenLayout;
        // The mask keeps only the size bits of screenLayout; any value outside the four known
        // classes maps to undefined.
        switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                sizeName = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                sizeName = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                sizeName = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                sizeName = "xlarge";
                break;
            default:
                sizeName = "undefined";
                break;
        }
        return sizeName;
    }
    
    public static boolean isLandScape() {
        boolean isLandscape = false;
        if (mContext != null) {
            try {
                if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    isLandscape = true;
                }
            } catch (Exception e) {
                Log.d("isLandScape: " + e.getMessage());
            }
        }
        
        return isLandscape;
    }

    private boolean getScreenType() {
        boolean isLargeScreen = false;
        if (mContext != null) {
            try {
                int screenLayout = mContext.getResources().getConfiguration().screenLayout;
                int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                // Only large and xlarge count; small, normal and undefined leave the default
                // false.
                if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE
                        || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                    isLargeScreen = true;
                }
            } catch (Exception e) {
                Log.d("isLargeScreen: " + e.getMessage());
            }
        }

        return isLargeScreen;
    }

    public static String getScreenResolution() {
        String screenResolution = "";
    	if (mContext == null) {
            return screenResolution;
        }
    	
        Display d = ScreenHelper.getDisplay(mContext);
        int width =  getDisplayWidth(d);
        int height = getDisplayHeight(d);
        
    	// e.g. a display 1280 wide and 800 high yields 1280x800.
    	return (Integer.toString(width) + "x" + Integer.toString(height));
    }

    public static boolean isLowScreenDevice() {
    	boolean isLowScreen = true;
        if (mContext == null) {
            return isLowScreen;
        }
        
        Display d = ScreenHelper.getDisplay(mContext);
        int width =  getDisplayWidth(d);
        int height = getDisplayHeight(d);
        
        // Both sides must exceed 320, so a 480 by 320 display still counts as low.
        if ((width > 320) && (height > 320)) {
            isLowScreen = false;
        }
        
        return isLowScreen;
    }

    private static Display getDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        return d;
    }

    public static int getDisplayWidth(Display d) {
        // A null display falls back to the default display, or to 0 when no context is stored.
        if (d == null) {
            if (mContext == null) {
                return 0;
            }
            d = ScreenHelper.getDisplay(mContext);
        }

        int width;
        
        // Below API 13 the older getWidth is used; from that level on getSize fills a Point.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            width = d.getWidth();
        }
        else {
            Point size = new Point();
            d.getSize(size);
            width = size.x;
        }
        
        return width;
    }

    public static int getDisplayHeight(Display d) {
        if (d == null) {
            if (mContext == null) {
                return 0;
            }
            d = ScreenHelper.getDisplay(mContext);
        }

        int height;
        
        // Same API level split as getDisplayWidth.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            height = d.getHeight();
        }
        else {
            Point size = new Point();
            d.getSize(size);
            height = size.y;
        }
        
        return height;
    }
}
