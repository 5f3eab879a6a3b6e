/*
 * Exposes native device features to JavaScript in a WebView through @JavascriptInterface methods,
 * which the WebView calls on a background thread rather than the main thread. Methods that touch
 * toasts, windows, the biometric prompt or the WebView therefore hand their work to the main
 * thread with runOnUiThread or WebView.post. Biometric login runs in two stages:
 * enableBiometricLogin encrypts the username and password behind a fingerprint prompt, and
 * biometricLogin later rebuilds a decrypt cipher from the stored IV and returns the credentials to
 * window.onBiometricLoginResult as JSON text. The companion object holds static helpers for this
 * UI work, and the callbacks call some of them directly.
 */
package com.melravel.lms

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Base64
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.melravel.lms.utils.NetworkUtils
import org.json.JSONObject
import java.util.UUID

/**
 * Keeps no state besides the Context. Most methods need that Context to be a specific Activity
 * type; if it is not, they return without doing anything.
 */
class Study9Bridge(private val context: Context) {

    @JavascriptInterface
    fun getAppVersion(): String {
        // getPackageInfo can throw for an unknown package, and versionName can be null. Both cases
        // return the same "1.0.0" fallback.
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName ?: "1.0.0"
        } catch (e: Exception) {
            "1.0.0"
        }
    }

    @JavascriptInterface
    fun showToast(message: String) {
        // An as? cast that fails, for example on an application Context, turns the call into a
        // silent no-op instead of throwing.
        val activity = context as? AppCompatActivity ?: return
        activity.runOnUiThread({
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        })
    }

    @JavascriptInterface
    fun enterPiP() {
        val activity = context as? AppCompatActivity ?: return
        // The task is built with this bridge and the code 1, then run on the main thread.
        activity.runOnUiThread(Study9BridgeTask(this, 1))
    }

    @JavascriptInterface
    fun isOnline(): Boolean {
        // The result goes back to the page synchronously, as the return value of the JavaScript
        // call.
        return NetworkUtils.isOnline(context)
    }

    @JavascriptInterface
    fun openUrl(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // Android requires NEW_TASK when startActivity is called from a Context that is not an
        // Activity, and the bridge cannot know which kind it holds.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    @JavascriptInterface
    fun getDeviceId(): String {
        // The id is kept in private preferences, so it stays the same across launches until the
        // app data is cleared.
        val prefs = context.getSharedPreferences("study9_prefs", Context.MODE_PRIVATE)
        var deviceId = prefs.getString("device_id", null)
        if (deviceId == null) {
            // Only the first call ever generates a random UUID. apply() writes it asynchronously,
            // and the in-memory value is returned straight away.
            deviceId = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", deviceId).apply()
        }
        return deviceId!!
    }

    @JavascriptInterface
    fun isBiometricLoginEnabled(): Boolean {
        return BiometricCredentialManager.isEnabled(context)
    }

    @JavascriptInterface
    fun canUseBiometric(): Boolean {
        val biometricManager = BiometricManager.from(context)
        // Returns true only when strong biometrics are present and enrolled. Any other status,
        // such as no hardware or nothing enrolled, gives false.
        return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
    }

    @JavascriptInterface
    fun enableBiometricLogin(username: String, password: String) {
        // BiometricPrompt needs a FragmentActivity, so any other Context makes this call do
        // nothing.
        val activity = context as? FragmentActivity ?: return
        activity.runOnUiThread({
            try {
                // The cipher is created before the prompt and wrapped in the CryptoObject, which
                // ties the key's use to this one authentication.
                val encryptCipher = BiometricCredentialManager.getEncryptCipher()
                val executor = ContextCompat.getMainExecutor(activity)
                val biometricPrompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        // This runs for every error, including a tap on the "Cancel" negative
                        // button. In each case the task built with code 3 is posted.
                        activity.runOnUiThread(Study9BridgeTask(this@Study9Bridge, 3))
                    }
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        try {
                            // If the result carries no crypto object, the code falls back to the
                            // cipher created before the prompt.
                            val cipher = result.cryptoObject?.cipher ?: encryptCipher
                            BiometricCredentialManager.storeCredentials(context, cipher, username, password)
                            activity.runOnUiThread(Study9BridgeTask(this@Study9Bridge, 4))
                        } catch (e: Exception) {
                            // A failure during storing shows a toast with the exception message
                            // and leaves the page uncalled.
                            activity.runOnUiThread({ showSaveFailedToast(this@Study9Bridge, e) })
                        }
                    }
                })
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Enable Fingerprint Login")
                    .setSubtitle("Confirm your identity to securely save login credentials")
                    .setNegativeButtonText("Cancel")
                    .build()
                biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(encryptCipher))
            } catch (e: Exception) {
                // Errors from cipher creation or from authenticate surface only as a toast. The
                // page gets no callback.
                Toast.makeText(context, "Biometric setup failed: " + e.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    @JavascriptInterface
    fun disableBiometricLogin() {
        // Credentials are cleared before the Activity check, so they are removed even when the
        // confirmation step is skipped.
        BiometricCredentialManager.clearCredentials(context)
        val activity = context as? AppCompatActivity ?: return
        activity.runOnUiThread(Study9BridgeTask(this, 2))
    }

    @JavascriptInterface
    fun biometricLogin() {
        val activity = context as? FragmentActivity ?: return
        activity.runOnUiThread({
            try {
                val prefs = context.getSharedPreferences("study9_biometric_prefs", Context.MODE_PRIVATE)
                // With no stored IV, meaning login was never enabled, the method returns quietly.
                // No prompt appears and the page gets no callback.
                val encodedIv = prefs.getString("credentials_iv", null) ?: return@runOnUiThread
                // The IV is stored as Base64 and must be decoded with the same flags used when it
                // was encoded.
                val iv = Base64.decode(encodedIv, Base64.DEFAULT)
                val decryptCipher = BiometricCredentialManager.getDecryptCipher(iv)

                val executor = ContextCompat.getMainExecutor(activity)
                val biometricPrompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        // The page is reached only if the activity is a MainActivity with a
                        // non-null webView. Otherwise errors are dropped.
                        val webView = (activity as? MainActivity)?.webView
                        if (webView != null) {
                            webView.post(WebViewTask(webView, 2))
                        }
                    }
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        try {
                            // Like the enable flow, this falls back to the cipher that was built
                            // from the stored IV.
                            val cipher = result.cryptoObject?.cipher ?: decryptCipher
                            val credentials = BiometricCredentialManager.decryptCredentials(context, cipher)
                            // A null result from decryptCredentials posts the task built with code
                            // 0 instead of any JSON.
                            if (credentials != null) {
                                val jsonObject = JSONObject()
                                jsonObject.put("username", credentials.first)
                                jsonObject.put("password", credentials.second)
                                // For example, the pair ("ann", "pw1") becomes
                                // {"username":"ann","password":"pw1"}, which is then passed to the
                                // page as a string.
                                val jsonStr = jsonObject.toString()
                                val webView = (activity as? MainActivity)?.webView
                                if (webView != null) {
                                    webView.post(Runnable { evaluateAuthenticationResult(webView, jsonStr) })
                                }
                            } else {
                                val webView = (activity as? MainActivity)?.webView
                                if (webView != null) {
                                    webView.post(WebViewTask(webView, 0))
                                }
                            }
                        } catch (e: Exception) {
                            val webView = (activity as? MainActivity)?.webView
                            if (webView != null) {
                                // Any exception while decrypting or building the JSON posts the
                                // task built with code 1.
                                webView.post(WebViewTask(webView, 1))
                            }
                        }
                    }
                })
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("Login with Fingerprint")
                    .setSubtitle("Use your biometric credential to log in")
                    .setNegativeButtonText("Use Password")
                    .build()
                biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(decryptCipher))
            } catch (e: Exception) {
                // Setup failures, such as a bad IV or key, are reported only through a toast.
                Toast.makeText(context, "Biometric login failed: " + e.message, Toast.LENGTH_SHORT).show()
            }
        })
    }

    @JavascriptInterface
    fun hapticFeedback() {
        val activity = context as? AppCompatActivity ?: return
        // Runs the task built with code 0 on the main thread.
        activity.runOnUiThread(Study9BridgeTask(this, 0))
    }

    @JavascriptInterface
    fun setSwipeRefreshSuppressed(isSuppressed: Boolean) {
        // This one needs a MainActivity, not just an AppCompatActivity, and passes the activity
        // itself to the task with code 1.
        val activity = context as? MainActivity ?: return
        activity.runOnUiThread(KeyboardTask(activity, isSuppressed, 1))
    }

    @JavascriptInterface
    fun keepScreenOn(flag: Boolean) {
        val activity = context as? AppCompatActivity ?: return
        // Unlike the swipe-refresh call, this passes the bridge to the task, with code 0.
        activity.runOnUiThread(KeyboardTask(this, flag, 0))
    }

    @JavascriptInterface
    fun share(title: String, url: String) {
        // The title travels as the subject extra and the url as the plain-text body.
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, url)
        }
        val chooser = Intent.createChooser(shareIntent, "Share via")
        // The chooser gets NEW_TASK for the same reason as openUrl.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }

    internal companion object {
        @JvmStatic
        fun runHapticFeedback(s: Study9Bridge) {
            // A hard cast: it throws ClassCastException unless the Context is an
            // AppCompatActivity.
            val activity = s.context as AppCompatActivity
            // API 31 (S) and above get the default vibrator from VibratorManager. Older versions
            // use the deprecated VIBRATOR_SERVICE.
            val vibrator = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                (activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
            // A single 40 ms pulse at the device's default strength.
            vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE))
        }

        @JvmStatic
        fun runEnterPiP(s: Study9Bridge) {
            (s.context as AppCompatActivity).enterPictureInPictureMode()
        }

        @JvmStatic
        fun runDisableBiometricLogin(s: Study9Bridge) {
            Toast.makeText(s.context, "Fingerprint login disabled", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun runKeepScreenOn(s: Study9Bridge, flag: Boolean) {
            // Setting the flag on the window keeps the screen awake only while this window is
            // visible, and clearing it restores normal timeout.
            val window = (s.context as AppCompatActivity).window
            if (flag) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        @JvmStatic
        fun runSetSwipeRefreshSuppressed(activity: MainActivity, isSuppressed: Boolean) {
            activity.setSwipeRefreshSuppressedFromWeb(isSuppressed)
        }

        @JvmStatic
        fun showSetupCancelledToast(s: Study9Bridge) {
            Toast.makeText(s.context, "Fingerprint setup cancelled", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun showLoginEnabledToast(s: Study9Bridge) {
            Toast.makeText(s.context, "Fingerprint login enabled", Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun showSaveFailedToast(s: Study9Bridge, e: Exception) {
            Toast.makeText(s.context, "Failed to save credentials: " + e.message, Toast.LENGTH_SHORT).show()
        }

        @JvmStatic
        fun evaluateAuthenticationError(view: WebView) {
            // The typeof guard keeps a page without the handler from raising a JavaScript error. A
            // null argument means no credentials.
            val script =
                "if (typeof window.onBiometricLoginResult === 'function') " +
                    "window.onBiometricLoginResult(null);"
            view.evaluateJavascript(script, null)
        }

        @JvmStatic
        fun evaluateAuthenticationResult(
            view: WebView,
            jsonStr: String
        ) {
            // The JSON text is passed to the page as a quoted JavaScript string literal
            val js =
                "if (typeof window.onBiometricLoginResult === 'function') " +
                    "window.onBiometricLoginResult(" +
                    JSONObject.quote(jsonStr) +
                    ");"
            // evaluateJavascript must run on the WebView's thread, which is why callers reach this
            // through webView.post.
            view.evaluateJavascript(js, null)
        }

        @JvmStatic
        fun postSuccessWithoutResult(view: WebView) {
            // Sends the same null result as the error path, using the same typeof guard.
            val js =
                "if (typeof window.onBiometricLoginResult === 'function') " +
                    "window.onBiometricLoginResult(null);"
            view.evaluateJavascript(js, null)
        }

        @JvmStatic
        fun postFailureWithoutResult(view: WebView) {
            // This also hands null to the page, so the page cannot tell this case apart from the
            // other null results.
            val jsFallback =
                "if (typeof window.onBiometricLoginResult === 'function') " +
                    "window.onBiometricLoginResult(null);"
            view.evaluateJavascript(
                jsFallback,
                null
            )
        }
    }
}
