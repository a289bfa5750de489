package com.meldalia.anuradha

import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.rajat.pdfviewer.PdfRendererView
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PdfViewerActivityTest {
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    private fun pdf(pages: Int) = ByteArrayOutputStream().also { out ->
        PDDocument().use { document -> repeat(pages) { document.addPage(PDPage()) }; document.save(out) }
    }.toByteArray()

    private fun serve(bytes: ByteArray): String {
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        return server.url("/book.pdf").toString()
    }

    private fun PdfViewerActivity.view(id: Int) = findViewById<View>(id)

    private fun PdfViewerActivity.pages() = (view(R.id.pdfView) as PdfRendererView).recyclerView.layoutManager as LinearLayoutManager

    @Test
    fun downloadsCachesAndShowsTheBook() {
        val bytes = pdf(3)
        val url = serve(bytes)
        val activity = launch(url).get()

        assertArrayEquals(bytes, File(activity.cacheDir, "book_${url.hashCode()}.pdf").readBytes())
        assertEquals("100%", (activity.view(R.id.tvPercentage) as TextView).text.toString())
        assertEquals(View.GONE, activity.view(R.id.loadingContainer).visibility)
        val pdfView = activity.view(R.id.pdfView) as PdfRendererView
        assertEquals(View.VISIBLE, pdfView.visibility)
        assertEquals(3, pdfView.totalPageCount)
    }

    @Test
    fun reopensADownloadedBookFromTheCache() {
        val url = serve(pdf(2))
        launch(url)
        val activity = launch(url).get()

        assertEquals(1, server.requestCount)
        assertEquals(2, (activity.view(R.id.pdfView) as PdfRendererView).totalPageCount)
    }

    @Test
    fun resumesAtTheSavedPage() {
        val url = serve(pdf(10))
        launch(url).apply {
            get().pages().scrollToPositionWithOffset(5, 0)
            shadowOf(Looper.getMainLooper()).idle()
            pause().stop()
        }
        val activity = launch(url).get()

        assertEquals("Resumed at Page 6", ShadowToast.getTextOfLatestToast())
        assertEquals(5, activity.pages().findFirstVisibleItemPosition())
    }

    @Test
    fun closesWithoutALink() {
        val activity = launch(null).get()

        assertEquals("Error: Invalid Link", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reportsAServerError() {
        server.enqueue(MockResponse().setResponseCode(404))
        val activity = launch(server.url("/missing.pdf").toString()).get()

        assertEquals("Error: Failed to connect: 404", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.view(R.id.loadingContainer).visibility)
        assertEquals(View.GONE, activity.view(R.id.pdfView).visibility)
    }

    @Test
    fun nightModeDimsThePageAndTheButton() {
        val activity = launch(serve(pdf(1))).get()
        val button = activity.view(R.id.btnNightMode)

        button.performClick()
        assertEquals(View.VISIBLE, activity.view(R.id.nightModeOverlay).visibility)
        assertEquals(0.5f, button.alpha)
        button.performClick()
        assertEquals(View.GONE, activity.view(R.id.nightModeOverlay).visibility)
        assertEquals(1.0f, button.alpha)
    }

    @Test
    fun closeButtonClosesAndScreenIsProtected() {
        val activity = launch(serve(pdf(1))).get()

        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        activity.view(R.id.btnClose).performClick()
        assertTrue(activity.isFinishing)
    }
}
