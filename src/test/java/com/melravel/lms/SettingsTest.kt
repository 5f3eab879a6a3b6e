/*
 * Drives the settings screen and the process-wide DebugLogger through Robolectric. Each test
 * either opens MainActivity and switches the bottom navigation to the settings tab, or calls the
 * logger directly. It then checks toasts, dialogs, the clipboard, started intents and what the
 * stub server received. Because the logger's state outlives a single test, each test turns logging
 * off at its end. The upload tests read the logger's private preferences by reflection to tell
 * when an upload has been answered, since that is the only sign of completion.
 */
package com.melravel.lms

import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.widget.TextView
import com.melravel.lms.chat.ChatApiClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.button.MaterialButton
import com.melravel.lms.chat.DebugLogger
import com.melravel.lms.chat.SettingsFragment
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SettingsTest : TestSupport() {

    @Test
    fun settingsTabTogglesLoggingAndClearsLogsOnlyAfterConfirmation() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Setting the selected item runs the navigation listener, but the fragment transaction it
        // schedules only runs once the main looper idles on the next line; findFragmentById would
        // find nothing before that.
        activity.binding.bottomNav.selectedItemId = R.id.nav_settings
        ShadowLooper.idleMainLooper()
        val view = (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment).requireView()

        // Logging starts off, so one click must turn it on and show the matching toast.
        view.findViewById<SwitchCompat>(R.id.debugLoggingSwitch).performClick()
        assertTrue(DebugLogger.isEnabled())
        assertEquals("Debug logging enabled", ShadowToast.getTextOfLatestToast())
        // Gives the clear action something to remove, so the empty result later proves that
        // clearing happened.
        DebugLogger.d("SettingsTest", "a line to clear")
        assertTrue(DebugLogger.getRecentLogs(10).contains("a line to clear"))

        view.findViewById<MaterialButton>(R.id.clearLogsButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Cancelling the confirmation must leave the logs untouched, which the next assertion
        // checks.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(DebugLogger.getRecentLogs(10).contains("a line to clear"))
        // A second click opens a fresh dialog, and getLatestDialog returns that one, not the
        // dismissed one.
        view.findViewById<MaterialButton>(R.id.clearLogsButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The clear and its toast are only expected after the main looper runs, so the assertions
        // wait for this idle.
        ShadowLooper.idleMainLooper()
        // After clearing, asking for up to 10 lines yields an empty string, not a blank line.
        assertEquals("", DebugLogger.getRecentLogs(10))
        assertEquals("Logs cleared", ShadowToast.getTextOfLatestToast())
        DebugLogger.setEnabled(false)
    }

    @Test
    fun settingsShowsCopiesAndSharesLogsAndTracksTheOverlayPermission() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // Logging is enabled and a line written before the settings tab opens, so the view, copy
        // and share actions have known text to carry.
        DebugLogger.setEnabled(true)
        DebugLogger.d("SettingsTest", "a line to read")
        activity.binding.bottomNav.selectedItemId = R.id.nav_settings
        ShadowLooper.idleMainLooper()
        val view = (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment).requireView()
        // The overlay switch starts unchecked while Robolectric reports that drawing overlays is
        // not allowed.
        assertEquals(false, view.findViewById<SwitchCompat>(R.id.overlayPermissionSwitch).isChecked)

        view.findViewById<MaterialButton>(R.id.viewLogsButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        assertTrue(clip.contains("a line to read"))

        view.findViewById<MaterialButton>(R.id.shareLogsButton).performClick()
        // Sharing goes through a chooser, so the SEND intent the test inspects is the one wrapped
        // in the started intent's EXTRA_INTENT.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("a line to read"))

        view.findViewById<MaterialButton>(R.id.overlaySettingsButton).performClick()
        // The overlay button must open the system screen for this app's own package, given as a
        // package: URI.
        assertEquals("package:com.melravel.lms", shadowOf(activity).nextStartedActivity.dataString)
        ShadowSettings.setCanDrawOverlays(true)
        // The permission is granted behind the screen's back, and a pause and resume is what makes
        // the fragment read it again. The switch and status text are only expected to change after
        // the resume.
        controller.pause().resume()
        assertEquals(true, view.findViewById<SwitchCompat>(R.id.overlayPermissionSwitch).isChecked)
        assertEquals(activity.getString(R.string.settings_overlay_enabled), view.findViewById<TextView>(R.id.overlayStatusText).text)
        DebugLogger.setEnabled(false)
    }

    // the logger keeps the preferences of the first app of this test class
    private val loggerPrefs get() = DebugLogger::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(DebugLogger) as SharedPreferences

    @Test
    fun pausingUploadsNewLogBytesOnlyAfterSuccessAndOutsideTheCooldown() {
        // The app's API client singleton is used, so the uploads carry whatever session it holds.
        val api = ChatApiClient.getInstance(RuntimeEnvironment.getApplication())
        DebugLogger.clearLogs()
        DebugLogger.setEnabled(true)
        DebugLogger.d("SyncTest", "one")
        // This first upload happens before sign-in. The test later expects the line "one" in the
        // first upload the server stores, so this attempt must not mark the line as sent.
        DebugLogger.syncToServer(api)
        // Waits only until the request has reached the server, so sign-in cannot overtake it.
        waitFor { server.log.contains("POST /api/debug-logs/upload") }
        signInAlice()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Pausing the activity is what triggers an upload once signed in.
        controller.pause()
        // Both conditions matter: the stored upload, and the last-sync time that starts the
        // cooldown the next step relies on.
        waitFor { server.debugLogs.size == 1 && loggerPrefs.contains("debug_log_last_sync_time") } // the app has its answer
        assertTrue(server.debugLogs[0].getString("logs").contains("one"))

        DebugLogger.d("SyncTest", "two")
        controller.resume().pause()
        // Gives any upload from this second pause time to arrive. The count stays at 1 because
        // this pause falls inside the cooldown.
        Thread.sleep(300)
        assertEquals(1, server.debugLogs.size)
        DebugLogger.clearLogs()
        DebugLogger.d("SyncTest", "three")
        // After clearLogs this pause must upload again. The test expects it to hold only "three",
        // with nothing from before the clear.
        controller.resume().pause()
        waitFor { server.debugLogs.size == 2 }
        assertTrue(server.debugLogs[1].getString("logs").let { "three" in it && "one" !in it })
        DebugLogger.setEnabled(false)
    }

    @Test
    fun aLineLoggedDuringAnUploadGoesInTheNextOne() {
        // Frees the port for a server whose handler writes a log line while each upload is being
        // answered.
        server.shutdown()
        val uploads = CopyOnWriteArrayList<String>()
        val slow = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    if (request.path == "/api/debug-logs/upload") {
                        uploads.add(JSONObject(request.body.readUtf8()).getString("logs"))
                        // The handler runs on MockWebServer's thread, so this line is written
                        // while the upload is still in flight. The first upload logs "zeta-2"
                        // (size 1 plus 1), and the second logs "zeta-3".
                        DebugLogger.d("SyncTest", "zeta-${uploads.size + 1}") // another thread logs meanwhile
                    }
                    return MockResponse().setBody("""{"success":true,"csrfToken":"t"}""")
                }
            }
            start(18090)
        }
        try {
            val api = ChatApiClient.getInstance(RuntimeEnvironment.getApplication())
            DebugLogger.clearLogs()
            DebugLogger.setEnabled(true)
            DebugLogger.d("SyncTest", "zeta-1")
            DebugLogger.syncToServer(api)
            // A stored sync position shows the first upload has been answered.
            waitFor { loggerPrefs.all.keys.any { it.startsWith("debug_log_sync_pos_") } }
            // Removing the last-sync time lets the next call skip the cooldown.
            loggerPrefs.edit().remove("debug_log_last_sync_time").commit() // past the cooldown
            DebugLogger.syncToServer(api)
            waitFor { uploads.size == 2 && loggerPrefs.contains("debug_log_last_sync_time") }
            // The second upload must carry "zeta-2", written during the first upload, and not
            // resend "zeta-1". So the saved position marks what was actually sent, not the end of
            // the log when the answer came.
            assertTrue(uploads[1], "zeta-2" in uploads[1] && "zeta-1" !in uploads[1])
        } finally {
            slow.shutdown()
            DebugLogger.setEnabled(false)
        }
    }

    @Test
    fun recentLogsAreTheNewestLinesInOrderAndCrashesAreLogged() {
        DebugLogger.clearLogs()
        DebugLogger.setEnabled(true)
        listOf("first", "second", "third").forEach { DebugLogger.i("Order", it) }
        // Asking for 2 of 3 lines gives the newest two, still oldest first: "second", then
        // "third".
        val recent = DebugLogger.getRecentLogs(2).lines()
        assertEquals(2, recent.size)
        assertTrue(recent[0].endsWith("second") && recent[1].endsWith("third"))
        // Calls the installed default handler directly with a made-up crash. The test expects the
        // exception message to end up in the recent logs.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(DebugLogger.getRecentLogs(50).contains("boom"))
        DebugLogger.setEnabled(false)
    }
}
