/*
 * Full-screen incoming-call screen shown over the lock screen, launched from CallService's call
 * notification with the envelope, chatroom id and caller id as extras. Each launch or new intent
 * parses those extras, silences CallService's ringing, cancels the call notification and wires the
 * two buttons. Answering opens MainActivity on the chatroom and attaches the envelope. Declining
 * sends a hangup signal for the room over the WebSocket. Either choice finishes the activity.
 */
package com.melravel.lms

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.melravel.lms.chat.ChatApiClient
import com.melravel.lms.chat.ChatWebSocketManager
import com.melravel.lms.chat.DebugLogger

import org.json.JSONObject

class IncomingCallActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "IncomingCall"

        /**
         * Static wrappers that give outside code a way to reach the private answerCall and
         * declineCall.
         */
        @JvmStatic
        fun onAnswerButtonClick(activity: IncomingCallActivity, view: View?) = activity.answerCall()

        @JvmStatic
        fun onDeclineButtonClick(activity: IncomingCallActivity, view: View?) = activity.declineCall()
    }

    private var envelope: JSONObject? = null
    private var chatroomId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLogger.d(TAG, "onCreate chatroomId=${intent.getIntExtra("chatroom_id", 0)}")

        // API 27+ uses the activity methods. Older versions use window flags, which additionally
        // keep the screen on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }

        setContentView(R.layout.activity_incoming_call)

        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // On API 28+, lets the layout extend into short-edge display cutouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        processIntent(intent)
    }

    /**
     * When the activity receives a new intent instead of being recreated, the same processing runs
     * again with the new extras.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        DebugLogger.d(TAG, "onNewIntent chatroomId=${intent?.getIntExtra("chatroom_id", 0)}")
        intent?.let { processIntent(it) }
    }

    private fun processIntent(intent: Intent) {
        chatroomId = intent.getIntExtra("chatroom_id", 0)
        val envelopeStr = intent.getStringExtra("envelope")
        // Missing or malformed envelope JSON leaves envelope null. Answering then opens the chat
        // without the incoming_envelope extra.
        envelope = try {
            envelopeStr?.let { JSONObject(it) }
        } catch (_: Exception) {
            null
        }
        DebugLogger.d(TAG, "processIntent chatroomId=$chatroomId envelope=${envelope != null}")

        // Opening this screen silences ringing itself. If the service is not running, instance is
        // null and the call is skipped, but the notification is still cancelled below.
        CallService.instance?.stopRinging()

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(CallService.INCOMING_CALL_NOTIFICATION_ID)

        val callerText = findViewById<TextView>(R.id.callerText)
        val answerButton = findViewById<Button>(R.id.answerButton)
        val declineButton = findViewById<Button>(R.id.declineButton)

        val payload = envelope?.optJSONObject("payload")
        val fromUserId = payload?.optInt("from_user_id", 0) ?: 0

        callerText.text = "Incoming call"

        answerButton.setOnClickListener(IncomingCallActivityClickListener(this, 0))
        declineButton.setOnClickListener(IncomingCallActivityClickListener(this, 1))
    }

    private fun answerCall() {
        DebugLogger.d(TAG, "answerCall chatroomId=$chatroomId envelope=${envelope != null}")
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("navigate_to_chat", true)
            putExtra("chatroom_id", chatroomId)
            envelope?.toString()?.let { putExtra("incoming_envelope", it) }
        }
        startActivity(openIntent)
        finish()
    }

    /**
     * A hangup is sent only for a nonzero chatroom id, and 0 is the default when the extra is
     * missing. Any failure while sending is swallowed, and the activity closes either way.
     */
    private fun declineCall() {
        DebugLogger.d(TAG, "declineCall chatroomId=$chatroomId")
        if (chatroomId != 0) {
            try {
                val chatApiClient = ChatApiClient.getInstance(applicationContext)
                val webSocketManager = ChatWebSocketManager.getInstance(
                    chatApiClient.okHttpClient,
                    getString(R.string.server_url)
                )
                val hangupPayload = JSONObject().apply { put("kind", "hangup") }
                webSocketManager.sendWebRtcSignal(chatroomId, hangupPayload)
            } catch (_: Exception) {
            }
        }
        finish()
    }
}
