/*
 * Drives fingerprint login through Robolectric's biometric shadows. Each test starts with a strong
 * biometric reported as able to authenticate, triggers a prompt through the app, then settles it
 * with answer. The bridge test runs enable, login and disable in that order, because login has
 * credentials to return only after an enable succeeded. The cipher test stores credentials
 * directly and edits the saved preferences, checking that a different IV or a changed byte makes
 * decryption give null. The lock-screen test shows that the prompt opens by itself once a PIN is
 * stored.
 */
package com.melravel.lms

import android.hardware.biometrics.BiometricManager
import android.util.Base64
import android.view.View
import android.widget.Button
import com.melravel.lms.utils.SecurePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Robolectric's biometric shadows stand in for the fingerprint sensor: the tests answer the prompt. */
@RunWith(RobolectricTestRunner::class)
class BiometricTest : TestSupport() {
    /**
     * A getter, so each use reads the application of the test that is running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test so the shadow BiometricManager reports that a strong biometric can
     * authenticate.
     */
    @Before
    fun enrolledFingerprint() {
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
    }

    /**
     * The first idle lets the prompt be shown so that a current session exists to answer. The
     * second idle delivers the success or error callback that the answer posted.
     */
    private fun answer(success: Boolean) {
        ShadowLooper.idleMainLooper()
        if (success) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelled")
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun bridgeEnablesUsesAndDisablesFingerprintLogin() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("Study9Android") as Study9Bridge
        assertTrue(bridge.canUseBiometric())
        bridge.enableBiometricLogin("alice", "alice-pass")
        // The first enable is cancelled: the toast says so and nothing is stored. The second
        // enable succeeds and turns the login on.
        answer(success = false)
        assertEquals("Fingerprint setup cancelled", ShadowToast.getTextOfLatestToast())
        assertFalse(bridge.isBiometricLoginEnabled())
        bridge.enableBiometricLogin("alice", "alice-pass")
        answer(success = true)
        assertEquals("Fingerprint login enabled", ShadowToast.getTextOfLatestToast())
        assertTrue(bridge.isBiometricLoginEnabled())

        // A successful login hands the stored pair to the page as a JSON string, escaped inside
        // the call to window.onBiometricLoginResult.
        bridge.biometricLogin()
        answer(success = true)
        val result = shadowOf(activity.webView).lastEvaluatedJavascript
        assertTrue(result, result.contains("""window.onBiometricLoginResult("{\"username\":\"alice\",\"password\":\"alice-pass\"}")"""))
        bridge.biometricLogin()
        // A failed prompt calls the same page callback with null instead of credentials.
        answer(success = false)
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.endsWith("window.onBiometricLoginResult(null);"))

        bridge.disableBiometricLogin()
        // No prompt is answered here; idling the looper is enough for the toast to be posted.
        ShadowLooper.idleMainLooper()
        assertEquals("Fingerprint login disabled", ShadowToast.getTextOfLatestToast())
        assertFalse(bridge.isBiometricLoginEnabled())
    }

    @Test
    fun credentialsDoNotDecryptWithAnotherIvOrAlteredData() {
        // Encrypts with the cipher passed in. The IV and the ciphertext land as Base64 in
        // study9_biometric_prefs under the two keys read back below.
        BiometricCredentialManager.storeCredentials(app, BiometricCredentialManager.getEncryptCipher(), "alice", "alice-pass")
        val prefs = app.getSharedPreferences("study9_biometric_prefs", 0)
        val iv = Base64.decode(prefs.getString("credentials_iv", null), Base64.DEFAULT)
        assertEquals("alice" to "alice-pass", BiometricCredentialManager.decryptCredentials(app, BiometricCredentialManager.getDecryptCipher(iv)))
        // The reversed IV has the same length, so a cipher is still built from it. Decryption with
        // it returns null rather than throwing.
        assertNull(BiometricCredentialManager.decryptCredentials(app, BiometricCredentialManager.getDecryptCipher(iv.reversedArray())))
        // Adds one to the first ciphertext byte, with toByte wrapping 127 round to -128. commit
        // writes the change before the next decrypt reads it.
        val data = Base64.decode(prefs.getString("encrypted_credentials", null), Base64.DEFAULT).apply { this[0] = (this[0] + 1).toByte() }
        prefs.edit().putString("encrypted_credentials", Base64.encodeToString(data, Base64.DEFAULT)).commit()
        assertNull(BiometricCredentialManager.decryptCredentials(app, BiometricCredentialManager.getDecryptCipher(iv)))
    }

    @Test
    fun lockScreenOpensThePromptAtOnceAndUnlocksOnSuccessOnly() {
        // A stored PIN is what keeps the lock screen open instead of passing straight to
        // MainActivity.
        SecurePreferences.get(app).edit().putString("app_pin", "4321").commit()
        val lock = Robolectric.buildActivity(LockScreenActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, lock.findViewById<Button>(R.id.btn_biometric).visibility)
        // Cancelling the prompt that opened on its own leaves the lock screen up. The button opens
        // a new prompt, and only the success of that prompt finishes the activity.
        answer(success = false)
        assertFalse(lock.isFinishing)
        lock.findViewById<Button>(R.id.btn_biometric).performClick()
        answer(success = true)
        assertTrue(lock.isFinishing)
        // Replays the intent the lock screen started, so the unlocked MainActivity loads the
        // server URL instead of locking again.
        val unlocked = Robolectric.buildActivity(MainActivity::class.java, shadowOf(lock).nextStartedActivity).setup().get()
        assertFalse(unlocked.isFinishing)
        assertEquals(serverUrl, shadowOf(unlocked.webView).lastLoadedUrl)
    }
}
