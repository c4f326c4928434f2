// Stand-in for React Native (the host program; its JavaScript engine cannot run here): only the
// members the app calls, plus what the host side (the example and the tests) needs to drive them.
package com.facebook.react;

import android.app.Activity;

/** The activity that hosts the JavaScript app named by getMainComponentName. */
public abstract class ReactActivity extends Activity {
    protected String getMainComponentName() {
        return null;
    }
}
