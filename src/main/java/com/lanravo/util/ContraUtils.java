package com.lanravo.util;

import android.util.Log;

public final class ContraUtils {
    private ContraUtils() {
    }

    /**
     * Logs at the level that the letter d, i, w or e names.
     */
    public static void log(String tag, String level, String message) {
        switch (level) {
            case "e":
                Log.e(tag, message);
                break;
            case "w":
                Log.w(tag, message);
                break;
            case "i":
                Log.i(tag, message);
                break;
            default:
                Log.d(tag, message);
        }
    }
}
