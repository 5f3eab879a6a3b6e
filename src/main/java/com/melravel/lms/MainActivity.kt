/*
 * Hosts the server's web app in a WebView and swaps it with native chat and settings fragments
 * chosen from a bottom navigation bar. onCreate builds the screen, WebView, permissions, network
 * watch and background polling in a fixed order, then picks the first page from an incoming-call
 * intent, a deep link, saved state or the server root. Page events, media and file requests,
 * downloads and fullscreen video all go through the WebView and chrome clients set up in
 * setupWebView. The companion's @JvmStatic functions take the activity as an argument and forward
 * to its private members, so result launchers, posted tasks and dialog listeners can reach them.
 * Flags such as customView, pendingWebPermissionRequest and swipeRefreshSuppressedByWeb are shared
 * between these paths and decide what back, refresh and permission results do.
 */
package com.melravel.lms

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.melravel.lms.chat.DebugLogger
import com.melravel.lms.chat.SettingsFragment
import com.melravel.lms.databinding.ActivityMainBinding
import com.melravel.lms.utils.SecurePreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    /**
     * Internal, not private, so other classes in the module can reach the views and the WebView
     * directly; like every lateinit here it stays unset when onCreate returns early for the PIN
     * lock.
     */
    internal lateinit var binding: ActivityMainBinding
    internal lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var bottomNav: BottomNavigationView
    /**
     * Set through setSwipeRefreshSuppressedFromWeb and cleared on every pause; while true,
     * pull-to-refresh stays off even at the top of the page.
     */
    private var swipeRefreshSuppressedByWeb = false

    /**
     * Read from resources on first use. isServerUrl accepts a url only if it starts with this text
     * and the next character is missing or one of '/', '?', '#': with serverUrl S, "S",
     * "S/dashboard" and "S?x" match, while "S.other" fails because the next character is '.'.
     */
    private val serverUrl by lazy { getString(R.string.server_url) }
    // A url is the server's when the server address ends where its path, query or fragment begins.
    private fun isServerUrl(url: String) = url.startsWith(serverUrl) && url.getOrNull(serverUrl.length) in listOf(null, '/', '?', '#')

    /**
     * onAvailable runs on a ConnectivityManager thread rather than the main thread, so the work is
     * handed to runOnUiThread as MainActivityTask with code 3.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            runOnUiThread(MainActivityTask(this@MainActivity, 3))
        }
    }

    /**
     * The next two hold the fullscreen video view and its callback between showCustomView and
     * hideCustomView; a non-null customView also steers back presses and picture-in-picture.
     */
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Orientation saved when fullscreen starts, restored when it ends.
     */
    private var originalOrientation: Int = 0
    /**
     * Keeps CallService.start to one successful call per activity instance, however often onResume
     * or the permission result runs.
     */
    private var callServiceStarted = false
    /**
     * Holds the WebView's file chooser callback until the chooser returns; it must be answered
     * once, with files or null, and is cleared after.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * A page's camera or microphone request waiting for the Android permission dialog; cleared
     * when that result arrives or the page cancels the request.
     */
    private var pendingWebPermissionRequest: PermissionRequest? = null

    companion object {
        /**
         * Volatile so reads from other threads see the latest write; updateCurrentChatroomId sets
         * it to the visible ChatFragment's room, or 0 when none is shown.
         */
        @Volatile
        @JvmStatic
        var currentChatroomId: Int = 0

        /**
         * True between onResume and onPause; volatile for the same cross-thread visibility.
         */
        @Volatile
        @JvmStatic
        var isAppInForeground: Boolean = false

        /**
         * Reloads only while the offline overlay is showing, so a page already on screen is not
         * reset.
         */
        @JvmStatic
        fun reloadIfOffline(activity: MainActivity) {
            if (activity.binding.errorOffline.root.visibility == View.VISIBLE) {
                activity.loadServerUrl()
            }
        }

        @JvmStatic
        fun requestOverlayPermissionCheck(activity: MainActivity) = activity.promptOverlayPermissionIfNeeded()

        @JvmStatic
        fun fetchLatestAppVersion(activity: MainActivity) = activity.fetchLatestAppVersion()

        @JvmStatic
        fun onCreateCheckForUpdate(activity: MainActivity) = activity.checkForAppUpdate()

        @JvmStatic
        fun reloadWebView(activity: MainActivity) = activity.webView.reload()

        /**
         * The dialog and which arguments are ignored; the signature matches a dialog click
         * callback so it can be wired to the overlay prompt's button.
         */
        @JvmStatic
        fun openOverlaySettings(activity: MainActivity, dialog: DialogInterface?, which: Int) =
            IncomingCallOverlay.openPermissionSettings(activity)

        /**
         * The pending request is taken and cleared before it is answered, so a late result cannot
         * answer it twice. fulfillWebPermissionRequest then grants only what is held now, and a
         * toast follows when audio was asked for and is still missing.
         */
        @JvmStatic
        fun onWebMediaPermissionResult(activity: MainActivity, result: Map<*, *>) = with(activity) {
            val pending = pendingWebPermissionRequest
            pendingWebPermissionRequest = null
            pending?.let {
                fulfillWebPermissionRequest(it)
                val audioRequested = it.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                val audioGranted = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.RECORD_AUDIO
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                if (audioRequested && !audioGranted) {
                    Toast.makeText(
                        this,
                        "Microphone permission is required for voice chat.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        @JvmStatic
        fun onAppPermissionsResult(activity: MainActivity, permissions: Map<*, *>) = with(activity) {
            // An empty result map counts as all granted, because all() on no values is true.
            val allGranted = permissions.values.all { it == true }
            if (!allGranted) {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_LONG).show()
            }
            // The call service starts whether or not the user granted anything.
            startCallService()
        }

        @JvmStatic
        fun onFileChooserResult(activity: MainActivity, result: ActivityResult) = with(activity) {
            // Nothing happens if no chooser is waiting. On success, several picks arrive in
            // clipData and take precedence; a single pick arrives in data. Cancellation or no data
            // passes null, which tells the page nothing was chosen.
            filePathCallback?.let { callback ->
                val results = if (result.resultCode == RESULT_OK) {
                    result.data?.clipData?.let { clipData ->
                        Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
                    } ?: result.data?.data?.let { arrayOf(it) }
                } else null
                callback.onReceiveValue(results)
                filePathCallback = null
            }
        }

        /**
         * A granted install permission re-runs the update check, which still returns early if a
         * check was already recorded in the last 24 hours.
         */
        @JvmStatic
        fun onInstallPermissionResult(activity: MainActivity, granted: Boolean) {
            if (granted) {
                activity.checkForAppUpdate()
            }
        }
    }

    /**
     * Hiding the offline overlay first keeps it from covering the page while it loads;
     * onReceivedError shows it again if the load fails with nothing rendered.
     */
    private fun loadServerUrl() {
        binding.errorOffline.root.visibility = View.GONE
        webView.loadUrl(serverUrl)
    }

    /**
     * Launchers must be registered while the activity is being constructed, before it starts,
     * which is why they are property initialisers. Each result goes to a MainActivityCallbacks
     * built with the index shown.
     */
    private val webMediaPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(), MainActivityCallbacks(this, 0)
    )

    private val appPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(), MainActivityCallbacks(this, 1)
    )

    private val fileChooserLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), MainActivityCallbacks(this, 2)
    )

    private val installPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(), MainActivityCallbacks(this, 3)
    )

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen must run before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        try {
            // PIN lock check
            val securePrefs = SecurePreferences.get(this)
            // A stored PIN sends the user to LockScreenActivity unless the launching intent
            // carries unlocked=true. finish() then return leaves binding, webView and the rest
            // unset, so onDestroy checks webView before touching it.
            if (securePrefs.getString("app_pin", null) != null
                && !intent.getBooleanExtra("unlocked", false)) {
                startActivity(Intent(this, LockScreenActivity::class.java))
                finish()
                return
            }

            binding = ActivityMainBinding.inflate(layoutInflater)
            setContentView(binding.root)
            webView = binding.webView
            progressBar = binding.progressBar
            swipeRefresh = binding.swipeRefresh
            bottomNav = binding.bottomNav

            // Drawing edge to edge means the app applies system bar and keyboard insets itself, in
            // setupWindowInsets.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            setupWindowInsets()

            // The WebView must be configured before any load call further down, so its client,
            // bridge and settings apply to the first page.
            setupWebView()
            setupSwipeRefresh()
            setupBottomNav()
            setupBackPress()
            requestEssentialPermissions()

            // Request overlay permission for incoming call overlay
            binding.root.post(MainActivityTask(this, 0))

            // The next four run on every creation: network watch, the unique periodic worker, a
            // device id that is kept once made, and one immediate poll.
            registerNetworkCallback()
            scheduleNtfyWorker()
            ensureDeviceId()
            pollNtfyImmediately()

            binding.errorOffline.btnRetry.setOnClickListener { loadServerUrl() }

            // Handle incoming call / deep link
            if (!handleIncomingCallIntent(intent)) {
                // Without saved state a deep link is used: first the intent's data Uri, then the
                // "url" extra. A path such as "/dashboard" becomes serverUrl + "/dashboard"; a
                // full server url is loaded as is; anything else falls back to the server root.
                if (savedInstanceState == null) {
                    val targetUrl = intent?.data?.toString()
                        ?: intent?.getStringExtra("url")
                    if (targetUrl != null && (isServerUrl(targetUrl) || targetUrl.startsWith("/"))) {
                        val fullUrl = if (targetUrl.startsWith("/")) "$serverUrl$targetUrl" else targetUrl
                        webView.loadUrl(fullUrl)
                    } else {
                        loadServerUrl()
                    }
                } else {
                    // After recreation the WebView's own history and page come back from the
                    // bundle written in onSaveInstanceState.
                    webView.restoreState(savedInstanceState)
                }
            }

            // Check for app updates after a delay (once per day)
            webView.postDelayed(MainActivityTask(this, 1), 5000)
        } catch (e: Exception) {
            // Any failure during setup is logged, and if the layout exists the server root is
            // still loaded so the screen is not left blank.
            DebugLogger.e("MainActivity", "Startup error", e)
            if (::binding.isInitialized) {
                try {
                    binding.errorOffline.root.visibility = View.GONE
                    if (::webView.isInitialized) {
                        webView.loadUrl(serverUrl)
                    }
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * The root is padded by the system bars, except that the bottom takes the larger of the bar
     * and the keyboard. With a 48 px navigation bar and an 800 px keyboard the bottom padding is
     * 800, which keeps page inputs above the keyboard.
     */
    private fun setupWindowInsets() {
        val root = binding.rootLayout
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, windowInsets ->
            val statusBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
            val bottom = maxOf(statusBars.bottom, imeInsets.bottom)
            view.setPadding(statusBars.left, statusBars.top, statusBars.right, bottom)
            windowInsets
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // Accept first- and third-party cookies
        CookieManager.getInstance().apply {
            // Third-party cookies are enabled per WebView, so this call needs the webView
            // instance.
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            mediaPlaybackRequiresUserGesture = false
            // File URLs cannot be loaded, but content Uris, such as those returned by the file
            // chooser, stay readable.
            allowFileAccess = false
            allowContentAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // Plain http resources inside an https page are never loaded.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        // Pages in this WebView see Study9Bridge as window.Study9Android.
        webView.addJavascriptInterface(Study9Bridge(this), "Study9Android")

        webView.webViewClient = object : WebViewClient() {
            // Every new load shows the bar from 0 and hides the offline overlay, so a retried load
            // starts clean.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
                progressBar.progress = 0
                binding.errorOffline.root.visibility = View.GONE
            }

            // Ends the pull-to-refresh spinner. flush writes cookies to storage so a login
            // survives the process being killed.
            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false

                CookieManager.getInstance().flush()
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                // Only 401 and 403 on the top-level page send the WebView back to the server root;
                // the same codes on images or scripts are ignored.
                val statusCode = errorResponse?.statusCode ?: return
                if ((statusCode == 401 || statusCode == 403) && request?.isForMainFrame == true) {
                    view?.loadUrl(serverUrl)
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Subresource failures are ignored. For the main page the page's own
                // onAndroidOfflineError hook runs first if it exists, and the native overlay
                // appears only when nothing has rendered, meaning contentHeight is 0.
                if (request?.isForMainFrame == true) {
                    view?.evaluateJavascript(
                        "if (typeof window.onAndroidOfflineError === 'function') window.onAndroidOfflineError();",
                        null
                    )
                    if (view?.contentHeight == 0) {
                        binding.errorOffline.root.visibility = View.VISIBLE
                    }
                }
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returning true cancels the WebView load, false lets it go ahead. Server urls
                // stay inside the app.
                val url = request?.url?.toString() ?: return false
                if (!isServerUrl(url)) {
                    // Other http or https links open in an external app through ACTION_VIEW.
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } else {
                        // Other schemes are also sent to ACTION_VIEW; if no app handles them the
                        // exception is dropped and the link does nothing.
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, request.url))
                        } catch (_: Exception) {}
                    }
                    return true
                }
                return false
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
                // The bar shows only while loading is between 1 and 99 percent, so it hides at 0
                // and at 100.
                progressBar.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                showCustomView(view, callback)
            }

            override fun onHideCustomView() {
                hideCustomView()
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallbackParam: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A chooser still open from an earlier request is answered with null before the
                // new callback replaces it.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = filePathCallbackParam

                // createIntent builds the picker from the page's accept types and
                // multiple-selection flag; returning false when no intent can be made tells the
                // WebView no chooser is shown.
                val intent = fileChooserParams?.createIntent()
                return if (intent != null) {
                    fileChooserLauncher.launch(intent)
                    true
                } else {
                    false
                }
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                // The WebView expects every request to be granted or denied; each branch below
                // ends in one of those or stores it as pending.
                if (request == null) return
                val resources = request.resources
                val wantsAudio = resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                val wantsVideo = resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                val hasAudio = ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.RECORD_AUDIO
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                val hasCamera = ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.CAMERA
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED

                // A request for neither audio nor video goes to fulfillWebPermissionRequest, which
                // grants only capture resources, so it ends in deny.
                if (!wantsAudio && !wantsVideo) {
                    fulfillWebPermissionRequest(request)
                    return
                }

                val needAudio = wantsAudio && !hasAudio
                val needCamera = wantsVideo && !hasCamera
                // If every capture wanted is already held, the request is answered now without any
                // dialog.
                if (!needAudio && !needCamera) {
                    fulfillWebPermissionRequest(request)
                    return
                }

                // The request waits here while only the missing Android permissions are asked for;
                // asking for both audio and video with neither held launches RECORD_AUDIO and
                // CAMERA together.
                pendingWebPermissionRequest = request
                val toRequest = mutableListOf<String>()
                if (needAudio) toRequest.add(Manifest.permission.RECORD_AUDIO)
                if (needCamera) toRequest.add(Manifest.permission.CAMERA)
                webMediaPermissionLauncher.launch(toRequest.toTypedArray())
            }

            // Drops the pending request only if it is the one the page cancelled, so the
            // permission result then has nothing to answer.
            override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                if (pendingWebPermissionRequest == request) {
                    pendingWebPermissionRequest = null
                }
            }
        }

        // Downloads go to DownloadManager in the public Downloads folder with the filename guessed
        // from the url, Content-Disposition and MIME type.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            val request = DownloadManager.Request(Uri.parse(url))
            request.setMimeType(mimetype)
            request.addRequestHeader("User-Agent", userAgent)
            // The WebView's cookies for that url and its User-Agent are copied onto the request,
            // since DownloadManager does not share the WebView's cookie store.
            CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
            request.setDescription("Downloading file...")
            request.setTitle(
                URLUtil.guessFileName(url, contentDisposition, mimetype)
            )
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimetype)
            )
            val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(this, "Download started", Toast.LENGTH_SHORT).show()
        }
    }

    /** Grants the requested capture resources whose Android permission is already held */
    private fun fulfillWebPermissionRequest(request: PermissionRequest) {
        // Each requested resource is granted only if its Android permission is held: audio needs
        // RECORD_AUDIO and video needs CAMERA. Any other resource type is never granted. An empty
        // result denies the whole request.
        val granted = mutableListOf<String>()
        for (resource in request.resources) {
            if (resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE) {
                if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.RECORD_AUDIO
                    ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                ) {
                    granted.add(resource)
                }
            } else if (resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE &&
                ContextCompat.checkSelfPermission(
                    this, Manifest.permission.CAMERA
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                granted.add(resource)
            }
        }
        // Exceptions from grant or deny are dropped.
        try {
            if (granted.isNotEmpty()) {
                request.grant(granted.toTypedArray())
            } else {
                request.deny()
            }
        } catch (_: Exception) {}
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun showCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        // A second show while a view is already up hides the current one and shows nothing new.
        if (customView != null) {
            hideCustomView()
            return
        }
        customView = view
        customViewCallback = callback
        // The current orientation is saved before forcing sensor landscape, so hideCustomView can
        // put it back.
        originalOrientation = requestedOrientation

        // Hide system bars for fullscreen
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        bottomNav.visibility = View.GONE
        progressBar.visibility = View.GONE
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        )

        // Landscape and keep-screen-on last only until hideCustomView clears them.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        binding.fullScreenContainer.visibility = View.VISIBLE
        binding.fullScreenContainer.addView(view, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
    }

    /**
     * Internal so code outside this class can turn pull-to-refresh off while the page needs
     * vertical drags; the state is applied at once rather than waiting for the next scroll.
     */
    internal fun setSwipeRefreshSuppressedFromWeb(suppressed: Boolean) {
        swipeRefreshSuppressedByWeb = suppressed
        applySwipeRefreshEnabledState()
    }

    /**
     * Refresh is allowed only when the web side has not suppressed it and the page is scrolled to
     * the top.
     */
    private fun applySwipeRefreshEnabledState() {
        swipeRefresh.isEnabled = !swipeRefreshSuppressedByWeb && webView.scrollY == 0
    }

    /**
     * Undoes showCustomView step by step. onCustomViewHidden tells the WebView the fullscreen view
     * is gone so the page leaves fullscreen too.
     */
    private fun hideCustomView() {
        binding.fullScreenContainer.visibility = View.GONE
        customView?.let {
            binding.fullScreenContainer.removeView(it)
        }
        customView = null
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        requestedOrientation = originalOrientation
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        WindowCompat.setDecorFitsSystemWindows(window, false)
        bottomNav.visibility = View.VISIBLE
    }

    private fun setupSwipeRefresh() {
        // Pull to refresh is routed through MainActivityCallbacks with index 0; the enabled state
        // is applied once now and then re-checked on every WebView scroll.
        swipeRefresh.setOnRefreshListener(MainActivityCallbacks<Any>(this, 0))
        swipeRefresh.setColorSchemeResources(
            R.color.primary
        )
        applySwipeRefreshEnabledState()
        // Repeats the rule of applySwipeRefreshEnabledState with the scroll value the listener
        // passes in.
        webView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            swipeRefresh.isEnabled = !swipeRefreshSuppressedByWeb && scrollY == 0
        }
    }

    private fun setupBottomNav() {
        // Returning true marks the tapped item as selected; the three web tabs reload their url on
        // each tap, even when it is already showing.
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> {
                    showWebView()
                    webView.loadUrl(serverUrl)
                    true
                }
                R.id.nav_chat -> {
                    showChatFragment()
                    true
                }
                R.id.nav_live -> {
                    showWebView()
                    webView.loadUrl("$serverUrl/dashboard#tab=live-sessions")
                    true
                }
                R.id.nav_dashboard -> {
                    showWebView()
                    webView.loadUrl("$serverUrl/dashboard")
                    true
                }
                R.id.nav_settings -> {
                    showSettingsFragment()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Brings the WebView back and throws away every fragment, with and without back stack entries,
     * so the fragments do not keep running hidden.
     */
    internal fun showWebView() {
        try {
            swipeRefresh.visibility = View.VISIBLE
            binding.fragmentContainer.visibility = View.GONE
            // Clear fragment back stack
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            val fragments = supportFragmentManager.fragments
            if (fragments.isNotEmpty()) {
                val tx = supportFragmentManager.beginTransaction()
                fragments.forEach { tx.remove(it) }
                tx.commit()
            }
        } catch (e: Exception) {
            DebugLogger.e("MainActivity", "showWebView failed", e)
        }
    }

    private fun setupBackPress() {
        // Back closes, in order, fullscreen video, then a fragment back stack entry, then web
        // history. Only when none apply does it finish; the callback is disabled first so no later
        // back press reaches it again.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    customView != null -> hideCustomView()
                    supportFragmentManager.backStackEntryCount > 0 ->
                        supportFragmentManager.popBackStack()
                    webView.canGoBack() -> webView.goBack()
                    isEnabled -> {
                        isEnabled = false
                        finish()
                    }
                }
            }
        })
    }

    private fun registerNetworkCallback() {
        // Watches any network with internet capability; the callback is removed in onDestroy.
        val cm = getSystemService(ConnectivityManager::class.java) ?: return
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        cm.registerNetworkCallback(request, networkCallback)
    }

    /**
     * Only permissions not yet held are requested, in one dialog. On Android 13 and later that
     * means notifications and image media; on older versions external storage instead. With none
     * missing the launcher is skipped.
     */
    private fun requestEssentialPermissions() {
        val permissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.RECORD_AUDIO)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_MEDIA_IMAGES
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.READ_MEDIA_IMAGES)
            }
        } else {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
        if (permissions.isNotEmpty()) {
            appPermissionLauncher.launch(permissions.toTypedArray())
        }
    }

    /** Ask the user to allow drawing over other apps, with a dialog leading to the settings screen */
    private fun promptOverlayPermissionIfNeeded() {
        // The dialog appears only while the app cannot draw over other apps; "Not Now" simply
        // dismisses it.
        if (!android.provider.Settings.canDrawOverlays(this)) {
            AlertDialog.Builder(this)
                .setTitle("Enable Incoming Call Overlay")
                .setMessage(
                    "Allow Acme Learn to display over other apps so incoming calls " +
                    "can appear on top of your lock screen and other apps."
                )
                .setPositiveButton("Open Settings", DialogClickListener(0, this))
                .setNegativeButton("Not Now", null)
                .show()
        }
    }

    /** Poll ntfy immediately */
    private fun pollNtfyImmediately() {
        // NtfyPoller.pollAndNotify runs on the IO dispatcher, off the main thread; it is called
        // from onCreate and from every onResume.
        CoroutineScope(Dispatchers.IO).launch {
            NtfyPoller.pollAndNotify(this@MainActivity)
        }
    }

    /** Schedule WorkManager for background ntfy polling (15min interval) */
    private fun scheduleNtfyWorker() {
        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val request = PeriodicWorkRequestBuilder<NtfyWorker>(
            15, TimeUnit.MINUTES
        ).build()
        // KEEP leaves an already scheduled "ntfy_poll" job untouched, so each launch does not
        // restart its timer.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "ntfy_poll",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    /** Ensure device_id is generated and stored */
    private fun ensureDeviceId() {
        // A random UUID is written once and never replaced here, so the id stays the same across
        // launches until app data is cleared.
        val prefs = getSharedPreferences("study9_prefs", MODE_PRIVATE)
        val existing = prefs.getString("device_id", null)
        if (existing == null) {
            val newId = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", newId).apply()
        }
    }

    /**
     * For a running activity, a relative path is first prefixed with serverUrl and only then
     * checked, so "/x" loads serverUrl + "/x" while a url on another host is ignored.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (handleIncomingCallIntent(intent)) return
        val targetUrl = intent?.data?.toString() ?: intent?.getStringExtra("url")
        if (targetUrl != null) {
            val fullUrl = if (targetUrl.startsWith("/")) "$serverUrl$targetUrl" else targetUrl
            if (isServerUrl(fullUrl)) {
                showWebView()
                webView.loadUrl(fullUrl)
            }
        }
    }

    /**
     * Returns true only when navigate_to_chat is true; callers then skip all url handling. A
     * missing chatroom_id becomes 0 and a missing envelope stays null.
     */
    private fun handleIncomingCallIntent(intent: Intent?): Boolean {
        val navigate = intent?.getBooleanExtra("navigate_to_chat", false) == true
        val chatroomId = intent?.getIntExtra("chatroom_id", 0) ?: 0
        val envelope = intent?.getStringExtra("incoming_envelope")
        com.melravel.lms.chat.DebugLogger.d(
            "MainActivity",
            "handleIncomingCallIntent navigate=$navigate chatroomId=$chatroomId envelope=${envelope != null}"
        )
        if (navigate) {
            showChatFragmentForIncomingCall(chatroomId, envelope)
            return true
        }
        return false
    }

    /**
     * Switches the screen to the fragment container and selects the chat tab before deciding which
     * fragment to show.
     */
    private fun showChatFragmentForIncomingCall(chatroomId: Int, envelope: String?) {
        com.melravel.lms.chat.DebugLogger.d(
            "MainActivity",
            "showChatFragmentForIncomingCall chatroomId=$chatroomId envelope=${envelope != null}"
        )
        try {
            swipeRefresh.visibility = View.GONE
            binding.fragmentContainer.visibility = View.VISIBLE
            bottomNav.selectedItemId = R.id.nav_chat

            val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
                as? com.melravel.lms.chat.ChatFragment
            com.melravel.lms.chat.DebugLogger.d(
                "MainActivity",
                "currentChat=" + (current != null) + " currentChatroomId=" + current?.chatroomId
            )

            // If a ChatFragment for the same room is already showing, it is kept and only handed
            // the envelope, so an open chat is not rebuilt.
            if (current != null && current.chatroomId == chatroomId) {
                com.melravel.lms.chat.DebugLogger.d("MainActivity", "Reusing existing ChatFragment")
                envelope?.let { current.setIncomingEnvelope(it) }
                return
            }

            // Otherwise the back stack is cleared and a new ChatListFragment is created for the
            // room and envelope.
            supportFragmentManager.popBackStackImmediate(
                null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(
                R.id.fragment_container,
                com.melravel.lms.chat.ChatListFragment.newInstanceForIncomingCall(chatroomId, envelope)
            )
            transaction.commit()
            com.melravel.lms.chat.DebugLogger.d("MainActivity", "Created new ChatListFragment for incoming call")
        } catch (e: Exception) {
            com.melravel.lms.chat.DebugLogger.e("MainActivity", "showChatFragmentForIncomingCall failed", e)
        }
    }

    /**
     * webView.onPause pauses the page's timers and media.
     */
    override fun onPause() {
        super.onPause()
        webView.onPause()
        isAppInForeground = false
        // Suppression from the page is dropped on pause, so pull-to-refresh does not stay off if
        // the page never turns it back on.
        swipeRefreshSuppressedByWeb = false
        if (::swipeRefresh.isInitialized) {
            applySwipeRefreshEnabledState()
        }
        com.melravel.lms.chat.DebugLogger.syncToServer(
            com.melravel.lms.chat.ChatApiClient.getInstance(this)
        )
    }

    /**
     * Each resume polls once more and tries the call service again; startCallService returns at
     * once after its first success.
     */
    override fun onResume() {
        super.onResume()
        webView.onResume()
        isAppInForeground = true
        updateCurrentChatroomId()
        pollNtfyImmediately()
        startCallService()
    }

    /**
     * If CallService.start throws, the flag stays false so the next onResume or permission result
     * tries again.
     */
    private fun startCallService() {
        if (callServiceStarted) return
        try {
            CallService.start(this)
            callServiceStarted = true
        } catch (e: Exception) {
            com.melravel.lms.chat.DebugLogger.e("MainActivity", "Failed to start CallService", e)
        }
    }

    /**
     * Any fragment other than ChatFragment, or none, sets 0.
     */
    private fun updateCurrentChatroomId() {
        val frag = supportFragmentManager.findFragmentById(R.id.fragment_container)
            as? com.melravel.lms.chat.ChatFragment
        currentChatroomId = frag?.chatroomId ?: 0
        com.melravel.lms.chat.DebugLogger.d("MainActivity", "updateCurrentChatroomId id=$currentChatroomId")
    }

    /**
     * Unregistering the network callback and destroying the WebView only happen when setup got far
     * enough to create them.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Nothing was set up when onCreate returned early (e.g. for the PIN lock screen)
        if (!::webView.isInitialized) return
        val cm = getSystemService(ConnectivityManager::class.java)
        cm?.unregisterNetworkCallback(networkCallback)
        webView.destroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The WebView writes its history into the bundle that onCreate later passes to
        // restoreState.
        webView.saveState(outState)
    }

    /**
     * Picture-in-picture is entered only while fullscreen video is showing.
     */
    @SuppressLint("NewApi")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (customView != null) {
            enterPictureInPictureMode()
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        // The bottom bar is hidden inside the picture-in-picture window and comes back when it
        // closes.
        bottomNav.visibility = if (isInPictureInPictureMode) View.GONE else View.VISIBLE
    }

    /**
     * Clears the fragment back stack and replaces the container with a new SettingsFragment each
     * time the tab is chosen.
     */
    private fun showSettingsFragment() {
        try {
            swipeRefresh.visibility = View.GONE
            binding.fragmentContainer.visibility = View.VISIBLE
            supportFragmentManager.popBackStackImmediate(
                null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.fragment_container, SettingsFragment())
            transaction.commit()
        } catch (e: Exception) {
            com.melravel.lms.chat.DebugLogger.e("MainActivity", "showSettingsFragment failed", e)
        }
    }

    internal fun showChatFragment() {
        try {
            val current = supportFragmentManager.findFragmentById(R.id.fragment_container)
            // If the chat list is already the top fragment with an empty back stack, nothing is
            // rebuilt; otherwise the stack is cleared and a fresh ChatListFragment replaces
            // whatever was there.
            if (current is com.melravel.lms.chat.ChatListFragment &&
                supportFragmentManager.backStackEntryCount == 0
            ) {
                return
            }
            swipeRefresh.visibility = View.GONE
            binding.fragmentContainer.visibility = View.VISIBLE
            supportFragmentManager.popBackStackImmediate(
                null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(
                R.id.fragment_container,
                com.melravel.lms.chat.ChatListFragment()
            )
            transaction.commit()
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "showChatFragment failed", e)
        }
    }

    /**
     * Runs only when online and at most once per 24 hours.
     */
    private fun checkForAppUpdate() {
        if (!com.melravel.lms.utils.NetworkUtils.isOnline(this)) return

        // Rate limit: check once per day
        val prefs = getSharedPreferences("study9_prefs", MODE_PRIVATE)
        val lastCheck = prefs.getLong("last_update_check", 0)
        // 86,400,000 ms is 24 × 60 × 60 × 1000. A first run reads the default 0, so the difference
        // is huge and the check goes ahead.
        if (System.currentTimeMillis() - lastCheck < 86_400_000) return
        // The timestamp is saved before any network work, so a failed or empty fetch still uses up
        // that day's check.
        prefs.edit().putLong("last_update_check", System.currentTimeMillis()).apply()

        // The network part runs on a plain background thread started with MainActivityTask code 2.
        Thread(MainActivityTask(this, 2)).start()
    }

    /**
     * Blocking HTTP with 10 second connect and read timeouts, so it must not run on the main
     * thread; the dialog is posted back through runOnUiThread.
     */
    private fun fetchLatestAppVersion() {
        var conn: java.net.HttpURLConnection? = null
        try {
            conn = java.net.URL("$serverUrl/api/app-version")
                .openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            // Only a 200 response is read; other codes, bad JSON and network failures end quietly
            // and show nothing.
            if (conn.responseCode == java.net.HttpURLConnection.HTTP_OK) {
                val body = conn.inputStream.bufferedReader()
                    .use { it.readText() }
                val json = org.json.JSONObject(body)
                // Missing fields fall back to versionCode 1, an empty apkUrl and size 0, so an
                // incomplete response never prompts.
                val latestVersion = json.optInt("versionCode", 1)
                val apkUrl = json.optString("apkUrl", "")
                val apkSize = json.optLong("apkSize", 0)
                val pkgInfo = packageManager.getPackageInfo(packageName, 0)
                val currentVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    pkgInfo.longVersionCode
                else
                    @Suppress("DEPRECATION") pkgInfo.versionCode.toLong()
                // Prompts only when the server's version code is strictly greater than the
                // installed one; on Android P and later the long version code is compared, earlier
                // the int one widened to long.
                if (latestVersion > currentVersion && apkUrl.isNotBlank()) {
                    runOnUiThread { showUpdateDialog(apkUrl, apkSize) }
                }
            }
        } catch (_: Exception) {
        } finally {
            // disconnect runs on every path, including failures.
            conn?.disconnect()
        }
    }

    /**
     * apkUrl is treated as a path and appended to serverUrl. A size of 0 or less leaves the size
     * out of the message; 5,242,880 bytes shows as "(5.0 MB)".
     */
    private fun showUpdateDialog(apkUrl: String, apkSize: Long) {
        val sizeStr = if (apkSize > 0) " (${formatBytes(apkSize)})" else ""
        AlertDialog.Builder(this)
            .setTitle("Update Available")
            .setMessage("A new version of Acme Learn is available.$sizeStr\n\nDownload now?")
            .setPositiveButton("Download") { _, _ ->
                val request = DownloadManager.Request(
                    Uri.parse("$serverUrl$apkUrl")
                )
                request.setTitle("Acme Learn Update")
                request.setDescription("Downloading latest version...")
                request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    "acme-learn-update.apk"
                )
                request.setMimeType("application/vnd.android.package-archive")
                val dm = getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                dm.enqueue(request)
                Toast.makeText(
                    this,
                    "Update download started",
                    Toast.LENGTH_SHORT
                ).show()
            }
            .setNegativeButton("Later", null)
            .show()
    }

    /**
     * Divides by 1,048,576 and keeps one decimal, using the default locale's decimal separator:
     * 1,572,864 bytes gives 1.5 MB.
     */
    private fun formatBytes(bytes: Long): String {
        val mb = bytes / (1024.0 * 1024.0)
        return "%.1f MB".format(mb)
    }
}
