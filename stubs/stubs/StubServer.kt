/*
 * Every HTTP request passes through one dispatcher that locks the server, logs its method and path
 * and calls handle. handle reads the sid cookie, requires a session and a known X-CSRF-Token for
 * POSTs under /api/ other than login, and then routes by path. Socket frames arrive through
 * SocketListener under the same lock. Messages are numbered by their place in one list, and all
 * state lives in memory, seeded afresh for each instance.
 */
package stubs

import android.text.Html
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the app's own server (R.string.server_url), which can't be had here. OkHttp's
 * MockWebServer serves it; this Dispatcher computes every answer from state seeded from
 * stubs/seed.json: users and sessions, chatrooms and their messages, CSRF tokens, uploads, debug
 * logs, the app version, and the /ws WebSocket (401 without a session, as the API). A room's
 * sockets are the open sockets of its members: a stored message goes to them as a chatroom_message
 * frame, and a webrtc_signal frame is relayed to all of them but the sender's, with
 * payload.from_user_id set to the sender.
 */
class StubServer(seedFile: File = File("stubs/seed.json")) {
    val seed = JSONObject(seedFile.readText())
    private val server = MockWebServer()
    private val sessions = HashMap<String, Int>()
    private val csrfTokens = HashSet<String>()
    private val messages = ArrayList<JSONObject>()
    private val sockets = CopyOnWriteArrayList<Pair<WebSocket, Int>>() // socket, user
    val uploads = ArrayList<Pair<String, ByteArray>>()
    val debugLogs = ArrayList<JSONObject>()
    val log = CopyOnWriteArrayList<String>()

    init {
        val list = seed.getJSONArray("messages")
        for (i in 0 until list.length()) storeMessage(list.getJSONObject(i))
    }

