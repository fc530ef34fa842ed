/*
 * Registers a single native module, the calendar module, with React Native, and no view managers.
 */
package com.lanravo.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanravo.react.modules.AddCalendarEventModule;

import java.util.Collections;
import java.util.List;

/**
 * The project's native modules, as the React Native host takes them.
 */
public class LanravoReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module bound to the given context. The tests rely on it being
        // element 0 and cast it to AddCalendarEventModule.
        return Collections.singletonList(new AddCalendarEventModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
