// Stand-in for the device's PDF renderer (pdfium behind android.graphics.pdf.PdfRenderer), which does not run
// under Robolectric: a shadow with only the members that PdfRendererView calls. The page count and the page
// sizes come from the file itself, read with Apache PDFBox; a page renders plain white.
package stubs

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.io.RandomAccessReadBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject lateinit var renderer: PdfRenderer
    lateinit var sizes: List<Pair<Int, Int>>

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        sizes = Loader.loadPDF(RandomAccessReadBuffer(FileInputStream(input.fileDescriptor))).use { document ->
            document.pages.map { it.mediaBox.width.toInt() to it.mediaBox.height.toInt() }
        }
    }

    @Implementation fun getPageCount() = sizes.size

    /**
     * Lets any number of pages be open at once, while PdfRenderer throws IllegalStateException if
     * a page is opened before the current one is closed.
     */
    @Implementation
    fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, renderer), ClassParameter.from(Int::class.java, index))

    /**
     * Does nothing, while PdfRenderer.close also closes the ParcelFileDescriptor it was given and
     * leaves the renderer unusable.
     */
    @Implementation fun close() {}

    @Implements(PdfRenderer.Page::class)
    class ShadowPage {
        private var size = 0 to 0

        @Implementation
        fun __constructor__(renderer: PdfRenderer, index: Int) {
            size = Shadow.extract<ShadowPdfRenderer>(renderer).sizes[index]
        }

        @Implementation fun getWidth() = size.first
        @Implementation fun getHeight() = size.second
        @Implementation fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) = bitmap.eraseColor(Color.WHITE)
        @Implementation fun close() {}
    }
}
