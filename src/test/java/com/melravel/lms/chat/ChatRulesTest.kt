/*
 * Robolectric tests that check the chat client's rules one at a time: ChatWebSocketManager's
 * reconnect delays and capped signal buffers, MessageAdapter's date separators and local times,
 * ChatApiClient's CSRF fetch and error messages, WebViewCookieJar and UrlPreviewFetcher. Work done
 * on sockets or background threads is awaited with waitFor or short sleeps. Delayed main-thread
 * work is released by advancing the Robolectric main looper clock, so the socket tests interleave
 * the two.
 */
package com.melravel.lms.chat

import android.webkit.CookieManager
import android.widget.FrameLayout
import android.widget.TextView
import com.melravel.lms.R
import com.melravel.lms.TestSupport
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.TimeZone
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChatRulesTest : TestSupport() {

    /**
     * A getter, so every use asks getInstance again for the current test's application.
     */
    private val api get() = ChatApiClient.getInstance(RuntimeEnvironment.getApplication())

    /**
     * An ICE-kind payload tagged with seq, so which signals survive buffering, and in what order,
     * can be read back.
     */
    private fun signal(seq: Int) = JSONObject().put("kind", "ice").put("seq", seq)

    @Test
    fun reconnectBacksOffFromOneSecondDoublingAndStopsOnDisconnect() {
        // Nothing listens on port 1, so every connection attempt fails and fires the disconnect
        // listeners that this test counts.
        val manager = ChatWebSocketManager(OkHttpClient(), "http://localhost:1")
        var failures = 0
        manager.addOnDisconnectListener { failures++; Unit }
        manager.connect()
        waitFor { failures == 1 }
        // Each pair is the expected wait before the next attempt and the failure count after it:
        // 1000 ms then 2 failures, 2000 ms then 3, so the delay doubles from one second.
        for ((delay, count) in listOf(1000L to 2, 2000L to 3)) {
            Thread.sleep(200) // the retry is posted just after the listeners ran
            // Stops one millisecond short of the retry; the sleep gives any attempt started too
            // early time to fail before the count is checked.
            ShadowLooper.idleMainLooper(delay - 1, TimeUnit.MILLISECONDS)
            Thread.sleep(300)
            assertEquals(count - 1, failures)
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
            waitFor { failures == count }
        }
        manager.disconnect()
        // A minute of looper time with the count still at 3 shows that disconnect dropped the
        // pending retry.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS)
        Thread.sleep(300)
        assertEquals(3, failures)
    }

    @Test
    fun signalsAreBufferedUpToTwentyBothWays() {
        signInAlice()
        val manager = ChatWebSocketManager(api.okHttpClient, serverUrl)
        // Twenty-one signals, seq 0 to 20, are queued before connecting; only 20 reach bob and the
        // first is seq 1, so the oldest is dropped once 20 are held.
        for (seq in 0..20) manager.sendWebRtcSignal(2, signal(seq))
        val atBob = ArrayList<JSONObject>()
        // A second member's socket collects what it receives in atBob, which is read under a lock
        // because the socket thread appends to it.
        val bob = memberSocket("bob", "bob-pass", atBob)
        manager.connect()
        waitFor { synchronized(atBob) { atBob.size } == 20 }
        assertEquals(1, atBob.first().getJSONObject("payload").getInt("seq"))

        for (seq in 0..20) bob.send(JSONObject().put("type", "webrtc_signal").put("chatroom_id", 2).put("payload", signal(seq)).toString())
        waitFor { server.log.count { it == "ws user=2 webrtc_signal" } == 21 }
        Thread.sleep(300)
        val drained = manager.drainPendingSignals(2)
        // Incoming signals follow the same cap: seq 0 is dropped, 1 to 20 come out in arrival
        // order, and draining empties the buffer.
        assertEquals((1..20).toList(), drained.map { it.getJSONObject("payload").getInt("seq") })
        assertTrue(manager.drainPendingSignals(2).isEmpty())
        bob.close(1000, null)

        // a quick reconnect: the old socket's close leaves the new connection alone
        var drops = 0
        manager.addOnDisconnectListener { drops++; Unit }
        manager.disconnect()
        manager.connect()
        waitFor { server.log.count { it == "ws open user=1" } == 2 }
        Thread.sleep(500)
        // Two seconds passes the one-second first retry delay, so a reconnect scheduled by the old
        // socket's close would already have run.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        Thread.sleep(300)
        assertEquals(0, drops)
        assertEquals(2, server.log.count { it == "ws open user=1" })
        manager.disconnect()
    }

    @Test
    fun adapterAddsDateSeparatorsAndSkipsDuplicates() {
        val adapter = MessageAdapter(1)
        fun message(id: Int, day: String) = ChatMessage(id, 1, 2, "Bob", "m$id", createdAt = "2026-12-${day}T10:00:00.000Z")
        // Two messages on day 01 and one on day 02 give two separators plus three messages, five
        // items; the count is polled because the list does not change at once.
        adapter.submitMessages(listOf(message(1, "01"), message(2, "01"), message(3, "02")))
        waitFor { adapter.itemCount == 5 }
        assertTrue(adapter.appendMessageIfNew(message(4, "02")))
        waitFor { adapter.itemCount == 6 }
        // Message 4 again is refused and adds nothing; message 5 then opens a new day, adding a
        // separator and the message, eight items.
        assertFalse(adapter.appendMessageIfNew(message(4, "02")))
        assertTrue(adapter.appendMessageIfNew(message(5, "03")))
        waitFor { adapter.itemCount == 8 }
        // Expected order: separator 01, m1, m2, separator 02, m3, m4, separator 03, m5.
        assertEquals(listOf(true, false, false, true, false, false, true, false), adapter.currentList.map { it is MessageItem.DateSeparator })
        assertTrue(adapter.appendMessageIfNew(message(6, "03")))
        assertTrue(adapter.appendMessageIfNew(message(7, "03"))) // before the list with 6 is shown
        // Both land, giving ten items, so appending 7 did not lose 6 while 6 was still pending.
        waitFor { adapter.itemCount == 10 }
    }

    @Test
    fun roomShowsServerUtcTimesInTheDeviceZone() {
        val zone = TimeZone.getDefault()
        // 20:00 UTC on 16 December is 05:00 on 17 December at UTC+9, so both the separator's date
        // and the message time move to the next day.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"))
        try {
            val adapter = MessageAdapter(1)
            adapter.submitMessages(listOf(ChatMessage(1, 2, 2, "Bob", "hi", createdAt = "2026-12-16T20:00:00.000Z")))
            waitFor { adapter.itemCount == 2 }
            val holder = adapter.createViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), adapter.getItemViewType(1))
            adapter.bindViewHolder(holder, 1)
            assertEquals("17 December 2026", (adapter.currentList[0] as MessageItem.DateSeparator).date)
            assertEquals("05:00", holder.itemView.findViewById<TextView>(R.id.timeText).text.toString())
        } finally {
            // The default zone is JVM-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun apiFetchesAMissingCsrfTokenAndReportsServerErrors() {
        signInAlice()
        assertTrue(io { api.sendMessage(1, "hello") }.isSuccess)
        // The signed-in client has no CSRF token yet, and the log order shows the token fetch came
        // before the message POST.
        assertTrue(server.log.indexOf("GET /api/csrf-token") < server.log.indexOf("POST /api/chatrooms/1/messages"))
        // A failure comes back as a failed result whose message is the error text, here for room 7
        // and for a blank message.
        assertEquals("Not a member", io { api.sendMessage(7, "hello") }.exceptionOrNull()?.message)
        assertEquals("Empty message", io { api.sendMessage(1, " ") }.exceptionOrNull()?.message)
    }

    @Test
    fun cookieJarSharesWebViewCookiesWithWebSocketUrls() {
        val jar = WebViewCookieJar()
        // OkHttp's Request.Builder rewrites ws: to http: (and wss: to https:), so the cookie is
        // stored under the http origin in the WebView's CookieManager.
        jar.saveFromResponse(Request.Builder().url("ws://localhost:18090/ws").build().url, listOf(Cookie.parse("http://localhost:18090/".toHttpUrl(), "sid=abc; Path=/")!!))
        assertTrue(CookieManager.getInstance().getCookie("http://localhost:18090/")!!.contains("sid=abc"))
        assertEquals(listOf("sid"), jar.loadForRequest("http://localhost:18090/api/me".toHttpUrl()).map { it.name })
        CookieManager.getInstance().setCookie("https://learn.example/", "sid=secure")
        // The cookie set directly in the WebView store is returned for a wss: request on that
        // host.
        assertEquals(listOf("secure"), jar.loadForRequest(Request.Builder().url("wss://learn.example/ws").build().url).map { it.value })
    }

    @Test
    fun previewReadsMetaTagsAndRecognisesImageLinks() {
        val site = MockWebServer().apply {
            // The attributes come in either order, the og:title has spaces around it, and the
            // image path is relative.
            enqueue(MockResponse().setBody("""<html><head><title>Plain</title><meta content="/img/cover.png" property="og:image">
                <meta property="og:title" content=" Course notes "><meta property="og:site_name" content="Notes"></head></html>"""))
            enqueue(MockResponse().setBody("<html><head><title>Only a title</title></head></html>"))
        }
        val base = site.url("/").toString().removeSuffix("/")
        val preview = io { UrlPreviewFetcher.fetch("$base/a") }!!
        // og:title wins over the title tag and is trimmed, and the image path is resolved against
        // the page's host.
        assertEquals("Course notes", preview.title)
        assertEquals("$base/img/cover.png", preview.imageUrl)
        // With no meta tags, the title tag's text is used.
        assertEquals("Only a title", io { UrlPreviewFetcher.fetch("$base/b") }!!.title)
        site.shutdown()
        // The extension check ignores case and the query string, but a fragment after the
        // extension means the link is not an image.
        assertTrue(UrlPreviewFetcher.isImageUrl("https://x.org/a/photo.PNG?w=2"))
        assertFalse(UrlPreviewFetcher.isImageUrl("https://x.org/photo.png#top"))
        // Duplicates are removed and first-seen order is kept.
        assertEquals(listOf("https://a.org/x", "http://b.org"), UrlPreviewFetcher.extractUrls("see https://a.org/x and http://b.org then https://a.org/x"))
    }
}
