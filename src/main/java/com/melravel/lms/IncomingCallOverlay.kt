/*
 * Shows a full-screen incoming-call window over other apps through WindowManager, tracking one
 * overlay at a time in overlayView and shownChatroomId. show and dismiss can be called from any
 * thread: they check permission and duplicates, then post work to the main-thread handler.
 * showInternal removes any current overlay, inflates the layout, attaches listener objects to its
 * buttons and root, and adds it as an application overlay. The JvmStatic handlers each remove the
 * overlay and stop CallService ringing. Answer then opens MainActivity with the chatroom and
 * envelope, while decline and background tap send a "hangup" signal over ChatWebSocketManager.
 */
package com.melravel.lms

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.melravel.lms.chat.ChatApiClient
import com.melravel.lms.chat.ChatWebSocketManager
import com.melravel.lms.chat.DebugLogger
import org.json.JSONObject

/**
 * Draws a full-screen accept/reject overlay on top of ALL apps when an incoming call arrives,
 * provided the "Display over other apps" (SYSTEM_ALERT_WINDOW) permission is granted.
 *
 * Call [canShow] before [show] to verify permission.
 * Call [openPermissionSettings] to direct the user to system settings if permission is missing.
 */
object IncomingCallOverlay {

    private const val TAG = "IncomingCallOverlay"
    /**
     * Work from show and dismiss is posted here so that it runs on the main looper, whatever
     * thread the caller is on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Non-null only while a view has been handed to addView; both the duplicate check in show and
     * dismissInternal depend on it.
     */
    private var overlayView: View? = null
    /**
     * 0 means no overlay. It is volatile because show reads it on the caller's thread while the
     * main thread writes it.
     */
    @Volatile private var shownChatroomId: Int = 0

    // ─── Permission helpers ──────────────────────────────────────────────────

    /**
     * Returns true if the SYSTEM_ALERT_WINDOW ("display over other apps") permission is granted.
     */
    fun canShow(context: Context): Boolean = Settings.canDrawOverlays(context)

