/*
 * Mirrors each log call to logcat and, when a persisted flag is on, appends the same line to a
 * file named after the current local hour in the app cache. init must run first: before it, the
 * flag reads as false and setEnabled does nothing. Writing, clearing and reading are synchronized
 * on the object and share the open writer and its hour key. On each new hour the writer is closed
 * and files untouched for 24 hours are deleted. syncToServer uploads only the bytes past each
 * file's stored offset, and moves offsets and the cooldown time forward only after a successful
 * upload.
 */
package com.melravel.lms.chat

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

object DebugLogger {

    private const val PREFS_NAME = "study9_debug_prefs"
    private const val KEY_ENABLED = "debug_logging_enabled"
    private const val KEY_LAST_SYNC_TIME = "debug_log_last_sync_time"
    /**
     * The key is this prefix plus a file name, and it holds how many bytes of that file have
     * already been uploaded.
     */
    private const val KEY_LAST_SYNC_PREFIX = "debug_log_sync_pos_"
    private const val MAX_RETENTION_HOURS = 24
    private const val SYNC_COOLDOWN_MS = 15_000L // 15 seconds

    private lateinit var appContext: Context
    private lateinit var prefs: SharedPreferences
    @Volatile
    private var initialized = false

    /**
     * Reading this before init fails, because appContext is lateinit; mkdirs runs once, on first
     * access.
     */
    private val logDir: File by lazy {
        File(appContext.cacheDir, "debug-logs").also { it.mkdirs() }
    }

