// Stand-in for React Native (the host program; its JavaScript engine cannot run here): only the
// members the app calls, plus what the host side (the example and the tests) needs to drive them.
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

/** The context views are created with: an Activity's, joined to the app's bridge. */
public class ThemedReactContext extends ReactContext {
    private final ReactApplicationContext reactApplicationContext;

    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        super(base);
        this.reactApplicationContext = reactApplicationContext;
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        return reactApplicationContext.getJSModule(type);
    }
}
