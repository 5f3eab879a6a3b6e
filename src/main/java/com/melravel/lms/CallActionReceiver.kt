/*
 * Handles the Answer and Decline actions of the call notification. Either action first stops any
 * ringing in CallService. Answer then starts MainActivity with the room id and the offer envelope,
 * and Decline sends a hangup for the room over ChatWebSocketManager.
 */
package com.melravel.lms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.melravel.lms.chat.ChatApiClient
import com.melravel.lms.chat.ChatWebSocketManager
import com.melravel.lms.chat.DebugLogger
import org.json.JSONObject

/**
 * Answer and Decline of the incoming-call notification. Both stop the ringing; Answer opens the
 * room in MainActivity with the offer, Decline sends a hangup to the caller.
 */
class CallActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A missing extra reads as 0, and Decline then sends nothing.
        val chatroomId = intent.getIntExtra("chatroom_id", 0)
        DebugLogger.d("CallActionReceiver", "onReceive action=${intent.action} chatroom=$chatroomId")
        CallService.instance?.stopRinging()
        when (intent.action) {
            CallService.ACTION_ANSWER -> {
                val openIntent = Intent(context, MainActivity::class.java).apply {
                    // NEW_TASK is required to start an activity from a receiver's context, and
                    // CLEAR_TOP brings an existing MainActivity forward by clearing what sits
                    // above it.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("navigate_to_chat", true)
                    putExtra("chatroom_id", chatroomId)
                    // The envelope is passed on under incoming_envelope, the key ChatFragment's
                    // arguments also use, and is left out when absent.
                    intent.getStringExtra("envelope")?.let { putExtra("incoming_envelope", it) }
                }
                context.startActivity(openIntent)
            }
            CallService.ACTION_DECLINE -> if (chatroomId != 0) {
                val apiClient = ChatApiClient.getInstance(context)
                ChatWebSocketManager.getInstance(apiClient.okHttpClient, context.getString(R.string.server_url))
                    .sendWebRtcSignal(chatroomId, JSONObject().put("kind", "hangup"))
            }
        }
    }
}
