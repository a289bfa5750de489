/*
 * Drives PdfViewerActivity under Robolectric as a device launch would and prints the state of its
 * screen. The top-level launch builds the activity from an Intent carrying the link, runs it
 * through setup, and then spins the main looper until loading has ended. start and every test in
 * PdfViewerActivityTest get their activity through launch.
 */
package com.meldalia.anuradha

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.rajat.pdfviewer.PdfRendererView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Does what `am start -n com.meldalia.anuradha/.PdfViewerActivity --es pdf_url URL` does on a device and prints
// what the screen then shows: mvn -q test -Dtest=Launcher -Dpdf_url=URL
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val activity = launch(System.getProperty("pdf_url")).get()
        val pdfView = activity.findViewById<PdfRendererView>(R.id.pdfView)
        val book = pdfView.visibility == View.VISIBLE
        println("Loading view shown: ${activity.findViewById<View>(R.id.loadingContainer).visibility == View.VISIBLE}")
        println("Book shown: $book, pages: ${if (book) pdfView.totalPageCount else 0}")
        println("Percentage: ${activity.findViewById<TextView>(R.id.tvPercentage).text}")
        println("Last toast: ${ShadowToast.getTextOfLatestToast()}")
    }
}

// Starts the activity with the Intent the app is given and runs the main looper until the download has ended.
fun launch(url: String?) = Robolectric.buildActivity(PdfViewerActivity::class.java,
    Intent(RuntimeEnvironment.getApplication(), PdfViewerActivity::class.java).apply { url?.let { putExtra("pdf_url", it) } })
    .setup().also {
        // The wait stops once the loading container is no longer shown or the activity is
        // finishing, so a missing link or a failed download also ends it; while neither holds, the
        // loop keeps polling.
        while (it.get().findViewById<View>(R.id.loadingContainer).isShown && !it.get().isFinishing) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Runs the tasks posted to the main looper for up to one more second of looper time, so
        // work delayed after loading has ended is done before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
