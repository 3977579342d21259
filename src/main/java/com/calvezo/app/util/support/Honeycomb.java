/*
 * Reads the running API level and sets a view's system UI visibility flags through reflection,
 * doing nothing below the required levels; any exception from the lookup or the call is swallowed.
 */
package com.calvezo.app.util.support;

import android.os.Build;
import android.view.View;

import java.lang.reflect.Method;

public class Honeycomb {
    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public static boolean isHoneyUp() {
        // Strictly greater, so a device reporting exactly HONEYCOMB gets false.
        return getSdkVersion() > Build.VERSION_CODES.HONEYCOMB;
    }

    public static void hideStatusBar(View view) {
        if (isHoneyUp()) {
            try {
                Method setSystemUiVisibility = View.class.getMethod("setSystemUiVisibility", int.class);
                if (null == setSystemUiVisibility) {
                    return;
                }

                // The flag is set only from ICE_CREAM_SANDWICH up, even when the method was found.
                if (getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    int flagLowProfile = 0x1;
                    setSystemUiVisibility.invoke(view, flagLowProfile);
                }

            } catch (Exception e) {}
        }
    }

    public static void showStatusBar(View view) {
        if (isHoneyUp()) {
            try {
                Method setSystemUiVisibility = View.class.getMethod("setSystemUiVisibility", int.class);
                if (null == setSystemUiVisibility) {
                    return;
                }
                // Zero sets no flags, which clears any flags set earlier, such as by
                // hideStatusBar.
                int flagLowProfile = 0x0;
                setSystemUiVisibility.invoke(view, flagLowProfile);

            } catch (Exception e) {}
        }
    }
}
