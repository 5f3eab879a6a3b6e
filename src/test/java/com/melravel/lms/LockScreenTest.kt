/*
 * Checks the PIN lock. With app_pin in SecurePreferences, MainActivity finishes at once and starts
 * LockScreenActivity. The lock screen accepts only the stored PIN and then starts an intent that
 * opens MainActivity unlocked. Back on the lock screen closes it without starting anything, and
 * with no PIN the lock screen passes straight to MainActivity.
 */
package com.melravel.lms

import android.widget.Button
import android.widget.EditText
import com.melravel.lms.utils.SecurePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LockScreenTest : TestSupport() {

    @Test
    fun storedPinLocksTheAppAndOnlyTheRightPinOpensIt() {
        SecurePreferences.get(RuntimeEnvironment.getApplication()).edit().putString("app_pin", "4321").commit()
        // create alone is enough for MainActivity to see the PIN and hand over to the lock screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertTrue(main.isFinishing)
        assertEquals(LockScreenActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val lock = Robolectric.buildActivity(LockScreenActivity::class.java).setup().get()
        val pin = lock.findViewById<EditText>(R.id.pin_input)
        pin.setText("1111")
        lock.findViewById<Button>(R.id.btn_unlock).performClick()
        // A wrong PIN shows a toast and clears the field, so the next try starts empty.
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast())
        assertEquals("", pin.text.toString())
        assertTrue(!lock.isFinishing)

        pin.setText("4321")
        lock.findViewById<Button>(R.id.btn_unlock).performClick()
        assertTrue(lock.isFinishing)
        // Kept and replayed below; this intent lets MainActivity open without locking again.
        val opened = shadowOf(lock).nextStartedActivity

        val again = Robolectric.buildActivity(LockScreenActivity::class.java).setup().get()
        // Back closes the app rather than getting past the lock.
        again.onBackPressedDispatcher.onBackPressed()
        assertTrue(again.isFinishing)
        assertEquals(null, shadowOf(again).nextStartedActivity)

        val unlocked = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        assertTrue(!unlocked.isFinishing)
        assertEquals(serverUrl, shadowOf(unlocked.webView).lastLoadedUrl)
    }

    @Test
    fun withoutPinTheLockScreenGoesStraightToMain() {
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java).setup().get()
        assertTrue(lock.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(lock).nextStartedActivity.component!!.className)
    }
}
