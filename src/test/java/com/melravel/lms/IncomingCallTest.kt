/*
 * Opens IncomingCallActivity directly with an offer envelope for room 2 and presses its buttons.
 * Answer starts MainActivity with navigate_to_chat, the room and the unchanged envelope, then
 * finishes. Decline only finishes here.
 */
package com.melravel.lms

import android.content.Intent
import android.widget.Button
import android.widget.TextView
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
class IncomingCallTest : TestSupport() {
    /**
     * Compared as a string after the answer, so the screen must pass the envelope on exactly as it
     * received it.
     */
    private val envelope = JSONObject().put("type", "webrtc_signal").put("chatroom_id", 2)
        .put("payload", JSONObject().put("kind", "offer").put("sdp", "v=0").put("from_user_id", 2))

    private fun screen() = Robolectric.buildActivity(IncomingCallActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), IncomingCallActivity::class.java)
            .putExtra("envelope", envelope.toString()).putExtra("chatroom_id", 2)).setup().get()

    @Test
    fun answerOpensTheRoomInMainActivityWithTheOffer() {
        val activity = screen()
        assertEquals("Incoming call", activity.findViewById<TextView>(R.id.callerText).text)
        activity.findViewById<Button>(R.id.answerButton).performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra("navigate_to_chat", false))
        assertEquals(2, open.getIntExtra("chatroom_id", 0))
        assertEquals(envelope.toString(), open.getStringExtra("incoming_envelope"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun declineClosesTheCallScreen() {
        val activity = screen()
        // Only finishing is checked here; the hangup a decline sends is checked in the call
        // service tests.
        activity.findViewById<Button>(R.id.declineButton).performClick()
        assertTrue(activity.isFinishing)
    }
}
