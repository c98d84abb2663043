// Stand-in for OpenCV's Android loader, which ships only inside OpenCV's Android AAR: it loads the
// natives of org.openpnp:opencv, which carries the same org.opencv API for the JVM.
package org.opencv.android

object OpenCVLoader {
    /** Loads the OpenCV natives and answers whether that worked. */
    @JvmStatic
    fun initLocal(): Boolean = runCatching { nu.pattern.OpenCV.loadLocally() }.isSuccess
}
