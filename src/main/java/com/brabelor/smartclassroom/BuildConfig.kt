/*
 * Declares the compile-time DEBUG flag that code reads from BuildConfig.
 */
package com.brabelor.smartclassroom

/** The build's flags, as Gradle would generate them; this is a debug build. */
object BuildConfig {
    const val DEBUG = true
}
