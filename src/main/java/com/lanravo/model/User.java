/*
 * Immutable id and username pair that PreferencesManager.UserManager builds from the stored
 * values.
 */
package com.lanravo.model;

public class User {
    private final String mId;
    private final String mUsername;

    public User(String id, String username) {
        mId = id;
        mUsername = username;
    }

    public String getId() {
        return mId;
    }

    public String getUsername() {
        return mUsername;
    }
}
