/*
 * Runs voice calls end to end against the stub server. Alice's side is the real app: MainActivity
 * with a ChatFragment for room 2, and in some tests CallService. Bob's side is put together by
 * hand from a ChatWebSocketManager and VoiceCallSession objects that his socket's WebRTC signals
 * feed. Bob's sessions append their UI states to bobStates and count their endings in bobEnded;
 * the tests poll these with waitFor because signalling and WebRTC run on background threads. The
 * order is fixed: alice signs in and opens the room, bob joins, then one side starts a call, and
 * tests that bring bob in close his socket at the end.
 */
package com.melravel.lms

import android.Manifest
import android.app.NotificationManager
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.melravel.lms.chat.ChatFragment
import com.melravel.lms.chat.ChatWebSocketManager
import com.melravel.lms.chat.VoiceCallSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Alice in the app's chat room calls, or is called by, bob's app session on the same stand-in server. */
@RunWith(RobolectricTestRunner::class)
class VoiceCallTest : TestSupport() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Written from the socket's listener thread and read by the test thread, so every access
     * synchronizes on the list.
     */
    private val bobStates = ArrayList<VoiceCallSession.VoiceUiState>()
    /**
     * Goes up by one each time one of bob's sessions ends, so the third finished call makes it 3.
     */
    private var bobEnded = 0

    /**
     * Null between calls. A signal that arrives while it is null creates a new session, which is
     * how an offer from alice reaches bob.
     */
    private var bobSession: VoiceCallSession? = null
    private lateinit var bobIce: List<org.webrtc.PeerConnection.IceServer>
    private lateinit var bobSocket: ChatWebSocketManager

    /** Bob's side as his app builds it: his socket manager, and a VoiceCallSession of room 2 fed by its signals. */
    private fun bobJoins() {
        val client = memberClient("bob", "bob-pass")
        bobSocket = ChatWebSocketManager(client, serverUrl)
        // Bob's ICE servers come from the server's config endpoint, fetched with his own session
        // cookie.
        bobIce = VoiceCallSession.parseIceServers(client.newCall(okhttp3.Request.Builder().url("$serverUrl/api/webrtc/ice-config").build())
            .execute().use { JSONObject(it.body!!.string()) })
        // Every signal goes to the current session, and a new one is made first when none exists.
        bobSocket.addOnWebRtcSignalListener { (bobSession ?: newBobSession()).handleSignalingEnvelope(it); Unit }
        bobSocket.connect()
        // Returns only once the server has recorded user 2's socket, so signals sent afterwards
        // can reach it.
        waitFor { server.log.contains("ws open user=2") }
    }

    private fun newBobSession() =
        VoiceCallSession(app, 2, 2, bobIce, sendSignaling = { bobSocket.sendWebRtcSignal(2, it) }, onUi = { synchronized(bobStates) { bobStates.add(it) } })
            .apply { bobSession = this; onSessionEnded = { bobEnded++; bobSession = null } }

    private fun aliceInRoom(): Pair<MainActivity, ChatFragment> {
        signInAlice()
        // The microphone is granted up front so starting or answering a call needs no permission
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, ChatFragment.newInstance(2, "alice-bob", null)).commitNow()
        val room = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as ChatFragment
        // Waits until the server has the room join from user 1, so no call starts before alice is
        // in the room.
        waitFor { server.log.contains("ws user=1 join_chatroom") }
        return activity to room
    }

    private fun ChatFragment.status() = requireView().findViewById<TextView>(R.id.voiceCallStatus).text.toString()

    /** Alice calls bob from the room's toolbar; returns once her side shows Connected. */
    private fun aliceCallsBob(): Pair<MainActivity, ChatFragment> {
        val (activity, room) = aliceInRoom()
        bobJoins()
        // Runs the toolbar's call action as a tap on it would.
        room.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_voice_call, 0)
        waitFor { room.status() == activity.getString(R.string.voice_call_connected) }
        return activity to room
    }

    @Test
    fun callFromTheRoomConnectsBothSessionsAndHangsUpWithTheRecordingUploaded() {
        val (activity, room) = aliceCallsBob()
        // Alice's side is already connected; this waits for bob's session to report the same
        // status.
        waitFor { synchronized(bobStates) { bobStates.any { it.status == activity.getString(R.string.voice_call_connected) } } }

        // readable toolbar text; mute and speaker show their state by colour
        assertEquals(activity.getColor(R.color.white), room.requireView().findViewById<TextView>(R.id.action_voice_call).currentTextColor)
        val mute = room.requireView().findViewById<View>(R.id.voiceCallMuteButton)
        val speaker = room.requireView().findViewById<View>(R.id.voiceCallSpeakerButton)
        // At the start, mute shows the neutral colour and speaker the primary one, so the speaker
        // starts on and the microphone unmuted.
        assertEquals(listOf(R.color.on_surface_variant, R.color.primary).map { activity.getColor(it) }, listOf(mute, speaker).map { (it.background as ColorDrawable).color })
        mute.performClick()
        speaker.performClick()
        // The content description switching to the unmute label marks the mute click as applied;
        // only then are the colours compared.
        waitFor { mute.contentDescription == activity.getString(R.string.voice_call_unmute) }
        // After one click each, mute shows the decline colour and speaker the neutral one.
        assertEquals(listOf(R.color.decline, R.color.on_surface_variant).map { activity.getColor(it) }, listOf(mute, speaker).map { (it.background as ColorDrawable).color })
        room.requireView().findViewById<View>(R.id.voiceCallHangupButton).performClick()
        waitFor { room.requireView().findViewById<View>(R.id.voiceCallBar).visibility == View.GONE }
        waitFor { bobEnded == 1 }
        // Hanging up must also upload a recording to a path under /uploads/recordings/.
        waitFor { server.uploads.any { it.first.startsWith("/uploads/recordings/") } }
        bobSocket.disconnect()
    }

    // the call notification is posted last when a call rings
    private val callNotification get() = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(CallService.INCOMING_CALL_NOTIFICATION_ID)
    /**
     * Either a vibration or the incoming-call notification counts as ringing.
     */
    private val ringing get() = shadowOf(app.getSystemService(android.os.Vibrator::class.java)).isVibrating || callNotification != null

    @Test
    fun incomingOfferCanBeAnsweredOrDeclinedInTheRoomAndTheRingingStops() {
        // CallService holds alice's socket, so the incoming call can post its notification as well
        // as show in the room.
        startCallServiceAsAlice()
        val (activity, room) = aliceInRoom()
        bobJoins()
        val answer = room.requireView().findViewById<View>(R.id.voiceCallAnswerButton)
        newBobSession().startOutgoingCall()
        // An offer must show both the room's answer button and the notification before the test
        // answers.
        waitFor { answer.visibility == View.VISIBLE && callNotification != null }
        answer.performClick()
        waitFor { room.status() == activity.getString(R.string.voice_call_connected) }
        // Answering from the room must stop the vibration and remove the notification.
        assertFalse(ringing)
        bobSession!!.endCall(true)
        waitFor { room.requireView().findViewById<View>(R.id.voiceCallBar).visibility == View.GONE }
        waitFor { bobEnded == 1 }

        newBobSession().startOutgoingCall()
        waitFor { answer.visibility == View.VISIBLE && callNotification != null }
        room.requireView().findViewById<View>(R.id.voiceCallDeclineButton).performClick()
        // Declining in the room is expected to end bob's calling session, so the count reaches 2.
        waitFor { bobEnded == 2 }
        assertFalse(ringing)
        assertEquals(View.GONE, room.requireView().findViewById<View>(R.id.voiceCallBar).visibility)

        // reopened, the room shows none of the handled calls again
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, ChatFragment.newInstance(2, "alice-bob", null)).commitNow()
        val reopened = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as ChatFragment
        assertEquals(View.GONE, reopened.requireView().findViewById<View>(R.id.voiceCallBar).visibility)
        bobSocket.disconnect()
    }

    @Test
    fun callsDeclinedOrHungUpBeforeTheAnswerAreNotAnsweredLaterAndTheNextCallConnects() {
        startCallServiceAsAlice()
        // No room is opened in this test, so the microphone is granted here directly.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        bobJoins()
        for (ended in 0..2) { // declined from the notification, hung up by bob before the answer, answered from the notification
            newBobSession().startOutgoingCall()
            waitFor { callNotification != null }
            Thread.sleep(200) // its ICE too
            when (ended) {
                // Per the cases above, actions[1] is the notification's decline and actions[0] its
                // answer.
                0 -> callNotification.actions[1].actionIntent.send()
                1 -> bobSession!!.endCall(true)
                else -> callNotification.actions[0].actionIntent.send()
            }
            // Only the first two rounds wait for bob's count and for the notification to clear, so
            // each new call rings afresh; the third round is answered and goes on below.
            if (ended < 2) waitFor { bobEnded == ended + 1 && callNotification == null }
        }
        var answered: android.content.Intent? = null
        // nextStartedActivity takes one intent off the queue per call, so this drains earlier
        // launches until it reaches the one carrying incoming_envelope from the answer action.
        waitFor { shadowOf(app).nextStartedActivity?.also { answered = it }?.hasExtra("incoming_envelope") == true }
        // Builds MainActivity from that intent, as the system would after the answer action.
        val activity = Robolectric.buildActivity(MainActivity::class.java, answered).setup().get()
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is ChatFragment }
        val room = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as ChatFragment
        // Bob's count is still 2 here, so the call that connects is the third one.
        waitFor { room.status() == activity.getString(R.string.voice_call_connected) }
        bobSession!!.endCall(true)
        waitFor { bobEnded == 3 }
        bobSocket.disconnect()
    }

    @Test
    fun leavingTheRoomDuringACallEndsItAndUploadsTheRecording() {
        val (activity, _) = aliceCallsBob()
        Thread.sleep(300) // the recording starts on WebRTC's thread just after the connected status is posted
        // Switching the tab away from the room is expected to end the call, which bob sees, and to
        // upload the recording.
        activity.binding.bottomNav.selectedItemId = R.id.nav_home
        waitFor { bobEnded == 1 }
        waitFor { server.uploads.any { it.first.startsWith("/uploads/recordings/") } }
        bobSocket.disconnect()
    }

    @Test
    fun twoQuickTapsOnTheCallButtonStartOneCall() {
        val (_, room) = aliceInRoom()
        val atBob = ArrayList<JSONObject>()
        // Bob is a bare socket that only collects frames, with no VoiceCallSession, so offers are
        // counted without being answered.
        val bob = memberSocket("bob", "bob-pass", atBob)
        val toolbar = room.requireView().findViewById<Toolbar>(R.id.toolbar)
        // Two taps back to back, with no looper idle between them.
        repeat(2) { toolbar.menu.performIdentifierAction(R.id.action_voice_call, 0) }
        // Counts only frames whose payload kind is offer, ignoring ICE and other signals.
        fun offers() = synchronized(atBob) { atBob.count { it.getJSONObject("payload").optString("kind") == "offer" } }
        waitFor { offers() == 1 }
        repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(50) } // time for a second offer
        assertEquals(1, offers())
        room.requireView().findViewById<View>(R.id.voiceCallHangupButton).performClick()
        // 1000 is the WebSocket normal-closure code.
        bob.close(1000, null)
    }

    @Test
    fun refusedMicrophoneStartsNoCall() {
        val (activity, room) = aliceInRoom()
        // aliceInRoom granted the microphone, so it is denied again here to force the permission
        // prompt.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        room.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_voice_call, 0)
        val asked = shadowOf(activity).lastRequestedPermission
        // Feeds back -1, the denied result, for the request Robolectric recorded.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        assertEquals(activity.getString(R.string.voice_call_mic_required), ShadowToast.getTextOfLatestToast())
        // No ICE config request means no call setup ever began.
        assertTrue(server.log.none { it == "GET /api/webrtc/ice-config" })
    }

    @Test
    fun offerThatCameBeforeTheRoomOpenedShowsWhenItOpens() {
        // Only the service is running; no room is open when the offer arrives.
        startCallServiceAsAlice()
        bobJoins()
        newBobSession().startOutgoingCall()
        waitFor { server.log.count { it == "ws user=2 webrtc_signal" } >= 2 } // the offer and its ICE
        // Gives the service time to take in the signals before the room opens.
        Thread.sleep(200)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, ChatFragment.newInstance(2, "alice-bob", null)).commitNow()
        val room = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as ChatFragment
        // Checked with no waitFor: the offer that arrived earlier must show as soon as the room is
        // created.
        assertEquals(View.VISIBLE, room.requireView().findViewById<View>(R.id.voiceCallAnswerButton).visibility)
        bobSession!!.endCall(true)
        waitFor { room.requireView().findViewById<View>(R.id.voiceCallBar).visibility == View.GONE }
        bobSocket.disconnect()
    }
}
