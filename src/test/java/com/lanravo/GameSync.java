/*
 * Test helper that writes the settings and the user into the same preferences file that
 * PreferencesManager reads. It uses PreferencesManager's key constants, and the GameSetting names
 * as literal strings that must match those constants' names.
 */
package com.lanravo;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.storage.PreferencesManager;

/**
 * The game's settings sync: writes the analytics settings and the signed-in user where the app
 * reads them.
 */
public final class GameSync {
    private GameSync() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PreferencesManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The game id goes in with putInt because getGameId reads an int. The environment
     * "Development" is stored with its capital letter. apply updates the in-memory values at once,
     * so a read right after this call sees them.
     */
    public static void storeSettings(Context context) {
        preferences(context).edit()
                .putString("COGNITO_POOL_ID", "us-east-1:00000000-0000-0000-0000-000000000000")
                .putString("COGNITO_REGION", "us-east-1")
                .putString("OTA_BASE_PACKAGE_URL", "https://ota.example.com/packages")
                .putString(PreferencesManager.KEY_ENVIRONMENT_NAME, "Development")
                .putInt(PreferencesManager.KEY_GAME_ID, 7)
                .putString(PreferencesManager.KEY_OTA_VERSION, "42")
                .putString(PreferencesManager.KEY_APPLICATION_VERSION, "1.0.3")
                .apply();
    }

    /**
     * A null id leaves getUser returning null, just as when nothing is stored.
     */
    public static void storeUser(Context context, String id, String username) {
        preferences(context).edit()
                .putString(PreferencesManager.KEY_USER_ID, id)
                .putString(PreferencesManager.KEY_USERNAME, username)
                .apply();
    }
}