    fun start(port: Int) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StubServer) {
                log.add("${request.method} ${request.path}")
                handle(request)
            }
        }
        server.start(InetAddress.getByName("localhost"), port)
    }

    fun shutdown() {
        sockets.forEach { it.first.close(1001, "server stopping") }
        server.shutdown()
    }

    private fun user(id: Int) = objects("users").firstOrNull { it.getInt("id") == id }
    private fun objects(key: String) = seed.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun rooms(userId: Int) = objects("chatrooms").filter { r -> r.getJSONArray("members").let { a -> (0 until a.length()).any { a.getInt(it) == userId } } }
    private fun json(code: Int, body: Any) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
    private fun error(code: Int, text: String) = json(code, JSONObject().put("error", text))

    private fun cookies(request: RecordedRequest): Map<String, String> =
        (request.getHeader("Cookie") ?: "").split(";").map { it.trim() }.filter { "=" in it }
            .associate { it.substringBefore("=") to it.substringAfter("=") }

    private fun sessionUser(request: RecordedRequest): Int? = cookies(request)["sid"]?.let { sessions[it] }

    private fun storeMessage(m: JSONObject): JSONObject {
        val sender = user(m.getInt("sender_id"))
        val stored = JSONObject(m.toString())
            .put("id", messages.size + 1)
            .put("sender_name", sender?.optString("name") ?: "")
            .put("type", m.optString("type", "text"))
        if (!stored.has("created_at")) stored.put("created_at", now())
        messages.add(stored)
        return stored
    }

    private fun now() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.path!!.substringBefore("?")
        val me = sessionUser(request)
        val post = request.method == "POST"
        if (post && path.startsWith("/api/") && path != "/api/login") {
            if (me == null) return error(401, "Not authenticated")
            if (request.getHeader("X-CSRF-Token") !in csrfTokens) return error(403, "Invalid CSRF token")
        }
        val roomMatch = Regex("/api/chatrooms/(\\d+)/(messages|upload)").matchEntire(path)
        return when {
            path == "/" || path == "/dashboard" ->
                MockResponse().setHeader("Content-Type", "text/html").setBody("<html><head><title>Study9 $path</title></head><body>$path</body></html>")
            path == "/ws" -> if (me == null) error(401, "Not authenticated") else MockResponse().withWebSocketUpgrade(SocketListener(me))
            path == "/api/csrf-token" -> {
                val token = UUID.randomUUID().toString()
                csrfTokens.add(token)
                json(200, JSONObject().put("csrfToken", token)).addHeader("Set-Cookie", "_csrf=$token; Path=/")
            }
            path == "/api/login" -> {
                val body = JSONObject(request.body.readUtf8())
                val user = objects("users").firstOrNull {
                    it.getString("username") == body.optString("username") && it.getString("password") == body.optString("password")
                } ?: return json(401, JSONObject().put("success", false).put("error", "Invalid credentials"))
                val sid = UUID.randomUUID().toString()
                sessions[sid] = user.getInt("id")
                json(200, JSONObject().put("success", true).put("user", publicUser(user))).addHeader("Set-Cookie", "sid=$sid; Path=/")
            }
            me == null && path.startsWith("/api/") && path != "/api/app-version" -> error(401, "Not authenticated")
            path == "/api/me" -> json(200, JSONObject().put("user", publicUser(user(me!!)!!)))
            path == "/api/chatrooms" -> json(200, JSONArray(rooms(me!!).map { roomJson(it, me) }))
            roomMatch != null -> {
                val roomId = roomMatch.groupValues[1].toInt()
                if (rooms(me!!).none { it.getInt("id") == roomId }) return error(403, "Not a member")
                when {
                    roomMatch.groupValues[2] == "upload" -> json(200, storeUpload(request, "/uploads/chat"))
                    post -> {
                        val body = JSONObject(request.body.readUtf8())
                        if (body.optString("content").isBlank() && body.optString("file_url").isBlank()) return error(400, "Empty message")
                        val stored = storeMessage(body.put("chatroom_id", roomId).put("sender_id", me))
                        push(roomId, JSONObject().put("type", "chatroom_message").put("data", stored))
                        json(201, stored)
                    }
                    else -> json(200, JSONArray(messages.filter { it.getInt("chatroom_id") == roomId }))
                }
            }
            path == "/api/call-recordings/upload" -> json(200, storeUpload(request, "/uploads/recordings"))
            path == "/api/webrtc/ice-config" -> json(200, JSONObject().put("iceServers", seed.getJSONArray("iceServers")))
            path == "/api/debug-logs/upload" -> {
                debugLogs.add(JSONObject(request.body.readUtf8()).put("user_id", me))
                json(200, JSONObject().put("success", true).put("count", debugLogs.size))
            }
            path == "/api/app-version" -> {
                val app = seed.getJSONObject("app")
                json(200, JSONObject().put("versionCode", app.getInt("versionCode")).put("apkUrl", app.getString("apkPath"))
                    .put("apkSize", app.getInt("apkBytes")))
            }
            // The package download is apkBytes zero bytes: it has the right size but is no valid
            // APK, so anything that parses or installs it fails.
            path == seed.getJSONObject("app").getString("apkPath") ->
                MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(Buffer().write(ByteArray(seed.getJSONObject("app").getInt("apkBytes"))))
            path.startsWith("/uploads/") -> uploads.firstOrNull { it.first == path }
                ?.let { MockResponse().setBody(Buffer().write(it.second)) } ?: error(404, "Not found")
            else -> error(404, "Not found")
        }
    }

    private fun publicUser(u: JSONObject) = JSONObject().put("id", u.getInt("id")).put("username", u.getString("username"))
        .put("name", u.getString("name")).put("role", u.getString("role"))

    private fun roomJson(room: JSONObject, me: Int): JSONObject {
        val id = room.getInt("id")
        val last = messages.lastOrNull { it.getInt("chatroom_id") == id }
        val members = room.getJSONArray("members")
        val other = (0 until members.length()).map { members.getInt(it) }.firstOrNull { it != me }
        return JSONObject().put("id", id).put("name", room.getString("name")).put("is_direct", room.getBoolean("is_direct"))
            .put("member_count", members.length())
            .put("last_message", last?.let { Html.fromHtml(it.optString("content"), Html.FROM_HTML_MODE_LEGACY).toString().trim() } ?: "").put("last_message_at", last?.optString("created_at") ?: "")
            .put("other_member_name", if (room.getBoolean("is_direct")) other?.let { user(it)?.getString("name") } ?: "" else "")
            .put("unread_count", 0)
    }

    /** Stores the first file part of a multipart body and answers with its url and name. */
    private fun storeUpload(request: RecordedRequest, dir: String): JSONObject {
        val boundary = request.getHeader("Content-Type")!!.substringAfter("boundary=")
        val raw = request.body.readByteArray()
        val text = String(raw, Charsets.ISO_8859_1)
        val fileHeader = Regex("filename=\"([^\"]*)\"").find(text) ?: return JSONObject().put("error", "No file")
        val start = text.indexOf("\r\n\r\n", fileHeader.range.last) + 4
        val end = text.indexOf("\r\n--$boundary", start)
        val name = fileHeader.groupValues[1]
        val url = "$dir/${uploads.size + 1}-$name"
        uploads.add(url to raw.copyOfRange(start, end))
        return JSONObject().put("url", url).put("name", name).put("size", end - start)
    }

    private fun push(roomId: Int, frame: JSONObject, except: WebSocket? = null) {
        sockets.filter { s -> s.first !== except && rooms(s.second).any { it.getInt("id") == roomId } }
            .forEach { it.first.send(frame.toString()) }
    }

    private inner class SocketListener(private val userId: Int) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            log.add("ws open user=$userId")
            if (userId != 0) sockets.add(webSocket to userId)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@StubServer) {
            val frame = JSONObject(text)
            log.add("ws user=$userId ${frame.optString("type")}")
            when (frame.optString("type")) {
                "webrtc_signal" -> {
                    val roomId = frame.optInt("chatroom_id")
                    if (rooms(userId).any { it.getInt("id") == roomId }) {
                        frame.optJSONObject("payload")?.put("from_user_id", userId)
                        push(roomId, frame, except = webSocket)
                    }
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.removeAll { it.first === webSocket }
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.removeAll { it.first === webSocket }
        }
    }
}
