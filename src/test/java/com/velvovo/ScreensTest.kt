/*
 * Checks with Robolectric that WebAdminActivity, given a web_admin_url extra, loads that exact
 * address into its WebView.
 */
package com.velvovo

import android.webkit.WebView
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Test fun webAdminLoadsItsUrl() {
        val intent = Intent(app, WebAdminActivity::class.java).putExtra("web_admin_url", "https://admin-portal.example/login?embedded=1")
        val activity = Robolectric.buildActivity(WebAdminActivity::class.java, intent).setup().get()
        // The cast expects the WebView as the first child of the content view, and fails if the
        // activity puts anything else there.
        val webView = activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("https://admin-portal.example/login?embedded=1", shadowOf(webView).lastLoadedUrl)
    }
}
