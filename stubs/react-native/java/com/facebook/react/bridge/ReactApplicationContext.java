// Stand-in for React Native (the host program; its JavaScript engine cannot run here): only the
// members the app calls, plus what the host side (the example and the tests) needs to drive them.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
