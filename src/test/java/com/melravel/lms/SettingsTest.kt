package com.melravel.lms

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.button.MaterialButton
import com.melravel.lms.chat.DebugLogger
import com.melravel.lms.chat.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest : TestSupport() {

    @Test
    fun settingsTabTogglesLoggingAndClearsLogsOnlyAfterConfirmation() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.binding.bottomNav.selectedItemId = R.id.nav_settings
        ShadowLooper.idleMainLooper()
        val view = (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment).requireView()

        view.findViewById<SwitchCompat>(R.id.debugLoggingSwitch).performClick()
        assertTrue(DebugLogger.isEnabled())
        assertEquals("Debug logging enabled", ShadowToast.getTextOfLatestToast())
        DebugLogger.d("SettingsTest", "a line to clear")
        assertTrue(DebugLogger.getRecentLogs(10).contains("a line to clear"))

        view.findViewById<MaterialButton>(R.id.clearLogsButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(DebugLogger.getRecentLogs(10).contains("a line to clear"))
        view.findViewById<MaterialButton>(R.id.clearLogsButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("", DebugLogger.getRecentLogs(10))
        assertEquals("Logs cleared", ShadowToast.getTextOfLatestToast())
        DebugLogger.setEnabled(false)
    }
}
