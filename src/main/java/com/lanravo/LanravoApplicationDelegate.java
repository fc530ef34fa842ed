/*
 * Builds the app's shared objects once, from Application.onCreate, and keeps them in static fields
 * that the rest of the app reads through the getters. One PreferencesManager feeds both the React
 * controller and the tracker. The PermissionUtils instance is registered for activity lifecycle
 * callbacks so that it learns which activity is resumed. Every getter returns null until onCreate
 * has run.
 */
package com.lanravo;

import android.app.Application;

import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.tracking.CognitoTrackManager;
import com.lanravo.tracking.CognitoTrackManagerImpl;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.LocationUtils;
import com.lanravo.util.PermissionUtils;

/**
 * Creates the project's parts when the Application starts and hands them on.
 */
public final class LanravoApplicationDelegate {
    private static PermissionUtils sPermissionUtils;
    private static LanravoReactNativeController sReactController;
    private static CognitoTrackManager sTrackManager;

    private LanravoApplicationDelegate() {
    }

    public static void onCreate(Application application) {
        PreferencesManager preferencesManager = new PreferencesManager(application);
        // Assigned before the tracker is built, because LocationUtils looks it up through
        // getPermissionUtils whenever a location is asked for.
        sPermissionUtils = new PermissionUtils(application);
        application.registerActivityLifecycleCallbacks(sPermissionUtils);
        // The tracker reads the controller's OTA version, so the controller comes first.
        sReactController = new LanravoReactNativeController(preferencesManager.getLanravoManager());
        sTrackManager = new CognitoTrackManagerImpl(application, new LocationUtils(application),
                preferencesManager.getLanravoManager(), preferencesManager.getUserManager(), new DeviceUtils());
    }

    public static PermissionUtils getPermissionUtils() {
        return sPermissionUtils;
    }

    public static LanravoReactNativeController getReactController() {
        return sReactController;
    }

    public static CognitoTrackManager getTrackManager() {
        return sTrackManager;
    }
}
