package com.melravel.lms

import android.view.View
import android.net.Uri
import android.view.WindowManager
import com.melravel.lms.chat.ChatListFragment
import com.melravel.lms.chat.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebShellTest : TestSupport() {

    private fun current(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    @Test
    fun bottomNavigationLoadsPagesAndShowsNativeScreens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.binding.bottomNav
        nav.selectedItemId = R.id.nav_live
        assertEquals("$serverUrl/dashboard#tab=live-sessions", shadowOf(activity.webView).lastLoadedUrl)
        nav.selectedItemId = R.id.nav_dashboard
        assertEquals("$serverUrl/dashboard", shadowOf(activity.webView).lastLoadedUrl)
        nav.selectedItemId = R.id.nav_chat
        ShadowLooper.idleMainLooper()
        assertTrue(current(activity) is ChatListFragment)
        assertEquals(View.VISIBLE, activity.binding.fragmentContainer.visibility)
        nav.selectedItemId = R.id.nav_settings
        ShadowLooper.idleMainLooper()
        assertTrue(current(activity) is SettingsFragment)
        nav.selectedItemId = R.id.nav_home
        ShadowLooper.idleMainLooper()
        assertEquals(serverUrl, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.binding.swipeRefresh.visibility)
        assertEquals(View.GONE, activity.binding.fragmentContainer.visibility)
    }

    @Test
    fun mainFrameErrorShowsOfflineViewAndRetryReloads() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.webView.loadUrl("$serverUrl/dashboard")
        val request = mainFrameRequest("$serverUrl/dashboard")
        shadowOf(activity.webView).webViewClient.onReceivedError(activity.webView, request, null)
        assertEquals(View.VISIBLE, activity.binding.errorOffline.root.visibility)
        activity.binding.errorOffline.btnRetry.performClick()
        assertEquals(View.GONE, activity.binding.errorOffline.root.visibility)
        assertEquals(serverUrl, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun javascriptBridgeCallsReachTheActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("Study9Android") as Study9Bridge
        assertEquals("1.0.0", bridge.getAppVersion())
        assertEquals(activity.getSharedPreferences("study9_prefs", 0).getString("device_id", null), bridge.getDeviceId())
        bridge.showToast("hi")
        ShadowLooper.idleMainLooper()
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
        bridge.keepScreenOn(true)
        ShadowLooper.idleMainLooper()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        bridge.setSwipeRefreshSuppressed(true)
        ShadowLooper.idleMainLooper()
        assertFalse(activity.binding.swipeRefresh.isEnabled)
        bridge.share("Course", "$serverUrl/course/1")
        assertEquals("android.intent.action.CHOOSER", shadowOf(activity).nextStartedActivity.action)
    }
}
