/*
 * Shows the bundled index page in a WebView with JavaScript enabled, exposing a LauncherBridge
 * bound to this activity and view as the script object Android, registered before the page loads
 * so the page can reach it.
 */
package com.drabevel.launcher

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(LauncherBridge(this, webView), "Android")
        webView.loadUrl("file:///android_asset/index.html")
        setContentView(webView)
    }
}
