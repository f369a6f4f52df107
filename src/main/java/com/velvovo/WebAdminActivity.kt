/*
 * Full-screen WebView with JavaScript and DOM storage enabled. It loads the URL from the
 * web_admin_url extra and stays blank when that extra is absent.
 */
package com.velvovo

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

class WebAdminActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Links open inside this screen instead of an outside browser.
            webViewClient = WebViewClient()
        }
        setContentView(webView)
        intent.getStringExtra("web_admin_url")?.let(webView::loadUrl)
    }
}