    /**
     * Open the system "Display over other apps" settings page for this app.
     */
    fun openPermissionSettings(activity: Activity) {
        // The "package:" URI opens the settings page for this app itself rather than the list of
        // all apps.
        activity.startActivity(
            Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${activity.packageName}")
            )
        )
    }

    // ─── Show ────────────────────────────────────────────────────────────────

    /**
     * Show the incoming-call overlay. Safe to call from any thread.
     * Does nothing if [canShow] is false (no permission yet).
     */
    fun show(context: Context, envelope: JSONObject) {
        // Without permission the envelope is dropped, not queued, so the caller has to call show
        // again once permission is granted.
        if (!canShow(context)) {
            DebugLogger.w(TAG, "Cannot show overlay: permission not granted")
            return
        }
        // A missing chatroom_id becomes 0, and for that value sendHangup later sends nothing.
        val chatroomId = envelope.optInt("chatroom_id", 0)
        // A repeated ring for the chatroom already on screen, such as 42 while 42 is shown, is
        // ignored. A different chatroom goes through and replaces the current overlay.
        if (shownChatroomId == chatroomId && overlayView != null) {
            DebugLogger.d(TAG, "Overlay already showing for chatroom=$chatroomId")
            return
        }
        mainHandler.post(DeferredActionTask(context, envelope, chatroomId))
    }

    /**
     * Dismiss the overlay. Safe to call from any thread.
     */
    fun dismiss(context: Context) {
        mainHandler.post(DeferredStartupTask(context, 0))
    }

    // ─── Internal ────────────────────────────────────────────────────────────

    @Suppress("InflateParams")
    private fun showInternal(context: Context, envelope: JSONObject, chatroomId: Int) {
        // Removing first keeps a single overlay: a call for chatroom 7 arriving while 5 is shown
        // takes 5's view off the screen.
        dismissInternal(context)
        shownChatroomId = chatroomId

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // The view is inflated with no parent because the window manager becomes its root once
        // addView runs.
        val view = LayoutInflater.from(context).inflate(R.layout.overlay_incoming_call, null)
        overlayView = view

        val caller     = envelope.optJSONObject("payload")?.optInt("from_user_id", 0) ?: 0
        val callerText = view.findViewById<TextView>(R.id.overlayCallerText)
        callerText.text = "Incoming call"

        val answerBtn  = view.findViewById<Button>(R.id.overlayAnswerButton)
        val declineBtn = view.findViewById<Button>(R.id.overlayDeclineButton)
        val rootView   = view.findViewById<View>(R.id.overlayRoot)

        // Background tap = decline
        rootView.setOnClickListener(IncomingCallOverlayClickListener(chatroomId, 0, context))

        // Answer — bring app to foreground and navigate to chat
        answerBtn.setOnClickListener(IncomingCallJsonClickListener(context, envelope, chatroomId))

        // Decline — stop ringing, send hangup to caller
        declineBtn.setOnClickListener(IncomingCallOverlayClickListener(chatroomId, 1, context))

        // MATCH_PARENT in both directions covers the screen. TYPE_APPLICATION_OVERLAY is the
        // window type that needs the draw-over-apps permission. KEEP_SCREEN_ON holds the display
        // on while the overlay is shown, and TRANSLUCENT lets the layout use transparency.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED or
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            android.graphics.PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.CENTER
        }

        // addView can still throw, for example if permission was revoked after canShow. Resetting
        // the state in the catch stops a failed attempt from blocking the next show through the
        // duplicate check.
        try {
            wm.addView(view, params)
            DebugLogger.i(TAG, "Overlay shown for chatroom=$chatroomId")
        } catch (e: Exception) {
            DebugLogger.e(TAG, "Failed to show overlay", e)
            overlayView   = null
            shownChatroomId = 0
        }
    }

    private fun dismissInternal(context: Context) {
        // With no overlay there is nothing to remove, so repeated dismissals do no harm.
        val view = overlayView ?: return
        val wm   = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // A failed removeView is only logged, and the state is cleared anyway so that a stale view
        // never blocks the next show.
        try { wm.removeView(view) } catch (e: Exception) {
            DebugLogger.w(TAG, "Dismiss removeView failed: ${e.message}")
        }
        overlayView     = null
        shownChatroomId = 0
        DebugLogger.d(TAG, "Overlay dismissed")
    }

    /**
     * Runs directly without posting to the handler, so unlike show the caller must already be on
     * the main thread.
     */
    @JvmStatic
    fun showOverlay(context: Context, envelope: JSONObject, chatroomId: Int) = showInternal(context, envelope, chatroomId)

    @JvmStatic
    fun hideOverlay(context: Context) = dismissInternal(context)

    @JvmStatic
    fun onBackgroundTap(chatroomId: Int, context: Context, view: View?) {
        DebugLogger.d(TAG, "Background tap = decline chatroom=$chatroomId")
        dismissInternal(context)
        // ?. skips stopping the ringing when there is no CallService instance. The overlay is
        // removed before this, and the hangup is sent after it.
        CallService.instance?.stopRinging()
        sendHangup(context, chatroomId)
    }

    @JvmStatic
    fun onAnswerClick(chatroomId: Int, context: Context, envelope: JSONObject, view: View?) {
        DebugLogger.d(TAG, "Answer clicked chatroom=$chatroomId")
        dismissInternal(context)
        CallService.instance?.stopRinging()
        // NEW_TASK is needed to start an activity from a context that is not an Activity.
        // CLEAR_TOP reuses an existing MainActivity and clears any activities above it.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("navigate_to_chat", true)
            putExtra("chatroom_id", chatroomId)
            // The envelope travels as a JSON string because a JSONObject cannot be put into an
            // Intent extra directly.
            putExtra("incoming_envelope", envelope.toString())
        }
        context.startActivity(intent)
    }

    @JvmStatic
    fun onDeclineClick(chatroomId: Int, context: Context, view: View?) {
        DebugLogger.d(TAG, "Decline clicked chatroom=$chatroomId")
        dismissInternal(context)
        CallService.instance?.stopRinging()
        sendHangup(context, chatroomId)
    }

    // ─── Decline helper ──────────────────────────────────────────────────────

    private fun sendHangup(context: Context, chatroomId: Int) {
        // 0 means the chatroom is unknown, so no signal is sent.
        if (chatroomId == 0) return
        try {
            val appContext = context.applicationContext
            val apiClient  = ChatApiClient.getInstance(appContext)
            // Gets the shared socket manager, built from the API client's OkHttp client and the
            // server_url string resource.
            val ws          = ChatWebSocketManager.getInstance(
                apiClient.okHttpClient,
                context.getString(R.string.server_url)
            )
            // The signal body is {"kind":"hangup"}, sent to the chatroom through the WebRTC
            // signalling channel.
            val hangup = org.json.JSONObject().apply { put("kind", "hangup") }
            ws.sendWebRtcSignal(chatroomId, hangup)
        } catch (e: Exception) {
            // The overlay is already gone and the ringing stopped, so a failed send still leaves
            // the decline complete on this device.
            DebugLogger.w(TAG, "Decline hangup failed: ${e.message}")
        }
    }
}
