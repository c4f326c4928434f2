/*
 * Hands the intent it was started with to the React Native WeChat module, then finishes at once so
 * it does not stay open.
 */
package com.dradavex.hendersontouch.wechat

import android.app.Activity
import android.os.Bundle
import com.github.reactnativehero.wechat.RNTWechatModule

class WechatPayNotifyActivity :  Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RNTWechatModule.handleIntent(intent)
        finish()
    }

}
