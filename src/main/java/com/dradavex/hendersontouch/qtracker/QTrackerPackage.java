/*
 * Registers the QTracker view manager and QTrackerModule with React Native. Each call creates a
 * new instance bound to the given application context.
 */
package com.dradavex.hendersontouch.qtracker;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

public class QTrackerPackage implements ReactPackage {
    public QTrackerPackage() {
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Holds exactly one view manager, so RNQTrackerView is the only native view this package
        // provides.
        return Arrays.asList(
                new QTrackerManager(reactContext)
        );
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(new QTrackerModule(reactContext));
    }
}
