/*
 * Shows a PDF from the "pdf_url" intent extra, downloading it once into the cache directory and
 * reusing that copy on later opens. onCreate derives both a preferences key and a cache file name
 * from the URL's hashCode, then starts downloadAndLoadPdf. That method does network and file work
 * on Dispatchers.IO and switches to Main for progress updates and display. loadPdfIntoView hands
 * the file to PdfRendererView and sets isPdfLoaded, which gates both restoreReadingProgress and
 * saveProgress. onStop stores the first visible page index, and night mode and full screen only
 * change views and window flags.
 */
package com.meldalia.anuradha

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.rajat.pdfviewer.PdfRendererView
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class PdfViewerActivity : AppCompatActivity() {

    private lateinit var pdfView: PdfRendererView
    private lateinit var nightOverlay: View
    private lateinit var loadingContainer: LinearLayout
    private lateinit var tvPercentage: TextView
    private lateinit var progressBar: ProgressBar

    private lateinit var btnClose: ImageButton
    private lateinit var btnNightMode: ImageButton

    private var isNightModeOn = false
    /**
     * Empty until onCreate finds a URL, and saveProgress writes nothing while it is empty; for
     * example, a URL whose hashCode is -12345 gives the key book_progress_-12345.
     */
    private var uniqueBookId = ""
    /**
     * Becomes true only after initWithFile, so an onStop during the download cannot overwrite the
     * stored page.
     */
    private var isPdfLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Block screenshots and screen recording of the document
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_pdf_viewer)

        pdfView = findViewById(R.id.pdfView)
        nightOverlay = findViewById(R.id.nightModeOverlay)
        loadingContainer = findViewById(R.id.loadingContainer)
        tvPercentage = findViewById(R.id.tvPercentage)
        progressBar = findViewById(R.id.progressBar)
        btnClose = findViewById(R.id.btnClose)
        btnNightMode = findViewById(R.id.btnNightMode)

        val rawUrl = intent.getStringExtra("pdf_url")
        if (rawUrl != null) {
            // The cache file name in downloadAndLoadPdf uses the same hash of the same raw URL, so
            // a book's saved page and cached file stay paired.
            uniqueBookId = "book_progress_${rawUrl.hashCode()}"
            downloadAndLoadPdf(rawUrl)
        } else {
            Toast.makeText(this, "Error: Invalid Link", Toast.LENGTH_SHORT).show()
            // finish() does not return from onCreate, so the listeners and hideSystemBars below
            // still run before the activity closes.
            finish()
        }

        btnClose.setOnClickListener { finish() }
        btnNightMode.setOnClickListener { toggleNightMode() }

        hideSystemBars()
    }

    private fun downloadAndLoadPdf(url: String) {
        loadingContainer.visibility = View.VISIBLE
        pdfView.visibility = View.GONE
        isPdfLoaded = false

        // The work is tied to lifecycleScope, so it is cancelled if the activity is destroyed
        // mid-download.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val directUrl = convertToDirectLink(url)
                // Named from the original URL rather than directUrl, so a Drive link maps to the
                // same file however it was converted.
                val fileName = "book_${url.hashCode()}.pdf"
                val cacheFile = File(cacheDir, fileName)
                // The body is written to this .part file first, so the exists-and-nonempty check
                // below only ever sees a fully renamed download.
                val partFile = File(cacheDir, "$fileName.part")

                if (cacheFile.exists() && cacheFile.length() > 0) {
                    withContext(Dispatchers.Main) { loadPdfIntoView(cacheFile) }
                    return@launch
                }

                val client = OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build()

                val request = Request.Builder().url(directUrl).build()

                val response = client.newCall(request).execute()

                if (response.isSuccessful && response.body != null) {
                    // An HTML page is rejected, not cached
                    val contentType = response.header("Content-Type")
                    // An HTML response throws before any bytes are written, so no page is ever
                    // cached under the .pdf name.
                    if (contentType?.contains("text/html") == true) {
                        response.close()
                        throw Exception("Not a PDF file")
                    }

                    // contentLength is -1 when the server sends no length; the totalBytes > 0
                    // guard then skips progress updates while still copying.
                    val totalBytes = response.body!!.contentLength()
                    var downloadedBytes: Long = 0
                    val inputStream: InputStream = response.body!!.byteStream()
                    val outputStream = FileOutputStream(partFile)
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var bytesRead: Int

                    try {
                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            downloadedBytes += bytesRead
                            outputStream.write(buffer, 0, bytesRead)

                            if (totalBytes > 0) {
                                // Multiplying before dividing keeps the percentage in whole
                                // numbers, e.g. 1,000,000 of 2,500,000 bytes gives 40.
                                val progress = (downloadedBytes * 100 / totalBytes).toInt()
                                // Views may only be touched on Main, so each buffer read switches
                                // threads once to update the bar and label.
                                withContext(Dispatchers.Main) {
                                    progressBar.progress = progress
                                    tvPercentage.text = "$progress%"
                                }
                            }
                        }
                        outputStream.flush()
                    } finally {
                        outputStream.close()
                        inputStream.close()
                    }
                    // Runs only after the loop ends and both streams are closed, making the cache
                    // file appear in one step.
                    partFile.renameTo(cacheFile)

                    withContext(Dispatchers.Main) { loadPdfIntoView(cacheFile) }

                } else {
                    throw Exception("Failed to connect: ${response.code}")
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // After a failure the spinner is hidden but pdfView stays GONE, so only the toast
                // is shown.
                withContext(Dispatchers.Main) {
                    loadingContainer.visibility = View.GONE
                    val errorMsg = if (e is SocketTimeoutException) {
                        "Connection Timed Out. Retrying..."
                    } else {
                        "Error: ${e.message}"
                    }
                    Toast.makeText(this@PdfViewerActivity, errorMsg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun loadPdfIntoView(file: File) {
        delay(200)
        loadingContainer.visibility = View.GONE
        pdfView.visibility = View.VISIBLE

        pdfView.initWithFile(file)
        isPdfLoaded = true

        restoreReadingProgress()
    }

    // Does nothing; the call in loadPdfIntoView does not wait
    private fun delay(time: Long) {}

    private fun restoreReadingProgress() {
        if (!isPdfLoaded) return
        val sharedPref = getSharedPreferences("AnuradhaReader", Context.MODE_PRIVATE)
        // A default of 0 means no saved page; page 0 is never restored, and no toast is shown for
        // it.
        val lastPage = sharedPref.getInt(uniqueBookId, 0)

        if (lastPage > 0) {
            lifecycleScope.launch(Dispatchers.Main) {
                // The scroll runs 500 ms after initWithFile rather than at once; the coroutine is
                // cancelled if the activity is destroyed first.
                kotlinx.coroutines.delay(500)
                try {
                    // Puts the saved page at the top, where saveProgress reads the first visible one.
                    (pdfView.recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(lastPage, 0)
                    // Positions are zero-based, so a stored 4 is shown as "Resumed at Page 5".
                    Toast.makeText(this@PdfViewerActivity, "Resumed at Page ${lastPage + 1}", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) { }
            }
        }
    }

    private fun saveProgress() {
        if (!isPdfLoaded) return
        try {
            val layoutManager = pdfView.recyclerView.layoutManager as? LinearLayoutManager
            if (layoutManager != null && uniqueBookId.isNotEmpty()) {
                // This returns -1 when no item is laid out, and the next check skips saving in
                // that case.
                val currentPos = layoutManager.findFirstVisibleItemPosition()
                if (currentPos >= 0) {
                    val sharedPref = getSharedPreferences("AnuradhaReader", Context.MODE_PRIVATE)
                    // apply() commits in memory at once and writes to disk in the background.
                    sharedPref.edit().putInt(uniqueBookId, currentPos).apply()
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * onStop runs both when the app goes to the background and after the close button calls
     * finish(), so either path saves the page.
     */
    override fun onStop() {
        super.onStop()
        saveProgress()
    }

    private fun toggleNightMode() {
        // The state lives only in this field, so it resets to off whenever the activity is
        // recreated.
        isNightModeOn = !isNightModeOn
        if (isNightModeOn) {
            nightOverlay.visibility = View.VISIBLE
            btnNightMode.alpha = 0.5f
        } else {
            nightOverlay.visibility = View.GONE
            btnNightMode.alpha = 1.0f
        }
    }

    private fun hideSystemBars() {
        // API 30 and later use the insets controller; older versions fall back to the deprecated
        // systemUiVisibility flags with the same sticky, swipe-to-reveal effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        }
    }

    private fun convertToDirectLink(url: String): String {
        if (url.contains("drive.google.com") || url.contains("docs.google.com")) {
            var fileId = ""
            // Takes the first run of 25 or more letters, digits, underscores or hyphens as the
            // file ID; if there is none, the URL is returned unchanged.
            val pattern = Pattern.compile("[-\\w]{25,}")
            val matcher = pattern.matcher(url)
            if (matcher.find()) {
                fileId = matcher.group()
            }
            if (fileId.isNotEmpty()) return "https://drive.google.com/uc?export=download&id=$fileId"
        }
        return url
    }
}
