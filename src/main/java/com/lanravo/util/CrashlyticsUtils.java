/*
 * Eagerly created singleton that forwards each message to FirebaseCrashlytics.getInstance().log,
 * so it appears with the next crash report.
 */
package com.lanravo.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class CrashlyticsUtils {
    private static final CrashlyticsUtils INSTANCE = new CrashlyticsUtils();

    private CrashlyticsUtils() {
    }

    public static CrashlyticsUtils instance() {
        return INSTANCE;
    }

    /**
     * Leaves a breadcrumb in the next crash report.
     */
    public void log(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }
}
