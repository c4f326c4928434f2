package com.dradavex.hendersontouch;

import com.facebook.react.ReactActivity;

/**
 * The app's React Native activity; the JavaScript side registers its root component under this name.
 */
public class MainActivity extends ReactActivity {
    @Override
    protected String getMainComponentName() {
        // Must match the name the JavaScript side registers for its root component.
        return "HendersonTouch";
    }
}
