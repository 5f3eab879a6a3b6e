/*
 * Runs as a foreground service that keeps the chat WebSocket open, so the app can ring for
 * incoming calls and post chat notifications while it is in the background. onCreate registers a
 * WebRTC signal listener and a message listener on the ChatWebSocketManager and connects.
 * onDestroy stops ringing, removes both listeners and disconnects. An "offer" signal starts
 * ringtone and vibration, stores the envelope and shows either the overlay plus a tap-to-open
 * notification, or a full-screen-intent notification. A matching "hangup", or a call to
 * stopRinging from elsewhere through instance, clears the ringing, the call notification and the
 * overlay.
 */
package com.melravel.lms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

import androidx.core.app.NotificationCompat

import com.melravel.lms.chat.ChatApiClient
import com.melravel.lms.chat.ChatMessage
import com.melravel.lms.chat.ChatWebSocketManager
import com.melravel.lms.chat.DebugLogger

import org.json.JSONObject

class CallService : Service() {

    companion object {
        private const val TAG = "CallService"

        const val SERVICE_CHANNEL_ID = "study9_call_service"
        const val INCOMING_CALL_CHANNEL_ID = "study9_incoming_call"
        const val CHAT_MESSAGE_CHANNEL_ID = "study9_chat_messages"
        /**
         * The two fixed ids identify the foreground and incoming-call notifications. Chat
         * notifications use CHAT_MESSAGE_NOTIFICATION_BASE_ID plus the chatroom id, and their
         * summary uses CHAT_MESSAGE_SUMMARY_ID.
         */
        const val PERSISTENT_NOTIFICATION_ID = 1001
        const val INCOMING_CALL_NOTIFICATION_ID = 1002
        const val CHAT_MESSAGE_SUMMARY_ID = 2999
        const val CHAT_MESSAGE_NOTIFICATION_BASE_ID = 3000
        const val CHAT_MESSAGE_GROUP_KEY = "study9_chat_messages_group"

        const val ACTION_ANSWER = "com.melravel.lms.ACTION_ANSWER"
        const val ACTION_DECLINE = "com.melravel.lms.ACTION_DECLINE"

        @Volatile
        var instance: CallService? = null

        /**
         * Tries startForegroundService first. If that throws, it falls back to a plain
         * startService, and a second failure is only logged, not thrown.
         */
        fun start(context: Context) {
            DebugLogger.d("CallService", "start")
            val intent = Intent(context, CallService::class.java)
            try {
                context.startForegroundService(intent)
            } catch (e: Exception) {
                DebugLogger.e("CallService", "Failed to start CallService", e)
                try {
                    context.startService(intent)
                } catch (ex: Exception) {
                    DebugLogger.e("CallService", "Fallback startService also failed", ex)
                }
            }
        }

        fun stop(context: Context) {
            DebugLogger.d("CallService", "stop")
            context.stopService(Intent(context, CallService::class.java))
        }
    }

    /**
     * Assigned in onCreate; onDestroy relies on it having been set.
     */
    private lateinit var webSocketManager: ChatWebSocketManager
    private var currentRingtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    /**
     * The envelope of the most recent offer shown. A hangup is matched against its chatroom_id and
     * payload from_user_id.
     */
    private var lastOfferEnvelope: JSONObject? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        Log.d(TAG, "onCreate")

        val chatApiClient = ChatApiClient.getInstance(applicationContext)
        // Obtained through getInstance with the same client and server URL that
        // IncomingCallActivity uses when it sends a decline.
        webSocketManager = ChatWebSocketManager.getInstance(
            chatApiClient.okHttpClient,
            getString(R.string.server_url)
        )

        // Both listeners are attached before connect, so signals and messages that arrive once
        // connected reach them.
        webSocketManager.addOnWebRtcSignalListener(signalListener)

        webSocketManager.addOnMessageListener(messageListener)

