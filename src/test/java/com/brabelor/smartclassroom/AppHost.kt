/*
 * Boots MainActivity under Robolectric on a simulated connected Wi-Fi network and gives callers
 * handles on its WebView, its "NativeApp" bridge, a way to call that bridge from a worker thread,
 * synthetic page requests and scripted permission answers. start must run first, and every other
 * helper takes the activity that start returns. Both call and answer drain the main looper before
 * they return, so work the app posted to the main thread has run by the time the caller checks
 * results.
 */
package com.brabelor.smartclassroom

import android.app.Activity
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.FutureTask
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.Shadows.shadowOf

/** Hosts the real app in Robolectric, as the start and the tests do. */
object AppHost {
    /** The address of the project's LAN namespace (lan/bin/java sets it). */
    val lanAddress: String = System.getProperty("lan.address", "192.168.77.1")

    /**
     * Gives Robolectric's ConnectivityManager a Wi-Fi network with the LAN address, then builds
     * MainActivity through create, start and resume.
     */
    fun start(): ActivityController<MainActivity> {
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val network = ShadowNetwork.newInstance(77)
        // Registered as connected and of Wi-Fi type, so connectivity queries made by the app find
        // an active network.
        shadowOf(manager).addNetwork(
            network,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        // A /24 prefix puts every host that shares the first three octets of lanAddress on the
        // same link as the device. The inbox test expects this address back as the inbox host.
        shadowOf(manager).setLinkProperties(
            network,
            LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(lanAddress), 24)) },
        )
        // setup drives the whole launch sequence, so the returned controller's activity is resumed
        // and its WebView has already been given its first URL.
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Expects the WebView to be the first child of the content view. Any other layout fails this
     * cast with ClassCastException.
     */
    fun webView(activity: Activity): WebView =
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    /** The object that MainActivity registered as "NativeApp". */
    fun bridge(activity: Activity): Any? = shadowOf(webView(activity)).getJavascriptInterface("NativeApp")

    /**
     * Runs [block] on a background thread, as the page's JavaScript thread calls the bridge, while
     * the main looper runs in step with the clock; [whileWaiting] runs on the main thread meanwhile.
     */
    fun <T> call(whileWaiting: () -> Unit = {}, block: () -> T): T {
        // FutureTask holds either the result or the thrown exception. get below rethrows a failure
        // wrapped in ExecutionException, which is why AppStart prints the cause.
        val task = FutureTask(block)
        Thread(task, "JavaBridge").start()
        while (!task.isDone) {
            // Advances Robolectric's clock by 10 ms and runs due main-thread tasks. Bridge code
            // that posts to the main thread and waits could otherwise never finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            whileWaiting()
            // The real sleep roughly matches the simulated step, so real-time waits in the worker,
            // such as socket timeouts, keep pace with the main looper's clock.
            Thread.sleep(10)
        }
        // A last drain runs whatever the worker posted just before it finished.
        shadowOf(Looper.getMainLooper()).idle()
        return task.get()
    }

    /** A main-frame request from the page. */
    fun request(url: String, method: String = "GET") = object : WebResourceRequest {
        // Every request counts as a main-frame, user-initiated, non-redirect navigation with no
        // headers, so only the URL and method vary between tests.
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Plays the user's answer in the system permission dialog to the last request for [permission]. */
    fun answer(activity: Activity, permission: String, granted: Boolean) {
        // Granting comes first so that checkSelfPermission below sees it. With granted false
        // nothing changes, and any permission not already held is reported as denied.
        if (granted) shadowOf(activity.application).grantPermissions(permission)
        val request = shadowOf(activity).lastRequestedPermission
        // With no pending request that includes this permission, only the grant and the looper
        // drain happen.
        if (request != null && permission in request.requestedPermissions) {
            // Each requested permission is reported from its current state. For example, a request
            // for CAMERA and RECORD_AUDIO where only CAMERA is held yields GRANTED, DENIED.
            val results = request.requestedPermissions.map {
                if (activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) PackageManager.PERMISSION_GRANTED
                else PackageManager.PERMISSION_DENIED
            }.toIntArray()
            // As the system's dispatch does, the request in flight ends before the answer arrives.
            ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
            // The result goes straight to the activity's callback, as the system would deliver it.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        }
        // Runs any work the callback posted, such as a toast or a WebView grant.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
