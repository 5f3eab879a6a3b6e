/*
 * Tests ntfy polling against a local push server. With a device_id stored, MainActivity polls at
 * start and on resume and sets up periodic work named ntfy_poll. Each new message becomes one
 * notification on study9_notifications. The last message's id and time are saved in study9_prefs,
 * and the id is sent as since on the next poll, so repeats are skipped. A notification's tap opens
 * its url in the WebView. Servers started by a test are shut down after it through stops.
 */
package com.melravel.lms

import android.app.NotificationManager
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PushServer
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class NtfyTest : TestSupport() {
    /**
     * Shutdown actions that each test registers, run after the test.
     */
    private val stops = ArrayList<() -> Unit>()
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("study9_prefs", 0)

    @After
    fun stopPush() = stops.forEach { it() }

    /**
     * Counts only this channel, so other notifications from the app are ignored.
     */
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.channelId == "study9_notifications" }

    private fun text(n: android.app.Notification) = n.extras.getCharSequence("android.text").toString()

    @Test
    fun publishedMessageGivesOneNotificationThatOpensItsUrl() {
        val push = PushServer().apply { start() }
        stops.add { push.shutdown() }
        prefs.edit().putString("device_id", "dev1").commit()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { push.polls.size == 3 } // at start, on resume and the periodic work's first run
        val event = push.publish("study9-dev1", "Quiz 2 is open", "Course", "$serverUrl/quiz/2")

        // single asserts there is exactly one unique work named ntfy_poll. setPeriodDelayMet then
        // runs its next period on demand.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ntfy_poll").get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        driver.setPeriodDelayMet(work.id)
        waitFor { posted().size == 1 }
        val notification = posted().single()
        assertEquals("Course", notification.extras.getString("android.title"))
        assertEquals("Quiz 2 is open", text(notification))
        waitFor { prefs.getString("ntfy_last_id", null) == event.getString("id") } // stored after the notifications

        // The next run polls since the stored id. After the pause the message already shown has
        // given no second notification.
        driver.setPeriodDelayMet(work.id)
        waitFor { push.polls.size == 5 }
        assertTrue(push.polls.last().contains("since=${event.getString("id")}"))
        Thread.sleep(200)
        assertEquals(1, posted().size)

        // savedIntent is the Intent inside the PendingIntent, replayed here to start MainActivity.
        val tap = shadowOf(notification.contentIntent).savedIntent
        val opened = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals("$serverUrl/quiz/2", shadowOf(opened.webView).lastLoadedUrl)
    }

    @Test
    fun messagesWaitingAtAColdStartNotifyOnceEach() {
        val push = PushServer().apply { start() }
        stops.add { push.shutdown() }
        prefs.edit().putString("device_id", "dev1").commit()
        // Published before the app starts, so the first polls find both. Each still shows only
        // once across the three polls.
        push.publish("study9-dev1", "Room change", null, "$serverUrl/lectures/5")
        push.publish("study9-dev1", "Tutor hours", null, "$serverUrl/tutor")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { push.polls.size == 3 }
        Thread.sleep(200)
        // Keyed by text, and the size check next makes sure no duplicate was folded into one
        // entry.
        val opens = posted().associate { text(it) to shadowOf(it.contentIntent).savedIntent.getStringExtra("url") }
        assertEquals(2, posted().size)
        assertEquals(mapOf("Room change" to "$serverUrl/lectures/5", "Tutor hours" to "$serverUrl/tutor"), opens)
    }

    @Test
    fun onlyNewerMessageEventsWithIdsNotifyAndNoDeviceIdPollsNothing() {
        val canned = MockWebServer().apply { useHttps(PushServer.tlsSocketFactory(), false) }
        stops.add { canned.shutdown() }
        canned.enqueue(MockResponse().setBody(listOf(
            """{"id":"k1","time":200,"event":"keepalive"}""",
            """{"id":"","time":300,"event":"message","message":"no id"}""",
            """{"id":"m0","time":100,"event":"message","message":"older"}""",
            """{"id":"m2","time":300,"event":"message","title":"T","message":"newer"}""",
        ).joinToString("\n")))
        canned.start(InetAddress.getByName("127.0.0.1"), 8443)
        // With last id m1 at time 150: the keepalive is not a message, the empty id is skipped,
        // and m0 at 100 is older than 150. Only m2 at 300 notifies and becomes the new last id and
        // time.
        prefs.edit().putString("device_id", "dev1").putString("ntfy_last_id", "m1").putLong("ntfy_last_time", 150).commit()
        NtfyPoller.pollAndNotify(app)
        assertEquals("/study9-dev1/json?since=m1&poll=1", canned.takeRequest().path)
        assertEquals(listOf("newer"), posted().map { text(it) })
        assertEquals("m2", prefs.getString("ntfy_last_id", null))
        assertEquals(300L, prefs.getLong("ntfy_last_time", 0))

        // Without device_id no request is made, so the request count stays at 1.
        prefs.edit().remove("device_id").commit()
        NtfyPoller.pollAndNotify(app)
        assertEquals(1, canned.requestCount)
    }
}
