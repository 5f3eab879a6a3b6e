/*
 * Suspending HTTP client for the chat server. It covers chatrooms, messages, the current user,
 * login and WebRTC ICE config, and it uploads files, call recordings and debug logs. One
 * process-wide instance shares a single OkHttpClient whose cookie jar is WebViewCookieJar, so the
 * session cookies of the web view apply to these requests. Each public method moves to
 * Dispatchers.IO, waits on OkHttp's callback through executeAsync, parses the JSON into Chatroom,
 * ChatMessage or ChatUser, and returns a Result instead of throwing. The POST calls, except login,
 * need a CSRF token: getCsrfToken reads the _csrf cookie or the value cached by fetchCsrfToken,
 * and when neither exists those methods call fetchCsrfToken first.
 */
package com.melravel.lms.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import com.melravel.lms.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * HTTP client for the LMS chat API.
 * Maintains session via WebViewCookieJar (CookieManager).
 * Caches CSRF token in memory.
 */
class ChatApiClient private constructor(context: Context) {

    /**
     * Holds the single shared client; the volatile field lets threads see an instance published by
     * another thread without taking the lock.
     */
    companion object {
        @Volatile
        private var INSTANCE: ChatApiClient? = null

        /**
         * Double-checked locking: the first null check skips the lock once INSTANCE is set, and
         * the second check inside synchronized stops two racing threads from each building a
         * client. The application context is passed so the singleton never holds on to an
         * Activity.
         */
        fun getInstance(context: Context): ChatApiClient {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ChatApiClient(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * Read once from resources; every endpoint URL is built by appending a path to it, and the
     * same value is the cookie URL for CookieManager, so cookie reads and writes match the
     * requests' origin.
     */
    private val serverUrl: String = context.getString(R.string.server_url)
    private val appContext: Context = context.applicationContext
    /**
     * Assigned exactly once in init and shared by every request and by okHttpClient below.
     */
    private val client: OkHttpClient

    /** Cached CSRF token from /api/csrf-token response. Used when cookie read fails. */
    @Volatile
    private var cachedCsrfToken: String? = null

    /**
     * Connect, read and write timeouts are each 30 seconds; a timeout surfaces as an IOException
     * through executeAsync.
     */
    init {
        val cookieJar = WebViewCookieJar()
        client = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Exposes the configured client so other code can send requests with the same cookie jar and
     * timeouts.
     */
    val okHttpClient: OkHttpClient get() = client

    /**
     * Turns OkHttp's enqueue callback into a suspend call: a network error resumes with the
     * IOException, which each caller's catch turns into Result.failure, while any HTTP response,
     * error codes included, resumes normally, so status checks are left to the caller. Cancelling
     * the coroutine does not cancel the enqueued call, because suspendCoroutine is not
     * cancellable.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    private suspend fun OkHttpClient.executeAsync(request: Request): Response =
        suspendCoroutine { cont ->
            newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    cont.resumeWithException(e)
                }
                override fun onResponse(call: Call, response: Response) {
                    cont.resume(response)
                }
            })
        }

    /** Gets CSRF token: first tries cookie, then falls back to cached token from /api/csrf-token. */
    private fun getCsrfToken(): String? {
        // Parses the raw cookie header for the server URL; for example "sid=abc; _csrf=xyz" splits
        // into trimmed pairs, the first starting with "_csrf=" is taken, and "xyz" is returned.
        val fromCookie = try {
            val cookieManager = android.webkit.CookieManager.getInstance()
            val cookieString = cookieManager.getCookie(serverUrl)
            // Logs only whether cookies exist, never their values.
            Log.d("ChatApiClient", "Cookies for $serverUrl: ${if (cookieString != null) "present" else "none"}")
            cookieString?.split(";")
                ?.map { it.trim() }
                ?.firstOrNull { it.startsWith("_csrf=") }
                ?.substringAfter("_csrf=")
                ?.trim()
        } catch (e: Exception) {
            // Any exception from CookieManager becomes null so the cached token can still be used.
            Log.e("ChatApiClient", "Error reading CSRF cookie", e)
            null
        }
        // A blank cookie value counts as missing, so "_csrf=" with nothing after it falls back to
        // the cached token, which may itself be null.
        val token = if (!fromCookie.isNullOrBlank()) fromCookie else cachedCsrfToken
        Log.d("ChatApiClient", "CSRF token resolved: ${token != null} (cookie=${fromCookie != null}, cached=${cachedCsrfToken != null})")
        return token
    }

    /**
     * id is read with getInt, so a room without it throws JSONException and the calling list
     * method fails as a whole; the optional text fields map a missing or blank value to null, and
     * counts default to 0.
     */
    private fun parseChatroom(json: JSONObject): Chatroom {
        return Chatroom(
            id = json.getInt("id"),
            name = json.optString("name", ""),
            isDirect = json.optBoolean("is_direct", false),
            memberCount = json.optInt("member_count", 0),
            lastMessage = json.optString("last_message", "").takeIf { it.isNotBlank() },
            lastMessageAt = json.optString("last_message_at", "").takeIf { it.isNotBlank() },
            otherMemberName = json.optString("other_member_name", "").takeIf { it.isNotBlank() },
            unreadCount = json.optInt("unread_count", 0)
        )
    }

    /**
     * The room id comes from the argument rather than the JSON; type defaults to "text", and
     * createdAt stays an empty string when absent instead of null.
     */
    private fun parseMessage(json: JSONObject, chatroomId: Int): ChatMessage {
        return ChatMessage(
            id = json.getInt("id"),
            chatroomId = chatroomId,
            senderId = json.getInt("sender_id"),
            senderName = json.optString("sender_name", ""),
            content = json.optString("content", ""),
            type = json.optString("type", "text"),
            fileUrl = json.optString("file_url", "").takeIf { it.isNotBlank() },
            fileName = json.optString("file_name", "").takeIf { it.isNotBlank() },
            createdAt = json.optString("created_at", "")
        )
    }

    /**
     * Only id is required; the other fields default to empty strings.
     */
    private fun parseUser(json: JSONObject): ChatUser {
        return ChatUser(
            id = json.getInt("id"),
            username = json.optString("username", ""),
            name = json.optString("name", ""),
            role = json.optString("role", "")
        )
    }

    /** Adds X-CSRF-Token header using getCsrfToken(). Caller must build and return the request. */
    private fun Request.Builder.withCsrf(): Request.Builder {
        // Looks the token up when the builder is configured, so any fetchCsrfToken call must come
        // before this; with no token the request goes out without the header and only a warning is
        // logged.
        val token = getCsrfToken()
        if (!token.isNullOrBlank()) {
            Log.d("ChatApiClient", "Adding X-CSRF-Token header")
            header("X-CSRF-Token", token)
        } else {
            Log.w("ChatApiClient", "No CSRF token available for request")
        }
        return this
    }

    /** GET /api/csrf-token - returns CSRF token. Caches token and sets _csrf cookie in CookieManager. */
    suspend fun fetchCsrfToken(): Result<String> = withContext(Dispatchers.IO) {
        // Reads the csrfToken field from the body without checking the HTTP status; a missing or
        // blank field gives a failure, and a body that is not JSON is caught below.
        try {
            val request = Request.Builder()
                .url("$serverUrl/api/csrf-token")
                .get()
                .build()
            val response = client.executeAsync(request)
            response.body?.string()?.let { body ->
                val json = JSONObject(body)
                val token = json.optString("csrfToken", "").takeIf { it.isNotBlank() }
                if (token != null) {
                    // The token is cached before the cookie is written, so getCsrfToken can fall
                    // back to it even when reading the cookie later fails or returns nothing.
                    cachedCsrfToken = token
                    // Inject _csrf cookie into CookieManager
                    withContext(Dispatchers.Main) {
                        val cm = android.webkit.CookieManager.getInstance()
                        // Path=/ makes the cookie apply to every path under the server URL, which
                        // is what lets getCookie(serverUrl) in getCsrfToken find it; flush then
                        // persists the cookie store.
                        cm.setCookie(serverUrl, "_csrf=$token; Path=/")
                        cm.flush()
                    }
                    Result.success(token)
                } else {
                    Result.failure(IOException("No CSRF token in response"))
                }
            } ?: Result.failure(IOException("Empty response"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** GET /api/chatrooms */
    suspend fun getChatrooms(): Result<List<Chatroom>> = withContext(Dispatchers.IO) {
        // Expects a top-level JSON array; an error object from the server makes JSONArray throw,
        // and one malformed room fails the whole list.
        try {
            val request = Request.Builder()
                .url("$serverUrl/api/chatrooms")
                .get()
                .build()
            val response = client.executeAsync(request)
            response.body?.string()?.let { body ->
                val arr = JSONArray(body)
                val list = mutableListOf<Chatroom>()
                for (i in 0 until arr.length()) {
                    list.add(parseChatroom(arr.getJSONObject(i)))
                }
                Result.success(list)
            } ?: Result.failure(IOException("Empty response"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** GET /api/me - returns current user or error if not authenticated. */
    suspend fun getMe(): Result<ChatUser> = withContext(Dispatchers.IO) {
        // Expects the user under a "user" key; when that key is missing, for example on an
        // unauthenticated reply, getJSONObject throws and the result is a failure.
        try {
            val request = Request.Builder()
                .url("$serverUrl/api/me")
                .get()
                .build()
            val response = client.executeAsync(request)
            response.body?.string()?.let { body ->
                val json = JSONObject(body)
                val userObj = json.getJSONObject("user")
                Result.success(parseUser(userObj))
            } ?: Result.failure(IOException("Empty response"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** GET /api/chatrooms/:id/messages */
    suspend fun getMessages(chatroomId: Int): Result<List<ChatMessage>> = withContext(Dispatchers.IO) {
        // Messages keep the order the server sends, and each is tagged with chatroomId because
        // parseMessage does not read it from the JSON.
        try {
            val request = Request.Builder()
                .url("$serverUrl/api/chatrooms/$chatroomId/messages")
                .get()
                .build()
            val response = client.executeAsync(request)
            response.body?.string()?.let { body ->
                val arr = JSONArray(body)
                val list = mutableListOf<ChatMessage>()
                for (i in 0 until arr.length()) {
                    list.add(parseMessage(arr.getJSONObject(i), chatroomId))
                }
                Result.success(list)
            } ?: Result.failure(IOException("Empty response"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** GET /api/webrtc/ice-config */
    suspend fun getWebRtcIceConfig(): Result<JSONObject> = withContext(Dispatchers.IO) {
        // Unlike the list calls, this checks the status first. On an error it uses the body's
        // "error" field, or "HTTP <code>" when the body is not JSON, so a 503 with an HTML body
        // becomes "HTTP 503"; return@withContext leaves the whole block with that failure.
        try {
            val request = Request.Builder()
                .url("$serverUrl/api/webrtc/ice-config")
                .get()
                .build()
            val response = client.executeAsync(request)
            response.body?.string()?.let { body ->
                if (!response.isSuccessful) {
                    val errMsg = try {
                        JSONObject(body).optString("error", "HTTP ${response.code}")
                    } catch (_: Exception) {
                        "HTTP ${response.code}"
                    }
                    return@withContext Result.failure(IOException(errMsg))
                }
                Result.success(JSONObject(body))
            } ?: Result.failure(IOException("Empty response"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** POST /api/login - returns user on success. */
    suspend fun login(username: String, password: String): Result<ChatUser> = withContext(Dispatchers.IO) {
        // Login sends no CSRF header; credentials go as a JSON body.
        try {
            val json = JSONObject().apply {
                put("username", username)
                put("password", password)
            }
            val request = Request.Builder()
                .url("$serverUrl/api/login")
                .post(json.toString().toRequestBody("application/json".toMediaTypeOrNull()))
                .build()
            val response = client.executeAsync(request)
            response.body?.string()?.let { body ->
                val respJson = JSONObject(body)
                // A missing or false "success" flag gives a generic "Login failed"; any message
                // from the server is not passed on.
                if (respJson.optBoolean("success", false)) {
                    val userObj = respJson.getJSONObject("user")
                    Result.success(parseUser(userObj))
                } else {
                    Result.failure(IOException("Login failed"))
                }
            } ?: Result.failure(IOException("Empty response"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** POST /api/chatrooms/:id/messages - returns created message. Sends X-CSRF-Token when available. */
    suspend fun sendMessage(
        chatroomId: Int,
        content: String,
        type: String = "text",
        fileUrl: String? = null,
        fileName: String? = null,
        fileSize: Long? = null
    ): Result<ChatMessage> = withContext(Dispatchers.IO) {
        try {
            // When no token is found, one is fetched so that withCsrf below can pick up the newly
            // cached value; the fetch result itself is not checked before sending.
            val token = getCsrfToken()
            if (token.isNullOrBlank()) {
                Log.w("ChatApiClient", "sendMessage: no CSRF token, fetching...")
                fetchCsrfToken()
            }
            // Optional file fields are added only when non-null, so a plain text message carries
            // just content and type.
            val json = JSONObject().apply {
                put("content", content)
                put("type", type)
                fileUrl?.let { put("file_url", it) }
                fileName?.let { put("file_name", it) }
                fileSize?.let { put("file_size", it) }
            }
            val request = Request.Builder()
                .url("$serverUrl/api/chatrooms/$chatroomId/messages")
                .post(json.toString().toRequestBody("application/json".toMediaTypeOrNull()))
                .withCsrf()
                .build()
            // On a non-2xx status the error text comes from the "error" field or falls back to
            // "HTTP <code>", the same as the other POST calls.
            val response = client.executeAsync(request)
            response.body?.string()?.let { body ->
                if (!response.isSuccessful) {
                    val errMsg = try {
                        JSONObject(body).optString("error", "HTTP ${response.code}")
                    } catch (_: Exception) { "HTTP ${response.code}" }
                    return@withContext Result.failure(IOException(errMsg))
                }
                // The response body is the created message, parsed with the room id from the
                // argument.
                val msgJson = JSONObject(body)
                Result.success(parseMessage(msgJson, chatroomId))
            } ?: Result.failure(IOException("Empty response"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Upload recorded call audio to /api/call-recordings/upload */
    suspend fun uploadCallRecording(chatroomId: Int, filePath: String): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            // Same token check as sendMessage, done before the file is read so the header is ready
            // when the request is built.
            val token = getCsrfToken()
            if (token.isNullOrBlank()) {
                Log.w("ChatApiClient", "uploadCallRecording: no CSRF token, fetching...")
                fetchCsrfToken()
            }
            val file = File(filePath)
            // A missing path fails early with a clear message instead of an exception from
            // readBytes.
            if (!file.exists()) return@withContext Result.failure(IOException("Recording file not found"))
            // The whole file is read into memory and sent as audio/wav whatever its extension,
            // alongside the room id in a chatroom_id form field.
            val requestBody = okhttp3.MultipartBody.Builder()
                .setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("chatroom_id", chatroomId.toString())
                .addFormDataPart("recording", file.name, file.readBytes().toRequestBody("audio/wav".toMediaTypeOrNull()))
                .build()
            val request = Request.Builder()
                .url("$serverUrl/api/call-recordings/upload")
                .post(requestBody)
                .withCsrf()
                .build()
            val response = client.executeAsync(request)
            response.body?.string()?.let { body ->
                if (!response.isSuccessful) {
                    val errMsg = try {
                        JSONObject(body).optString("error", "HTTP ${response.code}")
                    } catch (_: Exception) { "HTTP ${response.code}" }
                    return@withContext Result.failure(IOException(errMsg))
                }
                Result.success(JSONObject(body))
            } ?: Result.failure(IOException("Empty response"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Upload a file to chat. Reads from content URI via ContentResolver and uploads as multipart. */
    suspend fun uploadChatFile(chatroomId: Int, uri: Uri, context: Context): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            // Same token check as sendMessage before the upload request is built.
            val token = getCsrfToken()
            if (token.isNullOrBlank()) {
                Log.w("ChatApiClient", "uploadChatFile: no CSRF token, fetching...")
                fetchCsrfToken()
            }
            val cr = context.contentResolver
            // A null stream from the resolver becomes a failure; use closes the stream once its
            // bytes are read.
            val stream = cr.openInputStream(uri) ?: return@withContext Result.failure(IOException("Cannot open file"))
            val bytes = stream.use { it.readBytes() }
            // Takes the display name from the first row of the resolver query; a null cursor, an
            // empty cursor or a missing column all fall back to "file".
            val originalName = cr.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx >= 0) cursor.getString(idx) else null
                } else null
            } ?: "file"

            // The resolver's type is kept unless blank or the generic octet-stream; otherwise the
            // extension decides. For example, "photo.JPG" gives "jpg" and so image/jpeg, while a
            // name with no dot gives "" and stays application/octet-stream.
            val mimeType = cr.getType(uri)?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
                ?: run {
                    val ext = originalName.substringAfterLast('.', "").lowercase(Locale.ROOT)
                    when (ext) {
                        "png" -> "image/png"
                        "jpg", "jpeg" -> "image/jpeg"
                        "gif" -> "image/gif"
                        "webp" -> "image/webp"
                        "bmp" -> "image/bmp"
                        "heic" -> "image/heic"
                        "heif" -> "image/heif"
                        "tif", "tiff" -> "image/tiff"
                        else -> "application/octet-stream"
                    }
                }

            // The single multipart part is named "file" and carries the display name as its
            // filename.
            val requestBody = okhttp3.MultipartBody.Builder()
                .setType(okhttp3.MultipartBody.FORM)
                .addFormDataPart("file", originalName, bytes.toRequestBody(mimeType.toMediaTypeOrNull()))
                .build()
            // Unlike recordings, chat files go to an upload path under the room.
            val request = Request.Builder()
                .url("$serverUrl/api/chatrooms/$chatroomId/upload")
                .post(requestBody)
                .withCsrf()
                .build()
            val response = client.executeAsync(request)
            response.body?.string()?.let { body ->
                if (!response.isSuccessful) {
                    val errMsg = try {
                        JSONObject(body).optString("error", "HTTP ${response.code}")
                    } catch (_: Exception) { "HTTP ${response.code}" }
                    return@withContext Result.failure(IOException(errMsg))
                }
                Result.success(JSONObject(body))
            } ?: Result.failure(IOException("Empty response"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** POST /api/debug-logs/upload — send debug logs + device info to server. */
    suspend fun uploadDebugLogs(logs: String, deviceInfo: JSONObject): Result<JSONObject> = withContext(Dispatchers.IO) {
        try {
            // Same token check as sendMessage before the debug-log request is built.
            val token = getCsrfToken()
            if (token.isNullOrBlank()) {
                Log.w("ChatApiClient", "uploadDebugLogs: no CSRF token, fetching...")
                fetchCsrfToken()
            }
            // deviceInfo is embedded as a nested JSON object, not as a string, beside the raw log
            // text.
            val json = JSONObject().apply {
                put("logs", logs)
                put("deviceInfo", deviceInfo)
            }
            val request = Request.Builder()
                .url("$serverUrl/api/debug-logs/upload")
                .post(json.toString().toRequestBody("application/json".toMediaTypeOrNull()))
                .withCsrf()
                .build()
            val response = client.executeAsync(request)
            response.body?.string()?.let { body ->
                if (!response.isSuccessful) {
                    val errMsg = try {
                        JSONObject(body).optString("error", "HTTP ${response.code}")
                    } catch (_: Exception) { "HTTP ${response.code}" }
                    return@withContext Result.failure(IOException(errMsg))
                }
                // The success body is returned as parsed JSON without being mapped to a model
                // type.
                Result.success(JSONObject(body))
            } ?: Result.failure(IOException("Empty response"))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
