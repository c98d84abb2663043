/*
 * Tests the WebView shell around the page: the first load and window flags, which navigations keep
 * the NativeApp bridge, how links outside the app are routed, the media permission flow, the file
 * chooser, small device helpers and lifecycle hooks. The three private classes at the bottom
 * record what the activity does with a permission request, a chooser callback and chooser
 * parameters. A new activity is built before each test.
 */
package com.brabelor.smartclassroom

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Vibrator
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView

    @Before
    fun start() {
        controller = AppHost.start()
        activity = controller.get()
        webView = AppHost.webView(activity)
    }

    @After
    fun stop() {
        if (!activity.isDestroyed) controller.pause().stop().destroy()
    }

    /**
     * These are getters, so each use reads the current bridge and clients, since navigation adds
     * or removes the bridge.
     */
    private val bridge get() = AppHost.bridge(activity) as MainActivity.NativeBridge
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient

    @Test
    fun startLoadsTheTerminalWithTheBridge() {
        assertEquals("https://classroom.example/teacher", shadowOf(webView).lastLoadedUrl)
        assertTrue(AppHost.bridge(activity) is MainActivity.NativeBridge)
        assertTrue(webView.settings.javaScriptEnabled)
        // The screen stays on from start until keepScreenOn(false) clears it.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun linksStayInTheShellOrOpenOutside() {
        // A page starting on another host loses the bridge, and returning to the app host restores
        // it.
        client.onPageStarted(webView, "https://sso.example/login", null)
        assertNull(AppHost.bridge(activity))
        client.onPageStarted(webView, "https://classroom.example/teacher", null)
        assertNotNull(AppHost.bridge(activity))

        // Set before the page loads, as WebView applies it from the next load on.
        assertFalse(client.shouldOverrideUrlLoading(webView, AppHost.request("https://sso.example/login")))
        assertNull(AppHost.bridge(activity))
        assertFalse(client.shouldOverrideUrlLoading(webView, AppHost.request("https://classroom.example/lesson")))
        assertNotNull(AppHost.bridge(activity))
        // An https URL off the app host is handled by the shell, which returns true and opens it
        // in another app with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, AppHost.request("https://other.example/page")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://other.example/page", opened.dataString)
        // intent: URLs are swallowed: handled, yet nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, AppHost.request("intent://scan")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // A host lookup failure on the main frame shows the network-error toast.
        client.onReceivedError(webView, AppHost.request("https://classroom.example/teacher"), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络连接异常"))
    }

    @Test
    fun linkWithNoAppToOpenItShowsAToast() {
        // checkActivities makes startActivity throw when nothing resolves the intent, which forces
        // the mailto link onto the no-app path.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, AppHost.request("mailto:teacher@school.example")))
        assertEquals("没有可打开该链接的应用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onlyHttpsPagesOnTheAppHostAndPortKeepTheBridge() {
        // Only https on the app host with the default port keeps the bridge, so plain http, port
        // 8443 and a host that merely begins with the app host are all refused.
        mapOf(
            "https://classroom.example:443/teacher" to true,
            "http://classroom.example/teacher" to false,
            "https://classroom.example:8443/teacher" to false,
            "https://classroom.example.evil.example/teacher" to false,
        ).forEach { (url, trusted) ->
            client.onPageStarted(webView, url, null)
            assertEquals(url, trusted, AppHost.bridge(activity) != null)
        }
    }

    @Test
    fun cameraRequestAsksForThePermissionAndTheAnswerGrantsIt() {
        // A camera request from the app origin asks for CAMERA and stays ungranted until the
        // dialog is answered.
        val request = MediaRequest("https://classroom.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(request)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertNull(request.granted)
        AppHost.answer(activity, Manifest.permission.CAMERA, granted = true)
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), request.granted)
    }

    @Test
    fun mediaRequestsAreDeniedGrantedAtOnceOrDropped() {
        // A foreign origin is denied at once, and so is MIDI sysex, a resource the shell grants to
        // no page.
        val untrusted = MediaRequest("https://other.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        chrome.onPermissionRequest(untrusted)
        assertTrue(untrusted.denied)
        val nothingGrantable = MediaRequest("https://classroom.example/", PermissionRequest.RESOURCE_MIDI_SYSEX)
        chrome.onPermissionRequest(nothingGrantable)
        assertTrue(nothingGrantable.denied)

        val refused = MediaRequest("https://classroom.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(refused)
        // Refusing RECORD_AUDIO denies the request and explains why in a toast.
        AppHost.answer(activity, Manifest.permission.RECORD_AUDIO, granted = false)
        assertTrue(refused.denied)
        assertEquals("需要摄像头和麦克风权限才能使用此功能", ShadowToast.getTextOfLatestToast())

        val cancelled = MediaRequest("https://classroom.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(cancelled)
        // A request cancelled before the answer gets neither grant nor deny. The answer still
        // grants RECORD_AUDIO to the app.
        chrome.onPermissionRequestCanceled(cancelled)
        AppHost.answer(activity, Manifest.permission.RECORD_AUDIO, granted = true)
        assertNull(cancelled.granted)
        assertFalse(cancelled.denied)

        // RECORD_AUDIO is already held from the previous step, so this request is granted after
        // one looper drain without a dialog, and audio switches to communication mode.
        val held = MediaRequest("https://classroom.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(held)
        shadowOf(activity.mainLooper).idle()
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), held.granted)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, activity.getSystemService(AudioManager::class.java).mode)
    }

    @Test
    fun fileChooserResultReachesThePage() {
        val replaced = Chosen()
        val chosen = Chosen()
        // A second chooser replaces the first, which is answered with null at once.
        chrome.onShowFileChooser(webView, replaced, ChooserParams())
        chrome.onShowFileChooser(webView, chosen, ChooserParams())
        assertTrue(replaced.answered && replaced.uris == null)
        val launched = shadowOf(activity).nextStartedActivityForResult
        val picked = Uri.parse("content://media/homework.jpg")
        // An OK result with data delivers that single URI to the waiting callback.
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), chosen.uris)

        val cancelled = Chosen()
        chrome.onShowFileChooser(webView, cancelled, ChooserParams())
        // A cancelled chooser answers with null.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.answered && cancelled.uris == null)
    }

    @Test
    fun deviceHelpersAnswerThePage() {
        val info = JSONObject(AppHost.call { bridge.getDeviceInfo() })
        assertEquals("android", info.getString("platform"))
        // The expected SDK is the level Robolectric runs this test at.
        assertEquals(35, info.getInt("sdk"))
        assertEquals("1.0.0", AppHost.call { bridge.getAppVersion() })
        AppHost.call { bridge.keepScreenOn(false) }
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // 200 characters are cut to the first 120 before the toast.
        AppHost.call { bridge.showToast("字".repeat(200)) }
        assertEquals("字".repeat(120), ShadowToast.getTextOfLatestToast())
        chrome.onConsoleMessage(ConsoleMessage("ready", "app.js", 7, ConsoleMessage.MessageLevel.LOG))
        // Console messages are logged under the "WebView" tag as the message followed by its line
        // number in brackets.
        assertEquals("ready [7]", ShadowLog.getLogsForTag("WebView").last().msg)
    }

    @Test
    fun vibrationIsClampedToOneToTwoThousandMilliseconds() {
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        // 5000 ms is clamped down to 2000 ms and 0 ms is raised to 1 ms.
        AppHost.call { bridge.vibrate(5000) }
        assertEquals(2000, vibrator.milliseconds)
        AppHost.call { bridge.vibrate(0) }
        assertEquals(1, vibrator.milliseconds)
    }

    @Test
    fun backResumeAndDestroyFollowTheLifecycle() {
        // Resuming at start already sent the page an app_resume event through JavaScript.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("{type:'app_resume'}"))
        shadowOf(webView).setCanGoBack(true)
        // With history the back press goes back in the WebView, and without history it finishes
        // the activity.
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        // Preparing audio capture switches to communication mode, and destroy returns audio to
        // normal.
        AppHost.call { bridge.prepareMediaCapture("audio") }
        val audio = activity.getSystemService(AudioManager::class.java)
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        controller.pause().stop().destroy()
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }

    /**
     * Records whether the shell granted the request, and with which resources, or denied it.
     */
    private class MediaRequest(private val origin: String, private vararg val asked: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources(): Array<String> = arrayOf(*asked)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    /**
     * answered tells a null answer apart from no answer at all.
     */
    private class Chosen : ValueCallback<Array<Uri>> {
        var answered = false
        var uris: Array<Uri>? = null
        override fun onReceiveValue(value: Array<Uri>?) { answered = true; uris = value }
    }

    /**
     * A single-file image chooser whose intent is a plain GET_CONTENT for images.
     */
    private class ChooserParams : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }
}
