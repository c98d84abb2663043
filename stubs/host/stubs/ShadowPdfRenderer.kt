// Robolectric shadows for android.graphics.pdf.PdfRenderer and its Page, whose natives the JVM
// lacks: they hand on to Apache PDFBox to open, count, size and render the pages. Registered in
// robolectric.properties for the tests and the start.
package stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    lateinit var document: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The stream stays open: the descriptor belongs to the caller, who closes it.
        document = PDDocument.load(FileInputStream(input.fileDescriptor))
    }

    @Implementation
    protected fun getPageCount(): Int = document.numberOfPages

    /**
     * Opening a page is not refused while another page is still open or when the index is out of
     * range, though Android's renderer throws for both.
     */
    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(
        PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real),
        ClassParameter.from(Int::class.javaPrimitiveType, index),
    )

    /**
     * Closes only the PDFBox document, while Android's renderer also closes the descriptor it
     * owns.
     */
    @Implementation
    protected fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var document: PDDocument
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        document = Shadow.extract<ShadowPdfRenderer>(renderer).document
        this.index = index
    }

    // Sizes are in points (1/72 inch), as Android gives them.
    @Implementation
    protected fun getWidth(): Int = document.getPage(index).mediaBox.width.toInt()

    @Implementation
    protected fun getHeight(): Int = document.getPage(index).mediaBox.height.toInt()

    /** Draws the page over the bitmap's pixels, scaled to fill it (no clip, no transform). */
    @Implementation
    protected fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        // The mode is not checked and any bitmap config is drawn into, where Android throws for a
        // bad mode or a bitmap that is not ARGB_8888.
        val width = destination.width
        val height = destination.height
        val pixels = IntArray(width * height)
        destination.getPixels(pixels, 0, width, 0, 0, width, height)
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, width, height, pixels, 0, width)
        val graphics = image.createGraphics()
        PDFRenderer(document).renderPageToGraphics(
            index, graphics, width.toFloat() / getWidth(), height.toFloat() / getHeight(),
        )
        graphics.dispose()
        image.getRGB(0, 0, width, height, pixels, 0, width)
        destination.setPixels(pixels, 0, width, 0, 0, width, height)
    }

    @Implementation
    protected fun close() = Unit
}
