/*
 * Activity for push notification clicks: it shows the launch screen layout and passes each
 * received message intent to the React Native push module along with MainActivity's class.
 */
package com.dradavex.hendersontouch.umeng

import android.content.Intent
import android.os.Bundle
import com.github.reactnativehero.umengpush.RNTUmengPushModule
import com.dradavex.hendersontouch.MainActivity
import com.dradavex.hendersontouch.R
import com.umeng.message.UmengNotifyClickActivity

class UmengUPushActivity : UmengNotifyClickActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
         setContentView(R.layout.launch_screen)
    }

    override fun onMessage(intent: Intent) {
        super.onMessage(intent)
        // Runs after the base class has handled the same intent.
        RNTUmengPushModule.handleMessage(this, MainActivity::class.java, intent)
    }
}
