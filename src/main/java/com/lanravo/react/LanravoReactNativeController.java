package com.lanravo.react;

import com.lanravo.storage.PreferencesManager;

public class LanravoReactNativeController {
    private final PreferencesManager.LanravoManager mLanravoPreferencesManager;

    public LanravoReactNativeController(PreferencesManager.LanravoManager lanravoPreferencesManager) {
        mLanravoPreferencesManager = lanravoPreferencesManager;
    }

    /**
     * The OTA version of the React bundle, read each time it is asked for.
     */
    public String getOTAVersion() {
        return mLanravoPreferencesManager.getOTAVersion();
    }
}
