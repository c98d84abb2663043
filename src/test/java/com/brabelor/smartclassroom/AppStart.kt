/*
 * Runs a command-driven session against the app: main runs this class through JUnit so that
 * Robolectric builds the environment, and run then reads commands until input ends. Each bridge
 * command is resolved by reflection to a @JavascriptInterface method, called through AppHost.call,
 * and answered with one printed line. A new toast is printed after the reply that raised it. The
 * process exit code is 0 only when the run succeeded.
 */
package com.brabelor.smartclassroom

import android.webkit.JavascriptInterface
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start: runs the real app with Robolectric as its host. Each line of standard input is a call
 * that the page makes on "NativeApp" (`METHOD ARG…`), made from a background thread while the main
 * looper runs; `grant PERMISSION` plays the user's tap in the permission dialog. End of input
 * destroys the activity.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        val controller = AppHost.start()
        val activity = controller.get()
        // Reports the URL the WebView was told to load at start.
        println("loaded ${shadowOf(AppHost.webView(activity)).lastLoadedUrl}")
        val bridge = AppHost.bridge(activity)!!
        // Remembers the toast already shown, so that only toasts raised by commands are printed.
        var toast = ShadowToast.getTextOfLatestToast()
        while (true) {
            val line = readlnOrNull()?.trim() ?: break
            if (line.isEmpty()) continue
            // "vibrate 500" gives name "vibrate" and argument "500". A bare "platform" gives an
            // empty argument, because the fallback is "".
            val name = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            val reply = runCatching {
                if (name == "grant") {
                    // "grant CAMERA" becomes android.permission.CAMERA, while a name containing a
                    // dot is used unchanged.
                    AppHost.answer(activity, if ('.' in argument) argument else "android.permission.$argument", true)
                    "granted"
                } else {
                    // The first annotated method with that name wins. An unknown name throws
                    // NoSuchElementException, which is printed as an error line.
                    val method = bridge.javaClass.methods.first {
                        it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java)
                    }
                    // Every parameter receives the same single argument. For example, "5000"
                    // becomes 5000L for a long, and a boolean accepts only "true" or "false",
                    // while anything else throws.
                    val arguments = method.parameterTypes.map<Class<*>, Any> {
                        when (it) {
                            Long::class.javaPrimitiveType -> argument.toLong()
                            Boolean::class.javaPrimitiveType -> argument.toBooleanStrict()
                            else -> argument
                        }
                    }
                    // A void method returns null through invoke and is reported as "done".
                    AppHost.call { method.invoke(bridge, *arguments.toTypedArray()) } ?: "done"
                }
            }.getOrElse { "error: ${it.cause ?: it}" }
            // Failures print the exception's cause if it has one, otherwise the exception itself.
            println(reply)
            // Texts are compared by value, so a second toast with the same text as the previous
            // one is not printed.
            if (ShadowToast.getTextOfLatestToast() != toast) {
                toast = ShadowToast.getTextOfLatestToast()
                println("toast: $toast")
            }
        }
        // End of input tears the activity down in lifecycle order.
        controller.pause().stop().destroy()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs through JUnit rather than calling run directly, because only
            // RobolectricTestRunner supplies the Android environment.
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
