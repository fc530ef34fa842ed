/*
 * Wraps the app's private preferences file behind two inner views. LanravoManager serves game
 * settings and app metadata, and UserManager serves the signed-in user. Both views read the outer
 * mPreferences on every call and cache nothing, so values written after construction, such as the
 * settings a later sync stores, are seen without rebuilding anything.
 */
package com.lanravo.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanravo.model.User;
import com.lanravo.util.GameSetting;

/**
 * Reads what the game's settings sync stores in the app's preferences. A game setting is stored
 * under its constant's name; the other values under the keys below.
 */
public class PreferencesManager {
    /**
     * The writer must open this same file name in MODE_PRIVATE, as GameSync does, or the readers
     * here see nothing.
     */
    public static final String PREFERENCES_NAME = "lanravo";
    public static final String KEY_ENVIRONMENT_NAME = "environmentName";
    public static final String KEY_GAME_ID = "gameId";
    public static final String KEY_OTA_VERSION = "otaVersion";
    public static final String KEY_APPLICATION_VERSION = "applicationVersion";
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_USERNAME = "username";

    private final SharedPreferences mPreferences;
    private final LanravoManager mLanravoManager = new LanravoManager();
    private final UserManager mUserManager = new UserManager();

    public PreferencesManager(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public LanravoManager getLanravoManager() {
        return mLanravoManager;
    }

    public UserManager getUserManager() {
        return mUserManager;
    }

    public class LanravoManager {
        public String getSetting(GameSetting setting) {
            // The key is the enum constant's name, for example "COGNITO_REGION", so renaming a
            // constant changes the key it reads. A missing value gives null.
            return mPreferences.getString(setting.name(), null);
        }

        public String getEnvironmentName() {
            return mPreferences.getString(KEY_ENVIRONMENT_NAME, null);
        }

        public int getGameId() {
            // Stored as an int, and 0 means no game id was stored. A non-int value under this key
            // makes getInt throw ClassCastException.
            return mPreferences.getInt(KEY_GAME_ID, 0);
        }

        public String getOTAVersion() {
            return mPreferences.getString(KEY_OTA_VERSION, null);
        }

        public String getApplicationVersion() {
            return mPreferences.getString(KEY_APPLICATION_VERSION, null);
        }
    }

    public class UserManager {
        /**
         * The signed-in user, or null when none is stored.
         */
        public User getUser() {
            String id = mPreferences.getString(KEY_USER_ID, null);
            // Without a stored id there is no user, even if a username is stored. With an id but
            // no username, the user's username is null.
            return id == null ? null : new User(id, mPreferences.getString(KEY_USERNAME, null));
        }
    }
}
