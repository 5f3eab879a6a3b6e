package com.melravel.lms

import com.melravel.lms.chat.ChatApiClient
import com.melravel.lms.chat.ChatWebSocketManager
import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.After
import org.junit.Before
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.RuntimeEnvironment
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

    /** Runs the main looper until [done] holds, letting background threads (HTTP, WebSocket) finish. */
    fun waitFor(timeoutMs: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; server saw ${server.log}" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
