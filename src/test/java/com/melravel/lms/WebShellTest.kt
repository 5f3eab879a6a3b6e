/*
 * Checks the shell around the app's WebView. MainActivity loads server pages for some
 * bottom-navigation tabs and shows native fragments for others. It also handles back presses, load
 * errors, the JavaScript bridge, update checks, file choosers, downloads, media permission
 * requests, fullscreen video and pull-to-refresh. Each test builds a fresh MainActivity with
 * Robolectric and drives the WebView's clients through their shadows, calling the callbacks a real
 * WebView would call. The network counts as offline until online() gives the active network
 * internet capability, and update checks and the bridge's online query depend on that. Server
 * effects are read from the stub server's request log and seed data.
 */
package com.melravel.lms

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.TimeUnit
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebShellTest : TestSupport() {

    private fun current(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    @Test
    fun bottomNavigationLoadsPagesAndShowsNativeScreens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.binding.bottomNav
        // Web tabs load pages into the one WebView; the live tab uses the dashboard URL with a tab
        // fragment after #.
        nav.selectedItemId = R.id.nav_live
        assertEquals("$serverUrl/dashboard#tab=live-sessions", shadowOf(activity.webView).lastLoadedUrl)
        nav.selectedItemId = R.id.nav_dashboard
        assertEquals("$serverUrl/dashboard", shadowOf(activity.webView).lastLoadedUrl)
        nav.selectedItemId = R.id.nav_chat
        // The chat tab shows a native fragment, whose transaction only runs when the main looper
        // idles.
        ShadowLooper.idleMainLooper()
        assertTrue(current(activity) is ChatListFragment)
        assertEquals(View.VISIBLE, activity.binding.fragmentContainer.visibility)
        nav.selectedItemId = R.id.nav_settings
        ShadowLooper.idleMainLooper()
        assertTrue(current(activity) is SettingsFragment)
        nav.selectedItemId = R.id.nav_home
        ShadowLooper.idleMainLooper()
        // Going home reloads the server root, shows the refreshable WebView area and hides the
        // fragment container again.
        assertEquals(serverUrl, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.binding.swipeRefresh.visibility)
        assertEquals(View.GONE, activity.binding.fragmentContainer.visibility)
    }

    @Test
    fun backPopsFragmentsThenGoesBackInThePageThenFinishes() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, SettingsFragment()).addToBackStack(null).commit()
        ShadowLooper.idleMainLooper()
        // The WebView claims it has history, yet the first back press must pop the fragment and
        // leave the page alone.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(0, activity.supportFragmentManager.backStackEntryCount)
        assertEquals(0, shadowOf(activity.webView).goBackInvocations)
        activity.onBackPressedDispatcher.onBackPressed()
        // With no fragments left, back goes to the page's history.
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // With neither fragments nor page history left, back finishes the activity.
        assertTrue(activity.isFinishing)
    }

    // in the order a device's WebView reports a failed main-frame load
    private fun failLoad(activity: MainActivity, url: String) = shadowOf(activity.webView).webViewClient.run {
        activity.webView.loadUrl(url)
        onPageStarted(activity.webView, url, null)
        // The error argument is null; only the main-frame request tells the client the failure is
        // on the page itself.
        onReceivedError(activity.webView, mainFrameRequest(url), null)
        onPageFinished(activity.webView, url)
    }

    @Test
    fun mainFrameErrorShowsOfflineViewAndRetryReloads() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        failLoad(activity, "$serverUrl/dashboard")
        // A failed main-frame load swaps in the offline view.
        assertEquals(View.VISIBLE, activity.binding.errorOffline.root.visibility)
        activity.binding.errorOffline.btnRetry.performClick()
        assertEquals(View.GONE, activity.binding.errorOffline.root.visibility)
        // Retry loads the server root, not the dashboard URL that failed.
        assertEquals(serverUrl, shadowOf(activity.webView).lastLoadedUrl)

        // the network coming back reloads too
        failLoad(activity, "$serverUrl/dashboard")
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // Calls every registered network callback as if the network had come back.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, activity.binding.errorOffline.root.visibility)
        assertEquals(serverUrl, shadowOf(activity.webView).lastLoadedUrl)

        activity.webView.loadUrl("$serverUrl/admin")
        val forbidden = android.webkit.WebResourceResponse("text/html", "utf-8", 403, "Forbidden", emptyMap(), null)
        // A 403 answer for the main frame is expected to send the WebView back to the server root.
        shadowOf(activity.webView).webViewClient.onReceivedHttpError(activity.webView, mainFrameRequest("$serverUrl/admin"), forbidden)
        assertEquals(serverUrl, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun javascriptBridgeCallsReachTheActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The object the page reaches under that JavaScript interface name is cast to
        // Study9Bridge.
        val bridge = shadowOf(activity.webView).getJavascriptInterface("Study9Android") as Study9Bridge
        assertEquals("1.0.0", bridge.getAppVersion())
        // The bridge must return the device id that is stored in the app's preferences.
        assertEquals(activity.getSharedPreferences("study9_prefs", 0).getString("device_id", null), bridge.getDeviceId())
        bridge.showToast("hi")
        // Each effect checked after a bridge call shows only once the main looper runs, so the
        // test idles after each one.
        ShadowLooper.idleMainLooper()
        assertEquals("hi", ShadowToast.getTextOfLatestToast())
        bridge.keepScreenOn(true)
        ShadowLooper.idleMainLooper()
        // Kotlin's infix and binds tighter than !=, so this tests the keep-screen-on bit itself.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        bridge.setSwipeRefreshSuppressed(true)
        ShadowLooper.idleMainLooper()
        assertFalse(activity.binding.swipeRefresh.isEnabled)
        bridge.share("Course", "$serverUrl/course/1")
        // Sharing opens a chooser, not a direct send.
        assertEquals("android.intent.action.CHOOSER", shadowOf(activity).nextStartedActivity.action)
        bridge.openUrl("https://example.org/guide")
        assertEquals("https://example.org/guide", shadowOf(activity).nextStartedActivity.dataString)
        // False at first because the shadow network has no internet capability until online() adds
        // it.
        assertFalse(bridge.isOnline())
        online()
        assertTrue(bridge.isOnline())
        bridge.hapticFeedback()
        ShadowLooper.idleMainLooper()
        assertTrue(shadowOf(activity.getSystemService(android.os.Vibrator::class.java)).isVibrating)
        bridge.enterPiP()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isInPictureInPictureMode)
    }

    private fun lastDownload(activity: MainActivity) =
        shadowOf(activity.getSystemService(DownloadManager::class.java)).let { dm -> shadowOf((0L..99L).mapNotNull { dm.getRequest(it) }.last()) }

    private fun online() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java).let {
        // Marking the active network as having internet capability is what the app's online checks
        // read.
        shadowOf(it).setNetworkCapabilities(it.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
    }

    private fun appVersionChecks() = server.log.count { it == "GET /api/app-version" }

    @Test
    fun newerAppVersionOffersTheApkDownload() {
        // Going online before the activity starts lets the version check run at startup.
        online()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs 5 seconds of main-looper time, so scheduled startup work also runs.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        waitFor { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).text == "Download" }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The Download button must enqueue the APK URL that the server's version answer names.
        assertEquals("$serverUrl/downloads/study9-2.apk", lastDownload(activity).uri.toString())
    }

    @Test
    fun updateIsNotOfferedOfflineOrWhenNotNewerAndIsCheckedOnceADay() {
        // Seeds version code 1, so the server's version is not newer than the app's.
        server.seed.getJSONObject("app").put("versionCode", 1)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        Thread.sleep(200)
        // Offline, startup sends no version request at all.
        assertEquals(0, appVersionChecks()) // offline
        online()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        waitFor { appVersionChecks() == 1 }
        Thread.sleep(200)
        ShadowLooper.idleMainLooper()
        // The latest dialog is still the overlay prompt, so no update dialog was shown for a
        // version that is not newer.
        assertEquals("Open Settings", (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).text)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        Thread.sleep(200)
        // A third start on the same day makes no second request, so the count stays at 1.
        assertEquals(1, appVersionChecks())
    }

    @Test
    fun fileChooserResultsReachThePage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val chrome = shadowOf(activity.webView).webChromeClient
        val received = ArrayList<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")
        chrome.onShowFileChooser(activity.webView, ValueCallback { received.add(it) }, params)
        val data = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        // A result with clip data holding two URIs must reach the page as both URIs, in order.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        chrome.onShowFileChooser(activity.webView, ValueCallback { received.add(it) }, params)
        // A cancelled chooser must still answer the page's callback, with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(a, b), received[0]!!.toList())
        assertEquals(null, received[1])
    }

    @Test
    fun pageDownloadsAndMediaPermissionsAreHandled() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        android.webkit.CookieManager.getInstance().setCookie(serverUrl, "sid=s1")
        shadowOf(activity.webView).downloadListener.onDownloadStart("$serverUrl/files/notes.pdf", "ua", "", "application/pdf", 10)
        // The download title is the file name taken from the URL's last path segment.
        assertEquals("notes.pdf", lastDownload(activity).title)
        assertEquals("sid=s1", lastDownload(activity).requestHeaders.single { it.first == "Cookie" }.second) // the file may need the session

        // The microphone is already granted, so the audio request can be granted at once; the
        // camera is not.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val outcomes = ArrayList<String>()
        fun request(vararg resources: String) = object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(serverUrl)
            override fun getResources() = arrayOf(*resources)
            override fun grant(granted: Array<String>) { outcomes.add(granted.joinToString()) }
            override fun deny() { outcomes.add("denied") }
        }
        val chrome = shadowOf(activity.webView).webChromeClient
        chrome.onPermissionRequest(request(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        chrome.onPermissionRequest(request(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
        val asked = shadowOf(activity).lastRequestedPermission
        // Only the missing camera permission is asked of the user.
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        // Audio was granted with its resource name; video was denied after the camera permission
        // was refused.
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, "denied"), outcomes)
    }

    @Test
    fun overlayPromptFullscreenVideoAndPullToRefresh() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Drains every started intent, since others may have been started before the settings
        // screen.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.action }.toList()
        assertTrue(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION in started)

        var hidden = false
        val chrome = shadowOf(activity.webView).webChromeClient
        // Showing a custom view fills the fullscreen container and hides the bottom navigation.
        chrome.onShowCustomView(View(activity)) { hidden = true }
        assertEquals(View.VISIBLE, activity.binding.fullScreenContainer.visibility)
        assertEquals(View.GONE, activity.binding.bottomNav.visibility)
        controller.userLeaving()
        // Leaving the app during fullscreen video puts the activity into picture-in-picture.
        assertTrue(activity.isInPictureInPictureMode)
        chrome.onHideCustomView()
        // Hiding the custom view must call the page's callback.
        assertTrue(hidden)
        assertEquals(View.GONE, activity.binding.fullScreenContainer.visibility)

        pullToRefresh(activity.binding.swipeRefresh)
        // A pull reloads the page exactly once.
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        activity.webView.scrollTo(0, 300)
        // Once the page is scrolled away from the top, pull-to-refresh is turned off.
        assertFalse(activity.binding.swipeRefresh.isEnabled)
    }
}
