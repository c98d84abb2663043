// Stand-in for OpenCV's Android Utils, which ships only inside OpenCV's Android AAR: it copies a
// Bitmap's pixels into an org.openpnp:opencv Mat.
package org.opencv.android

import android.graphics.Bitmap
import org.opencv.core.CvType
import org.opencv.core.Mat

/**
 * Reads any bitmap config through getPixels, so colours come out unpremultiplied; OpenCV's own
 * copy takes only ARGB_8888 or RGB_565 and keeps the stored premultiplied bytes.
 */
object Utils {
    /** Fills [mat] with the bitmap's pixels as an RGBA CV_8UC4 image. */
    @JvmStatic
    fun bitmapToMat(bitmap: Bitmap, mat: Mat) {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val rgba = ByteArray(pixels.size * 4)
        pixels.forEachIndexed { index, argb ->
            rgba[index * 4] = (argb shr 16).toByte()
            rgba[index * 4 + 1] = (argb shr 8).toByte()
            rgba[index * 4 + 2] = argb.toByte()
            rgba[index * 4 + 3] = (argb ushr 24).toByte()
        }
        mat.create(bitmap.height, bitmap.width, CvType.CV_8UC4)
        mat.put(0, 0, rgba)
    }
}
