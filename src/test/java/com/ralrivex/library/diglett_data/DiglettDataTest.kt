package com.ralrivex.library.diglett_data

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiglettDataTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun downloadFillsTheCacheBehindTheGuard() {
        MapServerSdk.download(context)
        assertTrue(DiglettCache.hasCache)
        assertEquals(2, DiglettCache.buildings!!.size)
    }
}
