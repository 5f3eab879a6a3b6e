package com.melravel.lms

import com.melravel.lms.chat.ChatApiClient
import com.melravel.lms.chat.ChatWebSocketManager
import android.net.Uri
import android.webkit.WebResourceRequest
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Before
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import stubs.FakeAndroidKeyStore
import stubs.StubServer

/** Per test: the AndroidKeyStore stand-in, the server stand-in on server_url's port, fresh app singletons. */
abstract class TestSupport {
    lateinit var server: StubServer
    val serverUrl = "http://localhost:18090"

    @Before
    fun startStandIns() {
        FakeAndroidKeyStore.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            RuntimeEnvironment.getApplication(), Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        server = StubServer().apply { start(18090) }
        // Robolectric's microphone answers at once; a real one paces reads in real time (16 kHz 16-bit mono: 32 bytes a ms)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(sizeInBytes / 32L)
                return sizeInBytes
            }
        })
    }

    @After
    fun stopStandIns() {
        CallService.instance = null
        listOf(ChatApiClient::class.java to "INSTANCE", ChatWebSocketManager::class.java to "instance").forEach { (c, f) ->
            val field = c.getDeclaredField(f).apply { isAccessible = true }
            (field.get(null) as? ChatWebSocketManager)?.disconnect()
            field.set(null, null)
        }
        server.shutdown()
    }

    fun mainFrameRequest(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** A client signed in as another member, as another device would be: it sends that member's session cookie. */
    fun memberClient(username: String, password: String): OkHttpClient {
        val login = Request.Builder().url("$serverUrl/api/login")
            .post(JSONObject().put("username", username).put("password", password).toString().toRequestBody()).build()
        val sid = OkHttpClient().newCall(login).execute().use { it.headers("Set-Cookie").first { c -> c.startsWith("sid=") }.substringBefore(";") }
        return OkHttpClient.Builder().addInterceptor { it.proceed(it.request().newBuilder().header("Cookie", sid).build()) }.build()
    }

    /** Opens another member's socket; [frames] gets what it receives. */
    fun memberSocket(username: String, password: String, frames: MutableList<JSONObject> = ArrayList()): WebSocket {
        val open = CountDownLatch(1)
        val ws = memberClient(username, password).newWebSocket(Request.Builder().url("ws://localhost:18090/ws").build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = open.countDown()
            override fun onMessage(webSocket: WebSocket, text: String) { synchronized(frames) { frames.add(JSONObject(text)) } }
        })
        open.await(5, TimeUnit.SECONDS)
        return ws
    }

    /** Signs alice in through the app's ChatApiClient, as the web page's login leaves the app. */
    fun signInAlice() {
        io { ChatApiClient.getInstance(RuntimeEnvironment.getApplication()).login("alice", "alice-pass") }
    }

    /** Alice signed in, with the CallService the app starts running: its WebSocket is open. */
    fun startCallServiceAsAlice() {
        signInAlice()
        Robolectric.buildService(CallService::class.java).create().startCommand(0, 1)
        waitFor { server.log.contains("ws open user=1") }
    }

    /** What a pull on [swipe] does: its refresh listener runs (SwipeRefreshLayout has no getter for it). */
    fun pullToRefresh(swipe: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    /** Runs [block] off the main thread, idling the main looper (which the app's code may switch to) until it ends. */
    fun <T> io(block: suspend () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching { runBlocking { block() } } }.start()
        waitFor { result != null }
        return result!!.getOrThrow()
    }

    /** Runs the main looper until [done] holds, letting background threads (HTTP, WebSocket) finish. */
    fun waitFor(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; server saw ${server.log}" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