    /**
     * Both formatters are used only inside the synchronized write, since SimpleDateFormat is not
     * thread-safe; the hour key gives one file name per local clock hour.
     */
    private val hourFormat = SimpleDateFormat("yyyy-MM-dd-HH", Locale.US).apply {
        timeZone = TimeZone.getDefault()
    }
    private val lineFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).apply {
        timeZone = TimeZone.getDefault()
    }

    /**
     * An empty key matches no real hour, so the next write takes the rollover branch and opens a
     * file.
     */
    private var currentHour = ""
    private var currentWriter: FileWriter? = null

    @Synchronized
    fun init(context: Context) {
        // Repeated calls keep the first context; taking applicationContext means an Activity
        // passed in is not retained.
        if (initialized) return
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        initialized = true
    }

    fun isEnabled(): Boolean {
        // Before init prefs is unset, so this guard keeps every log call logcat-only.
        if (!initialized) return false
        return prefs.getBoolean(KEY_ENABLED, false)
    }

    fun setEnabled(enabled: Boolean) {
        if (!initialized) return
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    @Synchronized
    fun clearLogs() {
        try {
            currentWriter?.close()
            currentWriter = null
            currentHour = ""
            // The writer is closed and currentHour cleared first, so the next write takes the
            // rollover path and opens a fresh file.
            // A file written again this hour starts over, so its uploaded offset goes with it.
            val edit = prefs.edit()
            logDir.listFiles()?.forEach { edit.remove("$KEY_LAST_SYNC_PREFIX${it.name}"); it.delete() }
            // Reset the sync cooldown
            edit.remove(KEY_LAST_SYNC_TIME).apply()
        } catch (e: Exception) {
            Log.w("DebugLogger", "Failed to clear logs", e)
        }
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        // The flag is read from prefs on every call, so toggling it takes effect on the next line.
        if (isEnabled()) write("D", tag, msg, null)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
        if (isEnabled()) write("W", tag, msg, null)
    }

    fun e(tag: String, msg: String, throwable: Throwable? = null) {
        Log.e(tag, msg, throwable)
        if (isEnabled()) write("E", tag, msg, throwable)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        if (isEnabled()) write("I", tag, msg, null)
    }

    @Synchronized
    private fun write(level: String, tag: String, msg: String, throwable: Throwable?) {
        try {
            val now = Date()
            val hour = hourFormat.format(now)

            // Cleanup runs only here, so it happens at most once per hour change, on the first
            // write after start or after clearLogs.
            if (hour != currentHour) {
                currentWriter?.close()
                currentWriter = null
                currentHour = hour
                cleanupOldFiles()
            }

            // Append mode continues an existing file for the same hour, for example after a
            // restart, instead of truncating it.
            val writer = currentWriter ?: FileWriter(
                File(logDir, "debug-$hour.log"), true
            ).also { currentWriter = it }

            val timestamp = lineFormat.format(now)
            val sb = StringBuilder()
            sb.append(timestamp).append(" ").append(level).append("/").append(tag)
            sb.append(": ").append(msg)
            if (throwable != null) {
                sb.append("\n").append(Log.getStackTraceString(throwable))
            }
            sb.append("\n")
            writer.write(sb.toString())
            // Flushing per line makes each line visible to getRecentLogs and syncToServer
            // immediately.
            writer.flush()
        } catch (e: Exception) {
            // Errors go only to logcat, so a logging call never throws to its caller.
            Log.w("DebugLogger", "Failed to write log", e)
        }
    }

    private fun cleanupOldFiles() {
        try {
            // Cutoff is now minus 24 hours; for example, at 15:00 a file last modified at 14:59
            // one day earlier is deleted.
            val cutoff = Calendar.getInstance().apply {
                add(Calendar.HOUR_OF_DAY, -MAX_RETENTION_HOURS)
            }.time
            logDir.listFiles()?.forEach { file ->
                if (file.lastModified() < cutoff.time) {
                    file.delete()
                }
            }
        } catch (_: Exception) {}
    }

    @Synchronized
    fun getRecentLogs(maxLines: Int = 500): String {
        return try {
            val lines = mutableListOf<String>()
            // Names embed the zero-padded hour key, so descending name order puts the newest file
            // first.
            val files = logDir.listFiles()?.sortedByDescending { it.name } ?: emptyList()
            for (file in files) {
                // Reversed so the newest lines come first. With maxLines 500, a newest file of 300
                // lines and an older file of 400, all 300 lines are taken, then the last 200 of
                // the older file. Each stack trace line counts separately.
                val fileLines = file.readLines().asReversed()
                for (line in fileLines) {
                    lines.add(line)
                    if (lines.size >= maxLines) break
                }
                if (lines.size >= maxLines) break
            }
            // Lines were collected newest first; return them in chronological order
            lines.asReversed().joinToString("\n")
        } catch (e: Exception) {
            "Failed to read logs: ${e.message}"
        }
    }

    fun syncToServer(apiClient: ChatApiClient) {
        if (!isEnabled()) return
        val now = System.currentTimeMillis()
        val lastSync = prefs.getLong(KEY_LAST_SYNC_TIME, 0)
        // A never-set time reads as 0 and passes. After a success at time t, a call at t+10s is
        // skipped and one at t+15s proceeds.
        if (now - lastSync < SYNC_COOLDOWN_MS) {
            Log.d("DebugLogger", "syncToServer skipped: cooldown")
            return
        }

        // This runs on IO in a scope not tied to any lifecycle, so the caller returns before the
        // upload finishes.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val files = logDir.listFiles()?.sortedBy { it.name } ?: emptyList()
                if (files.isEmpty()) return@launch

                val sb = StringBuilder()
                val readLengths = HashMap<String, Long>()
                for (file in files) {
                    // An offset of 0 means the file was never uploaded or its key was cleared, and
                    // the whole file is sent.
                    val lastPos = prefs.getLong("$KEY_LAST_SYNC_PREFIX${file.name}", 0L)
                    if (file.length() > lastPos) {
                        var content = file.readBytes()
                        // The recorded length is what was read, not a later file.length(), so
                        // bytes appended after this read stay unsent.
                        readLengths[file.name] = content.size.toLong()
                        // Example: offset 1000 and 1500 bytes read sends bytes 1000 to 1499.
                        if (lastPos > 0 && lastPos < content.size) {
                            content = content.copyOfRange(lastPos.toInt(), content.size)
                        }
                        // Each file's new bytes follow a header naming the file, so the server can
                        // tell the hours apart.
                        sb.append("=== ${file.name} ===\n")
                        sb.append(String(content, Charsets.UTF_8))
                        sb.append("\n")
                    }
                }

                val payload = sb.toString()
                if (payload.isBlank()) {
                    Log.d("DebugLogger", "syncToServer: nothing new to upload")
                    return@launch
                }

                val deviceInfo = JSONObject().apply {
                    put("model", Build.MODEL)
                    put("manufacturer", Build.MANUFACTURER)
                    put("androidVersion", Build.VERSION.RELEASE)
                    put("sdk", Build.VERSION.SDK_INT)
                }

                // On failure neither offsets nor sync time change, so the same bytes are retried
                // on the next call without waiting for the cooldown.
                apiClient.uploadDebugLogs(payload, deviceInfo)
                    .onSuccess {
                        prefs.edit().putLong(KEY_LAST_SYNC_TIME, System.currentTimeMillis()).apply()
                        // Each file's offset becomes the length that was read, so lines logged during
                        // the upload go in the next one.
                        readLengths.forEach { (name, length) ->
                            prefs.edit().putLong("$KEY_LAST_SYNC_PREFIX$name", length).apply()
                        }
                        Log.i("DebugLogger", "syncToServer: uploaded successfully")
                    }
                    .onFailure {
                        Log.w("DebugLogger", "syncToServer: upload failed: ${it.message}")
                    }
            } catch (e: Exception) {
                Log.w("DebugLogger", "syncToServer: error", e)
            }
        }
    }
}
