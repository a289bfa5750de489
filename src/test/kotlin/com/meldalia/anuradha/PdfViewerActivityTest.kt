/*
 * Runs PdfViewerActivity end to end against a local MockWebServer serving PDFs built with PDFBox,
 * then checks the cache file, the views, the toasts and the window flags. Every test starts the
 * activity through launch from Launcher.kt, which returns only after loading has ended, so the
 * assertions see the state after the download. serve queues one response and returns its URL, and
 * the server is shut down after each test. The Drive test routes the JVM's connections through the
 * same server acting as a proxy and trusts its certificate through system properties, which it
 * restores afterwards.
 */
package com.meldalia.anuradha

import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.rajat.pdfviewer.PdfRendererView
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.security.KeyStore
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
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
    /**
     * JUnit builds a fresh instance for each test method, so each test gets a new server whose
     * responses go out in the order they were queued.
     */
    private val server = MockWebServer()

    @After fun stop() = server.shutdown()

    /**
     * Saves a document of blank default pages, which PDFBox makes US Letter size, into memory; the
     * stub renderer then reports that size for each page.
     */
    private fun pdf(pages: Int) = ByteArrayOutputStream().also { out ->
        PDDocument().use { document -> repeat(pages) { document.addPage(PDPage()) }; document.save(out) }
    }.toByteArray()

    /**
     * The default MockWebServer dispatcher ignores the path and hands out queued responses in
     * order, so the URL is only a name; the next request gets this body.
     */
    private fun serve(bytes: ByteArray): String {
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        return server.url("/book.pdf").toString()
    }

    private fun PdfViewerActivity.view(id: Int) = findViewById<View>(id)

    private fun PdfViewerActivity.book() = findViewById<PdfRendererView>(R.id.pdfView)

    private fun PdfViewerActivity.pages() = book().recyclerView.layoutManager as LinearLayoutManager

    @Test
    fun downloadsCachesAndShowsTheBook() {
        val bytes = pdf(3)
        val url = serve(bytes)
        val activity = launch(url).get()

        // The test expects the download to be stored in cacheDir under a name built from the URL's
        // String.hashCode, with the same bytes that were served.
        assertArrayEquals(bytes, File(activity.cacheDir, "book_${url.hashCode()}.pdf").readBytes())
        assertEquals("100%", activity.findViewById<TextView>(R.id.tvPercentage).text.toString())
        assertEquals(View.GONE, activity.view(R.id.loadingContainer).visibility)
        assertEquals(View.VISIBLE, activity.book().visibility)
        assertEquals(3, activity.book().totalPageCount)
    }

    @Test
    fun reopensADownloadedBookFromTheCache() {
        val url = serve(pdf(2))
        // The first launch downloads and caches the book, and requestCount of 1 below shows that
        // the second launch opened it without asking the server again.
        launch(url)
        val activity = launch(url).get()

        assertEquals(1, server.requestCount)
        assertEquals(2, activity.book().totalPageCount)
    }

    @Test
    fun resumesAtTheSavedPage() {
        val url = serve(pdf(10))
        // Scrolls to index 5, lets the main looper settle, and then pauses and stops the activity;
        // the toast in the second launch counts pages from 1, so index 5 reads as Page 6.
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
    fun opensADriveShareLinkFromItsFileId() {
        val id = "1aBcDeFgHiJkLmNoPqRsTuVwXyZ_-09"
        // A certificate issued for drive.google.com, so the mock server can present itself as that
        // host over TLS.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("drive.google.com").build()
        val trustStore = File.createTempFile("drive", ".p12")
        trustStore.outputStream().use { out ->
            KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("drive", certificate.certificate) }
                .store(out, "secret".toCharArray())
        }
        val properties = mapOf("trustStore" to trustStore.path, "trustStoreType" to "PKCS12", "trustStorePassword" to "secret")
        // Points JSSE at a PKCS12 trust store that holds only this certificate, so the client
        // accepts the mock server's handshake.
        properties.forEach { (key, value) -> System.setProperty("javax.net.ssl.$key", value) }
        val proxySelector = ProxySelector.getDefault()
        // The second argument makes the server act as a tunnelling proxy, so it answers a CONNECT
        // first and takes the TLS handshake after it.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
        // This response answers the CONNECT and then switches the socket to TLS; the PDF queued
        // next answers the request sent inside the tunnel.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END))
        serve(pdf(2))
        // Every connection the JVM opens, the app's included, now goes to the mock server as its
        // proxy.
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress(server.hostName, server.port)))
        try {
            val activity = launch("https://drive.google.com/file/d/$id/view?usp=sharing").get()

            // The first recorded request is the tunnel and the second is the download, whose path
            // shows the share link turned into a uc export URL with the same id.
            assertEquals("CONNECT drive.google.com:443 HTTP/1.1", server.takeRequest().requestLine)
            assertEquals("/uc?export=download&id=$id", server.takeRequest().path)
            assertEquals(2, activity.book().totalPageCount)
        } finally {
            ProxySelector.setDefault(proxySelector)
            properties.keys.forEach { System.clearProperty("javax.net.ssl.$it") }
        }
    }

    @Test
    fun closesWithoutALink() {
        val activity = launch(null).get()

        assertEquals("Error: Invalid Link", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reportsFailures() {
        // Each block relaunches with a different failure and reads the latest toast: a 404, no
        // response at all, an HTML page, and a body cut off mid-transfer.
        server.enqueue(MockResponse().setResponseCode(404))
        val activity = launch(server.url("/missing.pdf").toString()).get()

        assertEquals("Error: Failed to connect: 404", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.view(R.id.loadingContainer).visibility)
        assertEquals(View.GONE, activity.view(R.id.pdfView).visibility)

        // With NO_RESPONSE the server reads the request and never answers, so the client has to
        // time out.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        launch(server.url("/slow.pdf").toString())
        assertEquals("Connection Timed Out. Retrying...", ShadowToast.getTextOfLatestToast())

        server.enqueue(MockResponse().setBody("<html>").setHeader("Content-Type", "text/html"))
        launch(server.url("/page.pdf").toString())
        assertEquals("Error: Not a PDF file", ShadowToast.getTextOfLatestToast())
        server.enqueue(MockResponse().setBody("%PDF-1.4").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        launch(server.url("/cut.pdf").toString())
        // Every launch shares the application's cacheDir, so a partial download from the cut-off
        // response must not be left behind as a .pdf file.
        assertTrue(activity.cacheDir.list()!!.none { it.endsWith(".pdf") })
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

        // FLAG_SECURE keeps the window out of screenshots and screen recordings, and the insets
        // check expects both the status and navigation bars to be requested hidden.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        val bars = WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
        assertEquals(0, activity.window.insetsController!!.requestedVisibleTypes and bars)
        activity.view(R.id.btnClose).performClick()
        assertTrue(activity.isFinishing)
    }
}
