/*
 * Polls an HTTP endpoint that returns one JSON event per line for this device's topic, and posts
 * an Android notification for each new message event. pollAndNotify reads device_id and the last
 * seen event id and time from "study9_prefs", requests events since that id, filters them, shows
 * them through showNotification, then saves the newest id and time back. Both functions share
 * lastNotificationId, and pollAndNotify is synchronized so that polls never overlap. Each
 * notification opens MainActivity, carrying the event's click URL as the "url" extra when one is
 * present.
 */
package com.melravel.lms

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object NtfyPoller {
    private const val CHANNEL_ID = "study9_notifications"
    private const val CHANNEL_NAME = "Example App Notifications"
    // Notification ids start from the clock and count up (pollAndNotify runs one at a time).
    private var lastNotificationId = System.currentTimeMillis().toInt()
    
    private fun showNotification(context: Context, title: String, message: String, url: String) {
        // Pre-increment, so the first notification uses the starting clock value plus one.
        val id = ++lastNotificationId
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Ensure channel exists
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Creating a channel whose id already exists leaves the user's settings for it in place,
        // so calling this on every notification is harmless.
        notificationManager.createNotificationChannel(channel)
        
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (!url.isNullOrBlank()) {
                putExtra("url", url)
            }
        }
        // The id is used as the request code, and FLAG_IMMUTABLE stops the app that receives the
        // PendingIntent from changing its intent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            id,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
            
        // Each notification, and its tap's PendingIntent, has its own id, so notifications stack
        // and each opens its own url, also when two are posted in the same millisecond.
        notificationManager.notify(id, notification)
    }

    @Synchronized
    fun pollAndNotify(context: Context) {
        val prefs = context.getSharedPreferences("study9_prefs", Context.MODE_PRIVATE)
        // Without a device id the function returns before any network call and saves nothing.
        val deviceId = prefs.getString("device_id", null) ?: return
        // For example, device id "abc" gives the topic "study9-abc".
        val topic = "study9-$deviceId"

        val lastIdStr = prefs.getString("ntfy_last_id", "0") ?: "0"
        // On the first run the time is 0, so every message passes the time check.
        val lastTimeLong = prefs.getLong("ntfy_last_time", 0L)
        
        var connection: HttpURLConnection? = null
        try {
            // since carries the last saved event id. The whole body is read in one go before any
            // line is parsed.
            val url = URL("https://push.example:8443/$topic/json?since=$lastIdStr&poll=1")
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.setRequestProperty("Accept", "application/json")
            
            // Any other status leaves the saved id unchanged, so the next run asks again from the
            // same point.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = connection.inputStream
                val text = inputStream.bufferedReader().use { it.readText() }
                
                val lines = text.lines().filter { it.isNotBlank() }
                var newLastIdStr = lastIdStr
                var newLastTimeLong = lastTimeLong
                var notificationsCount = 0
                
                for (line in lines) {
                    try {
                        // A malformed line throws here and is skipped by the empty catch below,
                        // while the remaining lines are still processed.
                        val json = JSONObject(line)
                        val eventId = json.optString("id", "")
                        val eventTime = json.optLong("time", 0L)
                        val event = json.optString("event", "")
                        
                        val title = json.optString("title", "Example App")
                        val message = json.optString("message", "")
                        val click = json.optString("click", "")
                        
                        // Only notify on message events newer than the last seen one; times are in
                        // seconds, so a later message may share the last one's time
                        if (event == "message" && eventId.isNotBlank() && eventTime >= lastTimeLong && eventId != lastIdStr) {
                            // Traced with saved time 100 and id "a": ("a", 100) is skipped, ("b",
                            // 100) is shown, ("c", 99) is skipped, and events that are not
                            // "message" are skipped.
                            showNotification(context, title, message, click)
                            notificationsCount++
                            // Track the newest message seen
                            if (eventTime >= newLastTimeLong) {
                                // Because the check is >=, the later line wins among equal times:
                                // ("b", 105) followed by ("c", 105) saves "c".
                                newLastTimeLong = eventTime
                                newLastIdStr = eventId
                            }
                        }
                    } catch (_: Exception) {}
                }
                
                // Save progress only when new messages were shown
                if (notificationsCount > 0) {
                    // apply writes to disk in the background, but the in-memory preferences change
                    // at once, so the next synchronized poll reads the new id.
                    prefs.edit()
                        .putString("ntfy_last_id", newLastIdStr)
                        .putLong("ntfy_last_time", newLastTimeLong)
                        .apply()
                }
            }
        } catch (_: Exception) {
        } finally {
            // The connection is released on success and on error. Network errors are swallowed, so
            // a failed poll just shows nothing this time.
            connection?.disconnect()
        }
    }
}
