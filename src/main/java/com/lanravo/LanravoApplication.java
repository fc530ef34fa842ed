/*
 * Hands the application to LanravoApplicationDelegate as soon as it is created.
 */
package com.lanravo;

import android.app.Application;

public class LanravoApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LanravoApplicationDelegate.onCreate(this);
    }
}
