package com.melravel.lms

import android.app.NotificationManager
import android.content.Context
import com.melravel.lms.chat.ChatApiClient
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallServiceTest : TestSupport() {

    @Test
    fun offerFromTheOtherMemberRingsAndPostsTheCallNotification() {
        val app = RuntimeEnvironment.getApplication()
        runBlocking { ChatApiClient.getInstance(app).login("alice", "alice-pass") }
        Robolectric.buildService(CallService::class.java).create().startCommand(0, 1)
        waitFor { server.log.contains("ws open user=1") }
        val bob = memberSocket("bob", "bob-pass")
        bob.send(JSONObject().put("type", "webrtc_signal").put("chatroom_id", 2)
            .put("payload", JSONObject().put("kind", "offer").put("sdp", "v=0")).toString())

        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        waitFor { nm.allNotifications.any { it.extras.getString("android.title") == "Incoming call" } }
        val call = nm.getNotification(CallService.INCOMING_CALL_NOTIFICATION_ID)
        assertEquals(listOf("Answer", "Decline"), call.actions.map { it.title.toString() })
        assertTrue(call.fullScreenIntent != null)
        val vibrator = shadowOf(app.getSystemService(android.os.Vibrator::class.java))
        assertTrue(vibrator.isVibrating)

        bob.send(JSONObject().put("type", "webrtc_signal").put("chatroom_id", 2)
            .put("payload", JSONObject().put("kind", "hangup")).toString())
        CallService.instance!!.stopRinging()
        assertTrue(nm.allNotifications.none { it.extras.getString("android.title") == "Incoming call" })
        bob.close(1000, null)
    }
}