        webSocketManager.connect()
    }

    /**
     * Each start command rebuilds the notification, which also creates the channels. On API 29+ it
     * enters the foreground with both data-sync and microphone types; on older versions it uses
     * the untyped call. START_STICKY asks the system to recreate the service if it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = createPersistentNotification()

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(PERSISTENT_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            startForeground(PERSISTENT_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            @Suppress("DEPRECATION")
            startForeground(PERSISTENT_NOTIFICATION_ID, notification)
        }

        return START_STICKY
    }

    /**
     * Ringing is stopped before the listeners are detached and the socket is closed, so no
     * ringtone or vibration outlives the service. instance is cleared only at the end.
     */
    override fun onDestroy() {
        DebugLogger.d("CallService", "onDestroy")

        stopRinging()

        webSocketManager.removeOnWebRtcSignalListener(signalListener)

        webSocketManager.removeOnMessageListener(messageListener)

        webSocketManager.disconnect()
        instance = null
        super.onDestroy()
    }

    /**
     * An "offer" rings; a "hangup" from the ringing call's caller stops it. A missing payload or
     * any other kind is ignored. chatroom_id falls back to 0.
     */
    private val signalListener: (JSONObject) -> Unit = { envelope ->
        val payload = envelope.optJSONObject("payload")
        if (payload != null) {
            val kind = payload.optString("kind", "")
            val chatroomId = envelope.optInt("chatroom_id", 0)
            DebugLogger.d(TAG, "signalListener kind=$kind chatroom=$chatroomId")
            // For a hangup, both values must match the stored offer, with missing ones read as 0.
            // For example, after an offer from user 5 in room 12, a hangup from user 5 in room 12
            // stops ringing, but a hangup from user 7 in room 12 does not.
            when (kind) {
                "offer" -> {
                    showIncomingCall(envelope)
                }
                "hangup" -> lastOfferEnvelope?.let { offer ->
                    if (offer.optInt("chatroom_id", 0) == chatroomId &&
                        offer.optJSONObject("payload")?.optInt("from_user_id", 0) == payload.optInt("from_user_id", 0)) stopRinging()
                }
            }
        }
    }

    /**
     * The notification is suppressed only when MainActivity reports that the app is in the
     * foreground and showing this message's chatroom; every other case posts it.
     */
    private val messageListener: (ChatMessage) -> Unit = { message ->

        if (MainActivity.isAppInForeground && MainActivity.currentChatroomId == message.chatroomId) {
            DebugLogger.d(TAG, "messageListener suppressed: user is viewing chatroom ${message.chatroomId}")
        } else {
            showMessageNotification(message)
        }
    }

    /**
     * Channels are created before the builder runs, so the service channel exists when
     * startForeground posts this notification. Tapping the notification brings MainActivity to the
     * front.
     */
    private fun createPersistentNotification(): Notification {
        createNotificationChannels()

        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val openPendingIntent = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, SERVICE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Study9")
            .setContentText("Running to receive calls and messages")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(openPendingIntent)
            .build()
    }

    /**
     * Ringing starts before anything is shown, and the envelope is kept for hangup matching. If
     * the overlay can be shown, the notification only opens IncomingCallActivity when tapped.
     * Otherwise the notification carries a full-screen intent, so the system may launch the
     * activity directly.
     */
    private fun showIncomingCall(envelope: JSONObject) {
        startRinging()
        lastOfferEnvelope = envelope
        val chatroomId = envelope.optInt("chatroom_id", 0)
        val payload = envelope.optJSONObject("payload")
        val fromUserId = payload?.optInt("from_user_id", 0) ?: 0
        DebugLogger.d(TAG, "showIncomingCall chatroom=$chatroomId fromUserId=$fromUserId")

        if (IncomingCallOverlay.canShow(this)) {
            IncomingCallOverlay.show(this, envelope)
            showIncomingCallNotification(envelope, useFullScreenIntent = false)
        } else {
            showIncomingCallNotification(envelope, useFullScreenIntent = true)
        }
    }

    /**
     * Request codes 0, 1 and 2 keep the three PendingIntents apart. FLAG_UPDATE_CURRENT replaces
     * their extras, so a second offer overwrites the envelope carried by the first.
     */
    private fun showIncomingCallNotification(envelope: JSONObject, useFullScreenIntent: Boolean = false) {
        val chatroomId = envelope.optInt("chatroom_id", 0)
        val payload = envelope.optJSONObject("payload")
        val fromUserId = payload?.optInt("from_user_id", 0) ?: 0

        val fullScreenIntent = Intent(this, IncomingCallActivity::class.java).apply {
            putExtra("envelope", envelope.toString())
            putExtra("chatroom_id", chatroomId)
            putExtra("from_user_id", fromUserId)
        }

        val fullScreenPending = PendingIntent.getActivity(
            this, 0, fullScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val answerIntent = Intent(this, CallActionReceiver::class.java).apply {
            action = ACTION_ANSWER
            putExtra("chatroom_id", chatroomId)
            putExtra("envelope", envelope.toString())
        }
        val answerPending = PendingIntent.getBroadcast(
            this, 1, answerIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val declineIntent = Intent(this, CallActionReceiver::class.java).apply {
            action = ACTION_DECLINE
            putExtra("chatroom_id", chatroomId)
            putExtra("envelope", envelope.toString())
        }
        val declinePending = PendingIntent.getBroadcast(
            this, 2, declineIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The call channel has sound and vibration turned off, so the audible alert comes only
        // from startRinging and stops with stopRinging.
        val notification = NotificationCompat.Builder(this, INCOMING_CALL_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Incoming call")
            .setContentText("Someone is calling you")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory("call")
            .addAction(NotificationCompat.Action(0, "Answer", answerPending))
            .addAction(NotificationCompat.Action(0, "Decline", declinePending))
            .setOngoing(true)
            .setAutoCancel(true)
            .apply {
                if (useFullScreenIntent) {
                    setFullScreenIntent(fullScreenPending, true)
                } else {
                    setContentIntent(fullScreenPending)
                }
            }
            .build()

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(INCOMING_CALL_NOTIFICATION_ID, notification)
    }

    /**
     * File messages show the file name, or "Shared a file" when there is none; every other type
     * shows its content. Text longer than 100 characters is cut to 100 plus an ellipsis, so 150
     * characters become 101.
     */
    private fun showMessageNotification(message: ChatMessage) {
        val chatroomId = message.chatroomId
        val senderName = message.senderName.ifBlank { "Someone" }
        val messageText = when (message.type) {
            "text" -> message.content
            "file" -> message.fileName ?: "Shared a file"
            else -> message.content
        }
        val truncatedText = if (messageText.length > 100) messageText.take(100) + "\u2026" else messageText

        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("navigate_to_chat", true)
            putExtra("chatroom_id", chatroomId)
        }
        // Using the chatroom id as the request code gives each room its own PendingIntent, so
        // tapping opens that room rather than whichever room was updated last.
        val openPendingIntent = PendingIntent.getActivity(
            this, chatroomId, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHAT_MESSAGE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(senderName)
            .setContentText(truncatedText)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory("msg")
            .setContentIntent(openPendingIntent)
            .setAutoCancel(true)
            .setGroup(CHAT_MESSAGE_GROUP_KEY)
            .build()

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A new message in the same room replaces that room's earlier notification instead of
        // stacking. For example, room 12 always posts as id 3012.
        notificationManager.notify(CHAT_MESSAGE_NOTIFICATION_BASE_ID + chatroomId, notification)

        // The group summary is re-posted after each child so that the children stay bundled under
        // one entry.
        updateMessageSummary(notificationManager)
    }

    private fun startRinging() {
        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        currentRingtone?.stop() // a new offer while ringing replaces the ringtone, not adds one
        currentRingtone = RingtoneManager.getRingtone(this, ringtoneUri)
        currentRingtone?.play()

        // Waveform timings are 0 ms delay, 1000 ms on and 1000 ms off. Repeat index 0 loops the
        // pattern until stopRinging calls cancel.
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 1000, 1000), 0))
    }

    /**
     * Public so other components can silence a call through instance. When nothing is ringing, the
     * null-checked fields are skipped, but the call notification is still cancelled and the
     * overlay is still dismissed.
     */
    fun stopRinging() {
        DebugLogger.d("CallService", "stopRinging")
        currentRingtone?.stop()
        currentRingtone = null
        vibrator?.cancel()
        vibrator = null

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(INCOMING_CALL_NOTIFICATION_ID)

        IncomingCallOverlay.dismiss(this)
    }

    /**
     * Shares the group key with every chat notification, and setGroupSummary makes it the
     * collapsed parent entry for the group.
     */
    private fun updateMessageSummary(notificationManager: NotificationManager) {
        val summaryNotification = NotificationCompat.Builder(this, CHAT_MESSAGE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Study9")
            .setContentText("New messages")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setGroup(CHAT_MESSAGE_GROUP_KEY)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .build()

        notificationManager.notify(CHAT_MESSAGE_SUMMARY_ID, summaryNotification)
    }

    /**
     * Called on every start command. Android keeps an existing channel's user-changed settings
     * when a channel with the same id is created again, so repeating this only updates names and
     * descriptions.
     */
    private fun createNotificationChannels() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val serviceChannel = NotificationChannel(
            SERVICE_CHANNEL_ID,
            "Background Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps Study9 running for calls and messages"
        }
        notificationManager.createNotificationChannel(serviceChannel)

        val callChannel = NotificationChannel(
            INCOMING_CALL_CHANNEL_ID,
            "Incoming Calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Incoming voice calls"
            setSound(null, null)
            enableVibration(false)
        }
        notificationManager.createNotificationChannel(callChannel)

        val messageChannel = NotificationChannel(
            CHAT_MESSAGE_CHANNEL_ID,
            "Chat Messages",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "New messages in chatrooms"
        }
        notificationManager.createNotificationChannel(messageChannel)
    }
}
