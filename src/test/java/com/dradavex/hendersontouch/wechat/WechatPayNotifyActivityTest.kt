/*
 * Checks that WechatPayNotifyActivity, opened with a pay-result intent, passes the result on to
 * RNTWechatModule.lastPayResult and finishes without showing anything.
 */
package com.dradavex.hendersontouch.wechat

import android.content.Intent
import android.view.ViewGroup
import com.github.reactnativehero.wechat.RNTWechatModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WechatPayNotifyActivityTest {
    @Test
    fun payResultGoesToTheWechatModuleAndTheActivityCloses() {
        // The field is static, so it is cleared first, and any value found later comes from this
        // activity.
        RNTWechatModule.lastPayResult = null
        val result = Intent("com.tencent.mm.opensdk.PAY_RESULT").putExtra("_wxapi_baseresp_errcode", 0)
        val activity = Robolectric.buildActivity(WechatPayNotifyActivity::class.java, result).setup().get()

        assertEquals(false, RNTWechatModule.lastPayResult)
        assertTrue(activity.isFinishing)
        // An empty content frame means the activity never set a layout of its own.
        assertEquals(0, activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
    }
}
