/*
 * Each constant's name is the preference key for its value.
 */
package com.lanravo.util;

public enum GameSetting {
    OTA_BASE_PACKAGE_URL,
    COGNITO_POOL_ID,
    COGNITO_REGION
}
