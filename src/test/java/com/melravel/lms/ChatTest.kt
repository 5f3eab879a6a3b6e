/*
 * Drives the chat screens of MainActivity against the test server as Alice. The chat tab lists her
 * rooms, and the room fragment loads messages and sends text, images and links. An answered call
 * opens its room. Helpers lay out a RecyclerView at a fixed size so its rows can be read, open the
 * chat tab, and open ChatFragment for room 1, waiting for its two items. Loads are awaited with
 * waitFor, and queued main-thread work is run with ShadowIdle. The last test checks the room's
 * buttons and their word labels on a 360dp phone screen with native graphics.
 */
package com.melravel.lms

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject
import org.robolectric.shadows.ShadowToast
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import com.melravel.lms.chat.ChatApiClient
import com.melravel.lms.chat.ChatFragment
import com.melravel.lms.chat.ChatListFragment
import com.melravel.lms.chat.RichEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChatTest : TestSupport() {

    /**
     * Measuring and laying out at a fixed 360 by 2000 size makes the recycler bind its rows
     * without a window pass. Rows lacking the given TextView are dropped, so date separators do
     * not appear in the content texts.
     */
    private fun RecyclerView.texts(id: Int): List<String> {
        measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 360, 2000)
        return (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    private fun openChatTab(): MainActivity {
        signInAlice()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // Selecting the nav item swaps in the chat list, and idling runs that pending fragment
        // change.
        activity.binding.bottomNav.selectedItemId = R.id.nav_chat
        ShadowIdle()
        return activity
    }

    @Test
    fun chatListShowsTheUsersRoomsAndATapOpensTheRoom() {
        signInAlice()
        // sent as the room sends it: the input's HTML
        val html = RichEditText(RuntimeEnvironment.getApplication()).apply { setText("See you at 5 — café?") }.getHtmlContent()
        // Sent before the list loads, so room 1 already has a last message to preview.
        io { ChatApiClient.getInstance(RuntimeEnvironment.getApplication()).sendMessage(1, html) }
        val activity = openChatTab()
        val list = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as ChatListFragment
        val recycler = list.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { (recycler.adapter?.itemCount ?: 0) == 2 }
        // Alice has two rooms. Room 1 previews the message just sent, room 2 has none, and each
        // avatar shows the first letter of its room's name.
        assertEquals(listOf("Announcements", "Bob Student"), recycler.texts(R.id.nameText))
        assertEquals(listOf("See you at 5 — café?", "No messages yet"), recycler.texts(R.id.previewText))
        assertEquals(listOf("A", "B"), recycler.texts(R.id.avatarText))

        // Opening a room adds one back stack entry, so back returns to the list.
        recycler.getChildAt(0).performClick()
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is ChatFragment }
        assertEquals(1, activity.supportFragmentManager.backStackEntryCount)
    }

    private fun openRoom(activity: MainActivity): ChatFragment {
        // commitNow puts the fragment in place at once. Two items means a date separator and the
        // single welcome message.
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, ChatFragment.newInstance(1, "Lobby", null)).commitNow()
        val room = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as ChatFragment
        waitFor { (room.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount ?: 0) == 2 }
        return room
    }

    @Test
    fun failedChatListLoadIsToldAndPullToRefreshLoadsAgain() {
        // Not signed in yet, so the first load fails with a toast. After sign-in, a pull to
        // refresh must load both rooms.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.binding.bottomNav.selectedItemId = R.id.nav_chat
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Failed to load chats") == true }
        signInAlice()
        val list = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as ChatListFragment
        pullToRefresh(list.requireView().findViewById(R.id.swipeRefresh))
        waitFor { list.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 2 }
    }

    @Test
    fun answeredCallOpensItsRoomFromMainActivityAndAnswersTheOffer() {
        signInAlice()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val offer = JSONObject().put("kind", "offer").put("sdp", "v=0\r\na=ice-ufrag:bob00001\r\n").put("from_user_id", 2)
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("navigate_to_chat", true)
            .putExtra("chatroom_id", 2).putExtra("incoming_envelope", JSONObject().put("chatroom_id", 2).put("payload", offer).toString())
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor { (activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as? ChatFragment)?.chatroomId == 2 }
        val room = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as ChatFragment
        // The connecting status shows the offer was taken up. The hangup ends the call before the
        // test finishes.
        waitFor { room.requireView().findViewById<TextView>(R.id.voiceCallStatus).text == activity.getString(R.string.voice_call_connecting) }
        room.requireView().findViewById<View>(R.id.voiceCallHangupButton).performClick()
    }

    @Test
    fun chatRoomLoadsMessagesAndSendsText() {
        val activity = openChatTab()
        val room = openRoom(activity)
        val recycler = room.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("Welcome to the course!"), recycler.texts(R.id.contentText))

        // empty, then blank: nothing is sent
        val input = room.requireView().findViewById<RichEditText>(R.id.messageInput)
        // Neither an empty input nor a whitespace-only input sends anything, so the count stays at
        // two.
        for (typed in listOf("", "  \n ")) {
            input.setText(typed)
            room.requireView().findViewById<View>(R.id.sendButton).performClick()
        }
        ShadowIdle()
        assertEquals(2, recycler.adapter!!.itemCount)

        // Puts HTML "<b>Bold</b>" on the clipboard for the paste below.
        activity.getSystemService(android.content.ClipboardManager::class.java)
            .setPrimaryClip(android.content.ClipData.newHtmlText("", "Bold", "<b>Bold</b>"))
        input.setText("Hi world")
        input.setSelection(8, 3) // "world", dragged backwards
        // The paste replaces the selected "world": "Hi " plus "Bold" leaves the cursor at 7, and
        // the bold markup survives in getHtmlContent.
        input.onTextContextMenuItem(android.R.id.paste)
        assertEquals("Hi Bold" to 7, input.text.toString() to input.selectionStart)
        assertTrue(input.getHtmlContent(), input.getHtmlContent().contains("<b>Bold</b>"))
        input.setText("Hello class")
        room.requireView().findViewById<View>(R.id.sendButton).performClick()
        // a date separator for today, then the message, shown once though the server also pushes it
        waitFor { recycler.adapter!!.itemCount == 4 }
        // The pause lets the server's own push of the message arrive. The count must still be four
        // afterwards, so that push did not add the message twice.
        Thread.sleep(300)
        ShadowIdle()
        assertEquals(4, recycler.adapter!!.itemCount)
        assertEquals(listOf("Welcome to the course!", "Hello class"), recycler.texts(R.id.contentText).map { it.trim() })
        assertTrue(server.log.contains("POST /api/chatrooms/1/messages"))
        // The same static field that the call service tests set to mark which room is on screen.
        assertEquals(1, MainActivity.currentChatroomId)
    }

    /**
     * Runs queued main-thread work such as fragment transactions and adapter updates.
     */
    private fun ShadowIdle() = org.robolectric.shadows.ShadowLooper.idleMainLooper()

    @Test
    fun attachUploadsThePickedImageAndSendsItAsAnImageMessage() {
        val activity = openChatTab()
        val room = openRoom(activity)
        // Three known bytes, so the server's record of the upload can be compared byte for byte.
        val photo = Uri.fromFile(File.createTempFile("photo", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        room.requireView().findViewById<View>(R.id.attachButton).performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        // Returns the file as if picked in the chooser. The room uploads it, and the server must
        // have received exactly 1, 2, 3.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(photo))
        val recycler = room.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { recycler.adapter!!.itemCount == 4 }
        assertEquals(listOf(1, 2, 3), server.uploads.single().second.map { it.toInt() })
        // Called only for its layout, so that child 3 exists.
        recycler.texts(R.id.timeText)
        // Child 3 is the fourth row, after the separator, the welcome message and today's
        // separator: the new image message.
        assertEquals(View.VISIBLE, recycler.getChildAt(3).findViewById<View>(R.id.imageContent).visibility)
    }

    @Test
    fun linkMessagesShowThePagePreviewAndOpenOnTap() {
        val activity = openChatTab()
        val room = openRoom(activity)
        // The link points at the test server, whose page title fills the preview.
        room.requireView().findViewById<RichEditText>(R.id.messageInput).setText("Read $serverUrl/dashboard")
        room.requireView().findViewById<View>(R.id.sendButton).performClick()
        val recycler = room.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { recycler.adapter!!.itemCount == 4 }
        recycler.texts(R.id.contentText)
        // The preview title arrives after the row is bound, so it is awaited.
        waitFor { recycler.getChildAt(3).findViewById<TextView>(R.id.linkPreviewTitle).text == "Study9 /dashboard" }
        recycler.getChildAt(3).findViewById<View>(R.id.linkPreviewCard).performClick()
        // Tapping the card starts an activity for the linked URL.
        assertEquals("$serverUrl/dashboard", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun roomButtonsShowTheirWordsWholeOnAPhoneAndATapOnTheWordReachesTheButton() {
        val activity = openChatTab()
        val view = openRoom(activity).requireView()
        // Pairs each button with the word its label must show, given either as literal text or as
        // a string resource.
        val words = listOf(R.id.attachButton to "Attach", R.id.sendButton to "Send", R.id.voiceCallAnswerButton to R.string.voice_call_answer,
            R.id.voiceCallDeclineButton to R.string.voice_call_decline, R.id.voiceCallMuteButton to R.string.voice_call_mute,
            R.id.voiceCallSpeakerButton to R.string.voice_call_speaker, R.id.voiceCallHangupButton to R.string.voice_call_end)
        // The call bar and its buttons are shown here so that they take part in layout and can be
        // measured.
        view.findViewById<View>(R.id.voiceCallBar).visibility = View.VISIBLE
        for ((id, _) in words) view.findViewById<View>(id).visibility = View.VISIBLE
        ShadowIdle()
        val xy = IntArray(2)
        for ((id, word) in words) {
            val button = view.findViewById<View>(id)
            // The label is the second child of the button's parent and has the same bounds, so the
            // word sits over the button.
            val label = (button.parent as ViewGroup).getChildAt(1) as TextView
            assertEquals(if (word is Int) activity.getString(word) else word, label.text)
            assertEquals(listOf(button.left, button.top, button.right, button.bottom), listOf(label.left, label.top, label.right, label.bottom))
            // One line that fits its width means the word is neither wrapped nor cut off.
            assertTrue(label.lineCount == 1 && label.layout.getLineWidth(0) <= label.width)
            // Text colour against the button's solid background must reach a contrast ratio of at
            // least 4.5.
            assertTrue(ColorUtils.calculateContrast(label.currentTextColor, (button.background as ColorDrawable).color) >= 4.5)
            button.getLocationInWindow(xy)
            // The right edge must stay within the 360-pixel width set by the qualifiers.
            assertTrue(xy[0] + button.width <= 360)
            var tapped = false
            button.setOnClickListener { tapped = true }
            // A down and an up at the label's baseline, mid-button, go through the decor view.
            // They must reach the button's listener and not stop at the label on top of it.
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[0] + button.width / 2f, xy[1] + label.baseline.toFloat(), 0))
            ShadowIdle()
            assertTrue(tapped)
        }
        // The status text still gets room next to the buttons.
        assertTrue(view.findViewById<View>(R.id.voiceCallStatus).width > 0)
        // a hidden button hides its word
        view.findViewById<View>(R.id.voiceCallAnswerButton).visibility = View.GONE
        ShadowIdle()
        // A GONE button leaves its label with zero width.
        assertEquals(0, (view.findViewById<View>(R.id.voiceCallAnswerButton).parent as ViewGroup).getChildAt(1).width)
    }
}
