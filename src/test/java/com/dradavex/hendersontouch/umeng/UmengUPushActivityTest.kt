/*
 * Checks that tapping a push notification opens UmengUPushActivity, which passes the message body
 * to RNTUmengPushModule.launchMessage, starts MainActivity and finishes itself.
 */
package com.dradavex.hendersontouch.umeng

import android.content.Intent
import com.dradavex.hendersontouch.MainActivity
import com.github.reactnativehero.umengpush.RNTUmengPushModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UmengUPushActivityTest {
    @Test
    fun pushClickHandsTheMessageOnAndOpensMainActivity() {
        val click = Intent(RuntimeEnvironment.getApplication(), UmengUPushActivity::class.java)
            .putExtra(RNTUmengPushModule.MESSAGE_BODY, "{\"title\":\"Sale\"}")
        // setup() takes the activity through create, start and resume, so the whole hand-off is
        // done before the assertions run.
        val activity = Robolectric.buildActivity(UmengUPushActivity::class.java, click).setup().get()

        assertEquals("{\"title\":\"Sale\"}", RNTUmengPushModule.launchMessage)
        // nextStartedActivity is the intent this activity started, and it must name MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
