/*
 * Runs CallService as Alice against the test server, with Bob's socket sending webrtc_signal
 * envelopes. The tests watch the shadowed notification manager, vibrator, media players and window
 * manager. An offer raises the call notification with Answer and Decline and starts vibration and
 * a ringtone. A caller's hangup ends the ringing, and a decline from the call screen, the overlay
 * or the notification sends Bob a hangup. Other tests cover a service started before sign-in and
 * per-room chat message notifications. Checks mostly wait on conditions because the socket traffic
 * arrives off the test's own flow.
 */
package com.melravel.lms

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import org.json.JSONObject
import android.view.View
import android.view.WindowManager
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.Collections
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CallServiceTest : TestSupport() {

    @Test
    fun offerRingsWithTheCallNotificationAndTheCallScreenDeclines() {
        val app = RuntimeEnvironment.getApplication()
        // Starts the service signed in as Alice. The shadow exposes every notification posted
        // since then.
        val nm = shadowOf(aliceService())
        val atBob = ArrayList<JSONObject>()
        // atBob collects what Bob's socket receives. Reads below lock it, since entries can be
        // added while the test reads.
        val bob = memberSocket("bob", "bob-pass", atBob)
        bob.send(offer(2))
        // Matches on the title and waits, because the notification appears only after the offer
        // has travelled through the server to the service.
        waitFor { nm.allNotifications.any { it.extras.getString("android.title") == "Incoming call" } }
        val call = nm.getNotification(CallService.INCOMING_CALL_NOTIFICATION_ID)
        assertEquals(listOf("Answer", "Decline"), call.actions.map { it.title.toString() })
        val vibrator = shadowOf(app.getSystemService(android.os.Vibrator::class.java))
        assertTrue(vibrator.isVibrating)

        // the full-screen intent's call screen: decline stops the ringing and sends the caller a hangup
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(call.fullScreenIntent).savedIntent).setup().get()
        screen.findViewById<android.widget.Button>(R.id.declineButton).performClick()
        // The decline must reach the caller as a hangup signal, read from Bob's inbox under its
        // lock.
        waitFor { synchronized(atBob) { atBob.any { it.getJSONObject("payload").optString("kind") == "hangup" } } }
        assertTrue(screen.isFinishing)
        assertTrue(nm.allNotifications.none { it.extras.getString("android.title") == "Incoming call" })
        bob.close(1000, null)
    }

    private fun aliceService(): NotificationManager {
        startCallServiceAsAlice()
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
    }

    /**
     * Builds a minimal offer envelope for the given room, serialised to text for the socket's
     * send.
     */
    private fun offer(room: Int) = JSONObject().put("type", "webrtc_signal").put("chatroom_id", room)
        .put("payload", JSONObject().put("kind", "offer").put("sdp", "v=0")).toString()

    @Test
    fun callersHangupBeforeTheAnswerStopsTheRinging() {
        val app = RuntimeEnvironment.getApplication()
        val tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // ShadowMediaPlayer plays only data sources it has MediaInfo for. The default ringtone
        // therefore gets a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), ShadowMediaPlayer.MediaInfo(60000, 0))
        app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        val players = Collections.synchronizedList(ArrayList<MediaPlayer>())
        // Records every MediaPlayer created from here on, so the list size counts how many times
        // ringing started.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        val nm = shadowOf(aliceService())
        val bob = memberSocket("bob", "bob-pass")
        bob.send(offer(2))
        val vibrator = shadowOf(app.getSystemService(android.os.Vibrator::class.java))
        waitFor { vibrator.isVibrating && players.size == 1 }
        // A repeated offer while ringing creates a second player. The check after the hangup
        // requires that no player, old or new, is still playing.
        bob.send(offer(2)) // the caller offers again while it rings
        waitFor { players.size == 2 }
        bob.send(JSONObject(offer(2)).put("payload", JSONObject().put("kind", "hangup")).toString())
        // A hangup from the caller before any answer must stop vibration and remove the call
        // notification.
        waitFor { !vibrator.isVibrating && nm.getNotification(CallService.INCOMING_CALL_NOTIFICATION_ID) == null }
        assertTrue(synchronized(players) { players.none { it.isPlaying } })
        bob.close(1000, null)
    }

    @Test
    fun serviceStartedBeforeSignInReconnectsSignedInAndRings() {
        // Started with nobody signed in, so its first socket attempt on /ws is refused.
        Robolectric.buildService(CallService::class.java).create().startCommand(0, 1)
        waitFor { server.log.contains("GET /ws") }
        signInAlice()
        // Moves the main looper's clock on by one second so the scheduled reconnect runs, now with
        // Alice's session.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the reconnect after the refused socket
        waitFor { server.log.contains("ws open user=1") }
        val bob = memberSocket("bob", "bob-pass")
        bob.send(offer(2))
        waitFor { shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.os.Vibrator::class.java)).isVibrating }
        bob.close(1000, null)
    }

    @Test
    fun overlayAnswersAndTheNotificationDeclineSendsAHangup() {
        // With overlay permission granted the call shows as an overlay window. The notification
        // carries no full-screen intent, as the null check below confirms.
        ShadowSettings.setCanDrawOverlays(true)
        val app = RuntimeEnvironment.getApplication()
        val nm = aliceService()
        val atBob = ArrayList<JSONObject>()
        val bob = memberSocket("bob", "bob-pass", atBob)
        bob.send(offer(2))
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        waitFor { windows.views.any { it.findViewById<View>(R.id.overlayAnswerButton) != null } }
        val call = nm.activeNotifications.single { it.id == CallService.INCOMING_CALL_NOTIFICATION_ID }.notification
        assertNull(call.fullScreenIntent)

        // Answering from the overlay opens MainActivity for room 2 and removes the overlay. The
        // forwarded envelope's payload carries from_user_id 2, although the offer Bob sent had no
        // such field.
        windows.views.last().findViewById<View>(R.id.overlayAnswerButton).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(2, open.getIntExtra("chatroom_id", 0))
        assertEquals(2, JSONObject(open.getStringExtra("incoming_envelope")!!).getJSONObject("payload").getInt("from_user_id"))
        assertTrue(windows.views.none { it.findViewById<View>(R.id.overlayAnswerButton) != null })

        // actions[1] is Decline, in the order the first test checks. Sending its PendingIntent
        // must still give Bob a hangup.
        call.actions[1].actionIntent.send()
        waitFor { synchronized(atBob) { atBob.any { it.getJSONObject("payload").optString("kind") == "hangup" } } }
        bob.close(1000, null)
    }

    @Test
    fun messagesNotifyPerRoomExceptForTheRoomOnScreen() {
        val nm = aliceService()
        val bob = memberClient("bob", "bob-pass")
        // Bob fetches a CSRF token first and sends it back as X-CSRF-Token on each post.
        val token = bob.newCall(Request.Builder().url("$serverUrl/api/csrf-token").build()).execute().use { JSONObject(it.body!!.string()).getString("csrfToken") }
        fun post(room: Int, text: String) = bob.newCall(Request.Builder().url("$serverUrl/api/chatrooms/$room/messages").header("X-CSRF-Token", token)
            .post(JSONObject().put("content", text).toString().toRequestBody()).build()).execute().close()
        // These static fields mark room 1 as on screen. They are reset at the end so later tests
        // do not see it as open.
        MainActivity.isAppInForeground = true
        MainActivity.currentChatroomId = 1
        post(1, "seen in the open room")
        post(2, "hello alice")
        waitFor { shadowOf(nm).allNotifications.any { it.extras.getCharSequence("android.text") == "hello alice" } }
        // Once the room-2 message has shown, a short pause gives any late room-1 notification time
        // to appear before the check that it never did.
        Thread.sleep(200)
        val texts = shadowOf(nm).allNotifications.map { it.extras.getCharSequence("android.text")?.toString() }
        assertTrue(texts.none { it == "seen in the open room" })
        // Chat notifications share CHAT_MESSAGE_GROUP_KEY, and one of them is the group summary.
        assertTrue(shadowOf(nm).allNotifications.any { it.group == CallService.CHAT_MESSAGE_GROUP_KEY && it.flags and android.app.Notification.FLAG_GROUP_SUMMARY != 0 })
        MainActivity.isAppInForeground = false
        MainActivity.currentChatroomId = 0
    }
}
