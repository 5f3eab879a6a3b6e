package stubs

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.melravel.lms.CallService
import com.melravel.lms.MainActivity
import com.melravel.lms.chat.ChatApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream

/**
 * Host glue, not a test: starts the server stand-in and runs the app in Robolectric the way Android
 * would. Study9Application is created, the WorkManager initialiser of the manifest runs, the user
 * signs in (what the web page does), MainActivity is launched (with -Durl=... as a deep link), the
 * CallService it starts is created, and what the app did is printed (-Dpush=text publishes a push
 * message to the device's topic on the push stand-in first); the screen goes to
 * target/screen.png. Run: mvn -q test -Dtest=StartApp -Durl=/dashboard
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class StartApp {
    @Test
    fun start() {
        FakeAndroidKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val serverUrl = app.getString(com.melravel.lms.R.string.server_url)
        val server = StubServer().apply { start(Uri.parse(serverUrl).port) }
        val push = PushServer().apply { start() }
        try {
            val user = runBlocking { ChatApiClient.getInstance(app).login(System.getProperty("user", "alice"), System.getProperty("password", "alice-pass")) }
            println("signed in: ${user.getOrNull()?.name ?: user.exceptionOrNull()?.message}")
            val intent = Intent(app, MainActivity::class.java)
            System.getProperty("url")?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(if (it.startsWith("/")) serverUrl + it else it) }
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup().visible()
            val activity = controller.get()
            System.getProperty("push")?.let { text ->
                // published to this device's topic; the app polls again when it comes back to the foreground
                push.publish("study9-" + app.getSharedPreferences("study9_prefs", 0).getString("device_id", null), text, "Study9", "$serverUrl/dashboard")
                controller.pause().resume()
            }
            shadowOf(app).nextStartedService?.let { Robolectric.buildService(CallService::class.java, it).create().startCommand(0, 1) }
            val end = System.currentTimeMillis() + 3000
            val expectedPolls = if (System.getProperty("push") != null) 3 else 2 // at start and on resume (+ the resume above)
            while (System.currentTimeMillis() < end && (server.log.none { it.startsWith("ws open") } || push.polls.size < expectedPolls)) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
            Thread.sleep(300)
            ShadowLooper.idleMainLooper()

            println("web view loaded: ${shadowOf(activity.webView).lastLoadedUrl}")
            val menu = activity.binding.bottomNav.menu
            println("bottom navigation: " + (0 until menu.size()).joinToString { menu.getItem(it).title.toString() })
            println("server saw: " + server.log.joinToString())
            println("push stand-in polled: " + push.polls.joinToString())
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            shadowOf(nm).allNotifications.forEach { println("notification: ${it.extras.getString("android.title")} - ${it.extras.getCharSequence("android.text")}") }

            val root: View = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/screen.png")
            FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: ${out.absolutePath}")
        } finally {
            CallService.instance?.onDestroy()
            server.shutdown()
            push.shutdown()
        }
    }
}
