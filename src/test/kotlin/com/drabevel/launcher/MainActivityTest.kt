/*
 * Builds MainActivity through Robolectric's full lifecycle and checks its setup: the first child
 * of the content view is a WebView that loaded the bundled index page, has JavaScript enabled and
 * holds a LauncherBridge under the interface name Android.
 */
package com.drabevel.launcher

import android.view.ViewGroup
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsLauncherPageWithBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is LauncherBridge)
    }
}
