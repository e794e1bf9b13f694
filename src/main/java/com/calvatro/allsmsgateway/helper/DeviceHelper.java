package com.calvatro.allsmsgateway.helper;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

/**
 * Identifies this phone to the gateway server and gives the haptic signal a push command asks for.
 */
public class DeviceHelper {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(500);
        }
    }
}
