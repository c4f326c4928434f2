// Stand-in for the React Native WeChat module and its pay service (served by no registry reached
// here; a billing service): it hands each pay result to the JavaScript side as unpaid, unless a
// test's own call has set paid.
package com.github.reactnativehero.wechat;

import android.content.Intent;

public class RNTWechatModule {
    /** Set only by a test's own call. */
    public static boolean paid = false;

    /** The last pay result handed to the JavaScript side. */
    public static Boolean lastPayResult;

    public static void handleIntent(Intent intent) {
        lastPayResult = paid;
    }
}
