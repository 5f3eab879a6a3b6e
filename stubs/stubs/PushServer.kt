package stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory

/**
 * Stand-in for the ntfy push server the app polls at https://push.example:8443 (NtfyPoller), which
 * can't be had here. It keeps the messages published to each topic: a POST or PUT to /<topic> adds
 * one (body = message, Title and Click headers). GET /<topic>/json?poll=1&since=<x> answers one JSON
 * event per line (id, time, event, topic, title, message, click) for the messages after message id
 * x, or published after Unix time x, or all of them for "all". The TLS key for push.example comes
 * from the build (-Dpush.keystore); surefire's argLine resolves push.example to this machine and
 * trusts the key's certificate.
 */
class PushServer {
    private val server = MockWebServer()
    private val topics = HashMap<String, MutableList<JSONObject>>()
    val polls = CopyOnWriteArrayList<String>()

    fun start(port: Int = 8443) {
        server.useHttps(tlsSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@PushServer) { handle(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() = server.shutdown()

    /** Publishes [message] to [topic] as a client would; returns the stored event. */
    @Synchronized
    fun publish(topic: String, message: String, title: String? = null, click: String? = null): JSONObject {
        val event = JSONObject().put("id", UUID.randomUUID().toString().take(12)).put("time", System.currentTimeMillis() / 1000)
            .put("event", "message").put("topic", topic).put("message", message)
        title?.let { event.put("title", it) }
        click?.let { event.put("click", it) }
        topics.getOrPut(topic) { ArrayList() }.add(event)
        return event
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val segments = url.pathSegments
        if (request.method == "POST" || request.method == "PUT") {
            if (segments.size != 1) return MockResponse().setResponseCode(404)
            val event = publish(segments[0], request.body.readUtf8(), request.getHeader("Title"), request.getHeader("Click"))
            return MockResponse().setHeader("Content-Type", "application/json").setBody(event.toString())
        }
        if (segments.size != 2 || segments[1] != "json") return MockResponse().setResponseCode(404)
        polls.add(request.path!!)
        val stored = topics[segments[0]].orEmpty()
        val since = url.queryParameter("since") ?: "all"
        val after = stored.indexOfFirst { it.getString("id") == since }
        val events = when {
            after >= 0 -> stored.drop(after + 1)
            since.toLongOrNull() != null -> stored.filter { it.getLong("time") > since.toLong() }
            else -> stored
        }
        return MockResponse().setHeader("Content-Type", "application/x-ndjson").setBody(events.joinToString("") { "$it\n" })
    }

    companion object {
        /** A TLS socket factory serving the build's key for push.example. */
        fun tlsSocketFactory(): SSLSocketFactory {
            val keyStore = KeyStore.getInstance("PKCS12")
            val password = "changeit".toCharArray()
            File(System.getProperty("push.keystore", "target/push-tls/server.p12")).inputStream().use { keyStore.load(it, password) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }.socketFactory
        }
    }
}
