/*
 * Decides whether the app runs on a TV-type device and turns that into a label or a type name,
 * which RulesSyncManager sends as device_type. isTvDevice tries four checks in order and returns
 * true at the first match: the current UI mode, the leanback feature, the television feature, then
 * keywords in the build model, product and device names. A throwable in any platform check just
 * moves on to the next.
 */
package com.vellenix.android;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;
import java.util.Locale;

public final class TvDeviceDetector {
    public static final TvDeviceDetector INSTANCE = new TvDeviceDetector();

    private TvDeviceDetector() {
    }

    public static final String getDeviceLabel(Context context) {
        return isTvDevice(context) ? "Android TV" : "Celular";
    }

    public static final String getDeviceTypeName(Context context) {
        return isTvDevice(context) ? "tv" : "mobile";
    }

    public static final boolean isTvDevice(Context context) {
        Context applicationContext = context.getApplicationContext();
        try {
            Object systemService = applicationContext.getSystemService("uimode");
            UiModeManager uiModeManager = systemService instanceof UiModeManager ? (UiModeManager) systemService : null;
            // 4 is the television UI mode type
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == 4) {
                return true;
            }
        } catch (Throwable th) {
        }

        PackageManager packageManager = applicationContext.getPackageManager();
        try {
            if (packageManager.hasSystemFeature("android.software.leanback")) {
                return true;
            }
        } catch (Throwable th2) {
        }

        try {
            if (packageManager.hasSystemFeature("android.hardware.type.television")) {
                return true;
            }
        } catch (Throwable th3) {
        }

        String model = Build.MODEL;
        // Lowercasing with the root locale keeps matching independent of the user's language; a
        // null build field becomes empty and matches nothing.
        String strToLowerCase = (model == null ? "" : model).toLowerCase(Locale.ROOT);
        String product = Build.PRODUCT;
        String strToLowerCase2 = (product == null ? "" : product).toLowerCase(Locale.ROOT);
        String device = Build.DEVICE;
        String strToLowerCase3 = (device == null ? "" : device).toLowerCase(Locale.ROOT);
        // Each keyword is a plain substring tested on all three names; for example a model AFTXYZ
        // lowercases to aftxyz, contains aft and returns true.
        List listN = CollectionsKt.listOf(new String[]{"android tv", "google tv", "tv box", "smart tv", "bravia", "aft", "mibox", "mi box", "mxq"});
        for (Object item : listN) {
            String keyword = (String) item;
            if (StringsKt.contains(strToLowerCase, keyword, false) || StringsKt.contains(strToLowerCase2, keyword, false) || StringsKt.contains(strToLowerCase3, keyword, false)) {
                return true;
            }
        }
        return false;
    }
}
