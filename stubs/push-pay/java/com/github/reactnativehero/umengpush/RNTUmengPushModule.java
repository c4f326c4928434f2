// Stand-in for the React Native Umeng push module (served by no registry reached here): keeps the
// clicked message's body for the JavaScript side and opens the app's activity.
package com.github.reactnativehero.umengpush;

import android.app.Activity;
import android.content.Intent;

public class RNTUmengPushModule {
    /** The push SDK's key of a message's body in the click intent. */
    public static final String MESSAGE_BODY = "body";

    /** The body of the last clicked message, for the JavaScript side to read. */
    public static String launchMessage;

    public static void handleMessage(Activity activity, Class<?> nextActivityClass, Intent intent) {
        launchMessage = intent.getStringExtra(MESSAGE_BODY);
        activity.startActivity(new Intent(activity, nextActivityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        activity.finish();
    }
}
