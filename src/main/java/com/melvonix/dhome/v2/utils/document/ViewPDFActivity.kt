/*
 * Shows a PDF fetched over HTTP and lets the user save a copy of it. The URL and title live in the
 * companion object and must be set before the activity is created, because onCreate reads them
 * straight away. onCreate sets up the screen and starts DownloadPdf, which opens the connection
 * off the main thread and passes the stream to pdfViewScreen once it finishes. The download icon
 * only asks for storage permissions; onRequestPermissionsResult then builds a file name and starts
 * FileDownloaderAsyncTask with the same URL.
 */
package com.melvonix.dhome.v2.utils.document

import android.Manifest.permission
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityCompat
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.utils.Calligrapher
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.v2_activity_viewpdf.*
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class ViewPDFActivity : DHomeBaseActivity() {
    private var mProgressDlg: ProgressDialog? = null // Progress Dialog
    /**
     * Request code that onRequestPermissionsResult checks to recognise the answer to the download
     * icon's permission request.
     */
    private val GALLERY_REQUEST = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_viewpdf)

        // Transparent Status Bar
        StatusBarUtil.setTransparent(this)
        // The light status bar flag exists only from API 23; it darkens the status bar icons so
        // they stay visible over the transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView: View = window.decorView
            // >= 23
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // Calligrapher Setup
        val calligrapher = Calligrapher(this)
        calligrapher.setFont(this)

        // Change Image Color
        changeIconColor(this, leftIcon, R.color.blackColor)

        // Back Button Listener
        leftIcon.setOnClickListener { onBackPressed() }
        backTextView.setOnClickListener { onBackPressed() }

        // Set Screen Title
        titleTextView.text = "View PDF"
        // Keeps the default "View PDF" title when pdfTitle is null or empty.
        if(pdfTitle != null){
            if(pdfTitle!!.isNotEmpty()){
                titleTextView.text = pdfTitle
            }
        }

        subtitleImageView.visibility = View.VISIBLE
        subtitleImageView.setImageResource(R.drawable.v2_ic_download)

        //PDF Downloader and loader
        DownloadPdf().execute(pdfURL)

        // Only requests permissions here; the file download starts from the permission callback.
        subtitleImageView.setOnClickListener {
            ActivityCompat.requestPermissions(this@ViewPDFActivity, arrayOf(permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE), GALLERY_REQUEST)
        }
    }

    // Back Animation
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == GALLERY_REQUEST) {
            // Checks the current state of both permissions rather than reading grantResults, so
            // the download goes ahead whenever both are granted, including when they were granted
            // earlier.
            if (ActivityCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                // Downloader Manager
                SetupActivity.refreshUUID(this@ViewPDFActivity)
                val residenceName: String? = HomeFragment.selectedResidenceName
                // For example, title "Gate Pass" and residence "Block A" become
                // "Gate_Pass(Block_A).pdf"; a null title or residence shows up as the text "null"
                // in the name.
                var downloadFileName = "$pdfTitle($residenceName).pdf"
                downloadFileName = downloadFileName.replace(" ", "_")
                FileDownloaderAsyncTask(this@ViewPDFActivity, pdfURL!!, downloadFileName, "pdf").execute()
            }else {
                showToastMessage("Permission is Denied")
            }
        }
    }

    /**
     * Static, so the values are shared by every instance and stay set until they are overwritten.
     */
    companion object {
        var pdfURL: String? = null
        var pdfTitle: String? = null
    }

    /**
     * Inner class so it can reach mProgressDlg and the layout views; it keeps a reference to the
     * activity while it runs.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class DownloadPdf : AsyncTask<String, Void, InputStream?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            mProgressDlg = createProgressDialog(R.string.empty, R.string.title_loading)
            mProgressDlg?.setMessage("Loading...")
            mProgressDlg?.setCancelable(false)
            mProgressDlg?.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            mProgressDlg?.isIndeterminate = true
            mProgressDlg?.show()
        }

        override fun doInBackground(vararg urls: String): InputStream? {
            var inputStream: InputStream? = null
            try {
                val connection: HttpURLConnection = URL(urls[0]).openConnection() as HttpURLConnection
                // Only HTTP 200 yields a stream; any other code disconnects and returns null, as
                // does a malformed URL or an IO failure, and onPostExecute reports each of these
                // as "Unable to load PDF".
                if (connection.responseCode == 200) {
                    inputStream = BufferedInputStream(connection.inputStream)
                } else {
                    connection.disconnect()
                }
            }catch (e: MalformedURLException) {
                e.printStackTrace()
            }catch (e: IOException) {
                e.printStackTrace()
            }
            return inputStream
        }

        override fun onPostExecute(result: InputStream?) {
            super.onPostExecute(result)
            if (result == null) {
                showToastMessage("Unable to load PDF")
            } else {
                pdfViewScreen.fromStream(result).load()
            }
            // Dismissed after both the success and failure branches, so the non-cancelable dialog
            // never stays on screen.
            mProgressDlg?.dismiss()
        }
    }
}
