/*
 * Runs two VoiceCallSession objects of room 5 in one process and carries signalling between them
 * by hand. Each Side records what its session sends and the UI states it reports. The tests wrap
 * chosen messages as webrtc_signal envelopes and feed them to the other session. connectedPair
 * builds the connected call that the other tests start from, checking on the way which envelopes
 * the callee must ignore.
 */
package com.melravel.lms.chat

import com.melravel.lms.R
import com.melravel.lms.TestSupport
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Two sessions of room 5 joined by hand: what one sends the test hands, or not, to the other. */
@RunWith(RobolectricTestRunner::class)
class VoiceCallRulesTest : TestSupport() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * One STUN server, shared by every session.
     */
    private val ice = VoiceCallSession.parseIceServers(JSONObject("""{"iceServers":[{"urls":"stun:localhost:3478"}]}"""))

    /**
     * The session's callbacks fill these lists, possibly from other threads, so every read locks
     * the list.
     */
    private class Side(val sent: MutableList<JSONObject> = ArrayList(), val states: MutableList<VoiceCallSession.VoiceUiState> = ArrayList()) {
        lateinit var session: VoiceCallSession
        // Counts calls to onSessionEnded.
        var ended = 0
        fun kinds() = synchronized(sent) { sent.map { it.getString("kind") } }
    }

    private val sides = ArrayList<Side>()

    @After
    fun endCalls() {
        sides.forEach { it.session.endCall(false) }
        ShadowLooper.idleMainLooper()
    }

    private fun side(userId: Int) = Side().apply {
        sides.add(this)
        session = VoiceCallSession(app, 5, userId, ice, sendSignaling = { synchronized(sent) { sent.add(it) } },
            onUi = { synchronized(states) { states.add(it) } })
        session.onSessionEnded = { ended++ }
    }

    /**
     * The payload is copied through its JSON text, so adding from_user_id leaves the recorded
     * message in sent unchanged.
     */
    private fun envelope(room: Int, from: Int, payload: JSONObject) =
        JSONObject().put("type", "webrtc_signal").put("chatroom_id", room).put("payload", JSONObject(payload.toString()).put("from_user_id", from))

    /**
     * True once any reported state shows the connected status string.
     */
    private fun Side.connected() = synchronized(states) { states.any { it.status == app.getString(R.string.voice_call_connected) } }

    /** Caller 1 offers; its ICE reaches the callee before the offer, and the callee's own ICE is dropped. */
    private fun connectedPair(): Pair<Side, Side> {
        val caller = side(1)
        val callee = side(2)
        caller.session.startOutgoingCall()
        waitFor { "offer" in caller.kinds() && "ice" in caller.kinds() }
        val offer = caller.sent.first { it.getString("kind") == "offer" }
        // The callee has no remote description when these arrive, so it must keep them until the
        // offer is applied.
        caller.sent.filter { it.getString("kind") == "ice" }.forEach { callee.session.handleSignalingEnvelope(envelope(5, 1, it)) }

        // A wrong room, then the callee's own user ID as sender: neither may produce a UI state or
        // an outgoing message.
        callee.session.handleSignalingEnvelope(envelope(6, 1, offer))
        callee.session.handleSignalingEnvelope(envelope(5, 2, offer))
        ShadowLooper.idleMainLooper()
        assertTrue(callee.states.isEmpty() && callee.sent.isEmpty())

        callee.session.handleSignalingEnvelope(envelope(5, 1, offer))
        waitFor { "answer" in callee.kinds() }
        caller.session.handleSignalingEnvelope(envelope(5, 2, callee.sent.first { it.getString("kind") == "answer" }))
        // The callee's candidates are never forwarded, so both sides connecting depends on the
        // callee having used the caller's early ICE.
        waitFor { caller.connected() && callee.connected() }
        return caller to callee
    }

    @Test
    fun calleeIgnoresEchoesAndOtherRoomsAndUsesIceThatCameBeforeTheOffer() {
        // The checks live inside connectedPair.
        connectedPair()
    }

    @Test
    fun endCallSendsOneHangupThatEndsThePeerWithoutReply() {
        val (caller, callee) = connectedPair()
        caller.session.endCall(true)
        // The second endCall sends nothing more: exactly one hangup is recorded.
        caller.session.endCall(true)
        ShadowLooper.idleMainLooper()
        assertEquals(1, caller.kinds().count { it == "hangup" })
        val hangup = envelope(5, 1, caller.sent.last())
        callee.session.handleSignalingEnvelope(hangup)
        // The hangup is delivered twice; the callee ends, hides its UI and sends no hangup of its
        // own.
        callee.session.handleSignalingEnvelope(hangup)
        waitFor { callee.ended > 0 }
        ShadowLooper.idleMainLooper()
        assertEquals(false, callee.states.last().visible)
        assertTrue("hangup" !in callee.kinds())
    }

    @Test
    fun iceServersAreReadFromStringsArraysAndCredentials() {
        // Three entries give four servers, one per URL, each carrying its entry's credentials; the
        // last entry has a username but no credential and comes out with both empty.
        val servers = VoiceCallSession.parseIceServers(JSONObject("""{"iceServers":[{"urls":"stun:a:3478"},
            {"urls":["turn:b:3478","turns:b:5349"],"username":"u","credential":"p"},{"urls":["turn:c"],"username":"u"}]}"""))
        assertEquals(listOf("stun:a:3478", "turn:b:3478", "turns:b:5349", "turn:c"), servers.flatMap { it.urls })
        assertEquals(listOf("", "u", "u", ""), servers.map { it.username })
        assertEquals(listOf("", "p", "p", ""), servers.map { it.password })
        val fallback = listOf("stun:stun.l.google.com:19302")
        // A missing iceServers key, or an entry whose urls is a number, falls back to a single
        // public STUN server.
        assertEquals(fallback, VoiceCallSession.parseIceServers(JSONObject()).flatMap { it.urls })
        assertEquals(fallback, VoiceCallSession.parseIceServers(JSONObject("""{"iceServers":[{"urls":5}]}""")).flatMap { it.urls })
    }
}
