/*
 * Robolectric tests of how MainActivity starts: the splash theme and primary colour, the first
 * WebView load and its JavaScript bridge, how deep links and url extras resolve against the server
 * address, and a url that arrives while the Chat tab is open.
 */
package com.melravel.lms

import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.view.View
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppStartTest : TestSupport() {

    /**
     * Runs the activity through its lifecycle to resumed, with or without a starting intent.
     */
    private fun launch(intent: Intent? = null) =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()

    @Test
    fun startsWithSplashThemeThenLoadsServerUrl() {
        val activity = launch()
        // The manifest theme is the starting theme, while the runtime theme already resolves the
        // app's primary colour.
        val info = activity.packageManager.getActivityInfo(activity.componentName, 0)
        assertEquals(R.style.Theme_Study9_Starting, info.theme)
        val value = TypedValue()
        activity.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, value, true)
        assertEquals(activity.getColor(R.color.primary), value.data)
        assertEquals(serverUrl, shadowOf(activity.binding.webView).lastLoadedUrl)
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("Study9Android") is Study9Bridge)
    }

    @Test
    fun deepLinksUnderServerUrlOpenInTheWebViewAndOtherLinksOutside() {
        val app = RuntimeEnvironment.getApplication()
        val deepLink = launch(Intent(Intent.ACTION_VIEW, Uri.parse("$serverUrl/dashboard")))
        assertEquals("$serverUrl/dashboard", shadowOf(deepLink.webView).lastLoadedUrl)
        // A relative url extra is joined to the server address and keeps its fragment.
        val relative = launch(Intent(app, MainActivity::class.java).putExtra("url", "/dashboard#tab=live-sessions"))
        assertEquals("$serverUrl/dashboard#tab=live-sessions", shadowOf(relative.webView).lastLoadedUrl)

        val request = mainFrameRequest("https://example.org/page")
        // The client returns true for a link to another site and hands it to an outside
        // ACTION_VIEW activity.
        assertTrue(shadowOf(relative.webView).webViewClient.shouldOverrideUrlLoading(relative.webView, request))
        val opened = shadowOf(relative).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/page", opened.dataString)

        // a host whose name only begins with the server address is another site
        val other = "$serverUrl.example.org/page"
        // Such a deep link is ignored and the server address loads instead. Inside the WebView,
        // the link is sent outside like any foreign one.
        assertEquals(serverUrl, shadowOf(launch(Intent(Intent.ACTION_VIEW, Uri.parse(other))).webView).lastLoadedUrl)
        assertTrue(shadowOf(relative.webView).webViewClient.shouldOverrideUrlLoading(relative.webView, mainFrameRequest(other)))
        assertEquals(other, shadowOf(relative).nextStartedActivity.dataString)
    }

    @Test
    fun urlArrivingOnTheChatTabShowsItsPage() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Switches to the Chat tab and lets the main looper settle before the new intent arrives.
        activity.binding.bottomNav.selectedItemId = R.id.nav_chat
        ShadowLooper.idleMainLooper()
        controller.newIntent(Intent(activity, MainActivity::class.java).putExtra("url", "/courses/7"))
        ShadowLooper.idleMainLooper()
        assertEquals("$serverUrl/courses/7", shadowOf(activity.webView).lastLoadedUrl)
        // The web view's container shows again and the fragment container is empty.
        assertEquals(View.VISIBLE, activity.binding.swipeRefresh.visibility)
        assertEquals(null, activity.supportFragmentManager.findFragmentById(R.id.fragment_container))
    }
}
