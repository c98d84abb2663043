// Robolectric shadow for WebChromeClient.FileChooserParams.parseResult, which hands on to the
// WebView provider that the JVM lacks: it reads the chooser's result as the provider does.
// Registered in robolectric.properties for the tests and the start.
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        /** The chosen URIs (the data URI, else the clip's), or null when cancelled or nothing came. */
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            data.data?.let { return arrayOf(it) }
            val clip = data.clipData ?: return null
            return Array(clip.itemCount) { clip.getItemAt(it).uri }
        }
    }
}
