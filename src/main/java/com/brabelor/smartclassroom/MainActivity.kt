/*
 * Hosts a full-screen WebView that loads the classroom web app for the configured terminal and
 * gives its pages a JavaScript bridge named NativeApp for device info, vibration, permissions,
 * audio setup and the homework scanner. isTrustedAppUrl decides trust throughout: only https pages
 * on the base host and effective port get the bridge, camera and microphone grants, and locally
 * served scanner images. SSO pages stay inside the WebView without the bridge, and other links go
 * to external apps. System permission dialogs report back through activity result launchers, with
 * pendingPermissionRequest holding the web request until the answer arrives. onDestroy restores
 * the audio mode, closes the scanner and then destroys the WebView.
 */
package com.brabelor.smartclassroom

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Compared exactly with the request host in shouldOverrideUrlLoading, so a subdomain of
         * this host does not count as SSO and is handled as an external link.
         */
        const val SSO_HOST = "sso.example"
        /**
         * A getter, so isTrustedAppUrl parses it again on every call; its host and effective port
         * (443 here, since no port is given) define which pages are trusted.
         */
        val BASE_URL: String get() = "https://classroom.example"
        /**
         * Picks the path loaded at startup, and when it is "student", scannerCall refuses every
         * request.
         */
        val TERMINAL: String get() = "teacher"   // "student" | "teacher"
    }

    private lateinit var webView: WebView
    private lateinit var nativeBridge: NativeBridge
    /**
     * Holds at most one pending file chooser callback; each one is given a single value, a Uri
     * array or null, and then cleared.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * The web camera or microphone request waiting on the system dialog; it is answered and
     * cleared in permissionLauncher's callback, or cleared when the page cancels it.
     */
    private var pendingPermissionRequest: PermissionRequest? = null

    /**
     * Shared by onPermissionRequest and requestRuntimeMediaPermissions; in the second case no
     * request is pending, so the let block is skipped and the result is only applied to the app's
     * permissions.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val allGranted = permissions.values.all { it }
        pendingPermissionRequest?.let { request ->
            if (allGranted) {
                // Only camera and microphone resources are granted, and any other resource the
                // page asked for is dropped; if none remain, the request is denied.
                val grantable = request.resources.filter {
                    it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
                }.toTypedArray()
                if (grantable.isEmpty()) request.deny() else request.grant(grantable)
            } else {
                request.deny()
                Toast.makeText(this, "需要摄像头和麦克风权限才能使用此功能", Toast.LENGTH_SHORT).show()
            }
            pendingPermissionRequest = null
        }
    }

    /**
     * Only reports the outcome, because scannerCall has already returned an error, and the user
     * has to tap discover again.
     */
    private val lanPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        Toast.makeText(
            this,
            if (granted) "局域网权限已开启，请再次点击发现扫描仪" else "需要附近设备权限才能发现扫描仪，也可以手工输入设备 IP",
            Toast.LENGTH_LONG
        ).show()
    }

    // 文件选择回调
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Turns the chooser's result Intent into a Uri array, which is null when nothing can
            // be read from it.
            val uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            fileUploadCallback?.onReceiveValue(uris)
        } else {
            fileUploadCallback?.onReceiveValue(null)
        }
        fileUploadCallback = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws in a release build when the base URL is not https, stopping startup before any
        // page loads; debug builds may use http.
        require(Uri.parse(BASE_URL).scheme == "https" || BuildConfig.DEBUG) {
            "Release app requires an HTTPS SMART_CLASSROOM_BASE_URL"
        }

        // 保持屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // 内容布局延伸到状态栏和导航栏下方
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        )

        webView = WebView(this).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
        setContentView(webView)
        setupWebView()
        webView.loadUrl("$BASE_URL/$TERMINAL")
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = true
            // An https page cannot pull http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            useWideViewPort = true
            loadWithOverviewMode = true
            // With multiple windows off, links that ask for a new window load in this same
            // WebView.
            setSupportMultipleWindows(false)
            cacheMode = WebSettings.LOAD_DEFAULT
            safeBrowsingEnabled = true
        }
        // Remote inspection with desktop developer tools is enabled only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // The WebView keeps only cookies from the site it loads at the top level, and rejects
            // third-party ones.
            setAcceptThirdPartyCookies(webView, false)
        }

        nativeBridge = NativeBridge(this)
        // Added before the first load so the initial trusted page has it; onPageStarted removes it
        // again for untrusted pages.
        webView.addJavascriptInterface(nativeBridge, "NativeApp")

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // WebView applies an added or removed bridge from the next load on, so links set it
                // in shouldOverrideUrlLoading before their page loads. Here it is set again to
                // match the page that started, for loads that skip that method, such as a reload.
                if (url != null && isTrustedAppUrl(url)) {
                    view.addJavascriptInterface(nativeBridge, "NativeApp")
                } else {
                    view.removeJavascriptInterface("NativeApp")
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // 应用自身页面和 SSO 登录跳转留在 WebView 内
                if (isTrustedAppUrl(url)) {
                    view.addJavascriptInterface(nativeBridge, "NativeApp")
                    return false
                }
                // The SSO host stays inside the WebView but is not trusted, so its page loads
                // without the bridge.
                if (request.url.scheme == "https" && request.url.host == SSO_HOST) {
                    view.removeJavascriptInterface("NativeApp")
                    return false
                }
                // 外部链接交给系统应用打开
                if (request.url.scheme in setOf("http", "https", "mailto", "tel")) {
                    // runCatching absorbs the exception thrown when no installed app can handle
                    // the URL.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                        .onFailure { Toast.makeText(this@MainActivity, "没有可打开该链接的应用", Toast.LENGTH_SHORT).show() }
                    return true
                }
                // Returning true without launching anything cancels navigation for schemes such as
                // intent or javascript.
                return true
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                // Only a failed top-level page is reported; errors in images or scripts stay
                // silent.
                if (request.isForMainFrame) {
                    Toast.makeText(this@MainActivity, "网络连接异常，请检查网络后下拉或重新打开应用", Toast.LENGTH_LONG).show()
                }
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val url = request.url
                val path = url.path.orEmpty()
                val pagePrefix = "/__native-homework-scanner/pages/"
                val thumbnailPrefix = "/__native-homework-scanner/thumbnails/"
                if ((request.method == "GET") &&
                    isTrustedAppUrl(url.toString()) &&
                    (path.startsWith(pagePrefix) || path.startsWith(thumbnailPrefix))
                ) {
                    val isThumbnail = path.startsWith(thumbnailPrefix)
                    // pageId is the whole remainder of the path, passed through without further
                    // checks here.
                    val pageId = if (isThumbnail) path.removePrefix(thumbnailPrefix) else path.removePrefix(pagePrefix)
                    // Any exception from the file lookup becomes null, so the request falls
                    // through to a normal network load.
                    val file = runCatching {
                        nativeBridge.scannerPageFile(pageId, isThumbnail)
                    }.getOrNull()
                    // A missing file also falls through, since the base implementation returns
                    // null and the WebView fetches the URL itself.
                    if (file != null && file.isFile) {
                        return WebResourceResponse(
                            "image/jpeg",
                            null,
                            file.inputStream()
                        ).apply {
                            // no-store keeps scans out of the HTTP cache, and nosniff makes the
                            // WebView use the declared image/jpeg type as given.
                            responseHeaders = mapOf(
                                "Cache-Control" to "no-store",
                                "X-Content-Type-Options" to "nosniff"
                            )
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // 权限请求（摄像头/麦克风）
            override fun onPermissionRequest(request: PermissionRequest) {
                // Requests from any origin other than the trusted app are denied before the system
                // is asked for anything.
                if (!isTrustedAppUrl(request.origin.toString())) {
                    request.deny()
                    return
                }
                val resources = request.resources
                val needsCamera = resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                val needsMic = resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                val toRequest = mutableListOf<String>()
                if (needsCamera && !hasPermission(Manifest.permission.CAMERA)) toRequest += Manifest.permission.CAMERA
                if (needsMic && !hasPermission(Manifest.permission.RECORD_AUDIO)) toRequest += Manifest.permission.RECORD_AUDIO
                val grantable = resources.filter {
                    it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
                }.toTypedArray()
                // Three outcomes: nothing grantable is denied, permissions the app already holds
                // are granted at once, and missing ones are requested first and answered later in
                // permissionLauncher.
                if (grantable.isEmpty()) {
                    request.deny()
                } else if (toRequest.isEmpty()) {
                    // Audio is set to communication mode before a microphone grant, so the call
                    // starts in that mode.
                    if (needsMic) prepareCommunicationAudio()
                    request.grant(grantable)
                } else {
                    pendingPermissionRequest = request
                    permissionLauncher.launch(toRequest.toTypedArray())
                }
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                // The pending request is cleared only when it matches the cancelled one, so a
                // newer request is kept.
                if (pendingPermissionRequest == request) pendingPermissionRequest = null
            }

            // 文件选择
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A callback still open from an earlier chooser is answered with null before it is
                // replaced.
                fileUploadCallback?.onReceiveValue(null)
                fileUploadCallback = filePathCallback
                val intent = fileChooserParams.createIntent()
                fileChooserLauncher.launch(intent)
                // Returning true tells the WebView this activity owns the chooser, so the callback
                // must be answered later in fileChooserLauncher.
                return true
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                // Messages are logged only in debug builds, and returning true suppresses the
                // WebView's own console logging.
                if (BuildConfig.DEBUG) Log.d("WebView", "${consoleMessage.message()} [${consoleMessage.lineNumber()}]")
                return true
            }
        }
    }

    // ── NativeBridge: JS 调用原生能力 ────────────────────────────────────────
    class NativeBridge(private val activity: MainActivity) {
        private val homeworkScanner = HomeworkScannerBridge(activity)

        @JavascriptInterface
        fun getDeviceInfo(): String = JSONObject()
            .put("platform", "android")
            .put("version", Build.VERSION.RELEASE)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("model", Build.MODEL)
            .toString()

        @JavascriptInterface
        fun getAppVersion(): String =
            runCatching {
                // A null versionName or a failed lookup both produce "1.0.0".
                activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
            }.getOrNull() ?: "1.0.0"

        @JavascriptInterface
        fun vibrate(durationMs: Long) {
            // Clamps the request, so 5000 becomes 2000 and 0 or a negative value becomes 1.
            val safeDuration = durationMs.coerceIn(1, 2000)
            // API 31 and later reach the default vibrator through VibratorManager; older versions
            // use Vibrator, which may be absent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibrator = activity.getSystemService(VibratorManager::class.java).defaultVibrator
                vibrator.vibrate(VibrationEffect.createOneShot(safeDuration, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                activity.getSystemService(Vibrator::class.java)
                    ?.vibrate(VibrationEffect.createOneShot(safeDuration, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }

        @JavascriptInterface
        fun keepScreenOn(on: Boolean) {
            activity.runOnUiThread {
                if (on) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        @JavascriptInterface
        fun showToast(message: String) {
            // Text from the page is cut to 120 characters before it is shown.
            activity.runOnUiThread { Toast.makeText(activity, message.take(120), Toast.LENGTH_SHORT).show() }
        }

        @JavascriptInterface
        fun checkMediaPermissions(): String {
            val camera = activity.hasPermission(Manifest.permission.CAMERA)
            val microphone = activity.hasPermission(Manifest.permission.RECORD_AUDIO)
            // Built by string template; the Boolean values print as true or false, so the result
            // is valid JSON.
            return "{\"camera\":$camera,\"microphone\":$microphone}"
        }

        @JavascriptInterface
        fun requestMediaPermissions() {
            val permissions = mutableListOf<String>()
            if (!activity.hasPermission(Manifest.permission.CAMERA)) permissions += Manifest.permission.CAMERA
            if (!activity.hasPermission(Manifest.permission.RECORD_AUDIO)) permissions += Manifest.permission.RECORD_AUDIO
            if (permissions.isNotEmpty()) {
                // Uses the plain request API rather than permissionLauncher, so no pending web
                // request is touched by the result.
                ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), 1001)
            }
        }

        @JavascriptInterface
        fun prepareMediaCapture(kind: String): String {
            // A substring match, so "audio" or "audio+video" switches audio mode before the
            // permission prompt is queued.
            if (kind.contains("audio")) activity.prepareCommunicationAudio()
            activity.runOnUiThread { activity.requestRuntimeMediaPermissions(kind) }
            // Returns the same fixed capture settings whatever kind is passed.
            return "{\"platform\":\"android\",\"sampleRate\":48000,\"channelCount\":1," +
                "\"echoCancellation\":true,\"noiseSuppression\":true,\"autoGainControl\":true}"
        }

        @JavascriptInterface
        fun scannerCall(request: String): String {
            if (TERMINAL == "student") {
                return JSONObject()
                    .put("ok", false)
                    .put("error", "学生端不开放扫描仪连接")
                    .toString()
            }

            // Malformed JSON yields an empty method, and the request is still forwarded to the
            // scanner.
            val method = runCatching { JSONObject(request).optString("method") }
                .getOrDefault("")
            // Discovery needs the LAN permission: the prompt is started asynchronously and an
            // error is returned right away so the page can ask the user to retry.
            if (method == "discover" && !activity.hasLanPermission()) {
                activity.requestLanPermission()
                return JSONObject()
                    .put("ok", false)
                    .put("error", "请允许附近设备权限后再次点击发现；也可以手工输入扫描仪 IP")
                    .toString()
            }

            return homeworkScanner.call(request)
        }

        /**
         * Used by shouldInterceptRequest to map a virtual image path to a file.
         */
        fun scannerPageFile(pageId: String, thumbnail: Boolean): File =
            if (thumbnail) homeworkScanner.thumbnailFile(pageId) else homeworkScanner.pageFile(pageId)

        /**
         * Called from onDestroy before the WebView is destroyed.
         */
        fun close() = homeworkScanner.close()
    }

    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * API 33 and later use NEARBY_WIFI_DEVICES for local network scanning; older versions need
     * fine location.
     */
    private fun lanPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.NEARBY_WIFI_DEVICES
        else
            Manifest.permission.ACCESS_FINE_LOCATION

    private fun hasLanPermission(): Boolean = hasPermission(lanPermission())

    /**
     * Posted to the UI thread because scannerCall runs on the bridge thread.
     */
    private fun requestLanPermission() = runOnUiThread {
        lanPermissionLauncher.launch(lanPermission())
    }

    /**
     * Sets communication mode on every call; the focus request is built once, then reused and
     * requested again each time, and the listener ignores focus changes.
     */
    private fun prepareCommunicationAudio() {
        runOnUiThread {
            val audioManager = getSystemService(AudioManager::class.java)
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            if (audioFocusRequest == null) {
                val attrs = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener { }
                    .build()
            }
            audioFocusRequest?.let { audioManager.requestAudioFocus(it) }
        }
    }

    /**
     * Reached through prepareMediaCapture on the UI thread, and asks only for the permissions that
     * kind names and the app lacks.
     */
    private fun requestRuntimeMediaPermissions(kind: String) {
        val permissions = mutableListOf<String>()
        if (kind.contains("video") && !hasPermission(Manifest.permission.CAMERA)) {
            permissions += Manifest.permission.CAMERA
        }
        if (kind.contains("audio") && !hasPermission(Manifest.permission.RECORD_AUDIO)) {
            permissions += Manifest.permission.RECORD_AUDIO
        }
        if (permissions.isNotEmpty()) permissionLauncher.launch(permissions.toTypedArray())
    }

    /**
     * Undoes prepareCommunicationAudio; when no focus was requested, only the mode is reset to
     * normal.
     */
    private fun releaseCommunicationAudio() {
        val audioManager = getSystemService(AudioManager::class.java)
        audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
        audioManager.mode = AudioManager.MODE_NORMAL
        audioFocusRequest = null
    }

    private fun isTrustedAppUrl(rawUrl: String): Boolean = runCatching {
        val target = Uri.parse(rawUrl)
        val base = Uri.parse(BASE_URL)
        target.scheme == "https" && target.host == base.host &&
            effectivePort(target) == effectivePort(base)
    }.getOrDefault(false)

    private fun effectivePort(uri: Uri): Int =
        if (uri.port >= 0) uri.port else if (uri.scheme == "https") 443 else 80

    // 支持物理返回键回退 WebView 历史
    override fun onBackPressed() {
        // The back key walks WebView history first and leaves the activity only when that history
        // is empty.
        if (webView.canGoBack()) webView.goBack()
        else super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // The page is told about the resume only if it has defined window.onNativeEvent.
        webView.evaluateJavascript(
            "if(window.onNativeEvent) window.onNativeEvent({type:'app_resume'})", null
        )
    }

    override fun onPause() {
        webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Audio and the scanner are released first, and the WebView, which still holds the bridge,
        // is destroyed last.
        releaseCommunicationAudio()
        nativeBridge.close()
        webView.destroy()
        super.onDestroy()
    }
}
