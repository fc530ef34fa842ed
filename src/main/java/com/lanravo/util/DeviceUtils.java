/*
 * Reads the device's ANDROID_ID from secure settings through the given context's ContentResolver.
 */
package com.lanravo.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceUtils {
    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
