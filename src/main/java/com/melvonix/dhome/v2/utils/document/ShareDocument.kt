/*
 * Shows the PDF files found on external storage in a vertical RecyclerView. On creation it styles
 * the status bar and header, wires back navigation, binds ShareDocumentAdapter to the shared
 * shareDocumentObject list and calls refreshDocument. With no paths collected yet, that asks for
 * storage permissions. If they are granted, shareAsyncTask walks the storage tree in the
 * background to fill arrayList, then turns each path into a row and refreshes the adapter on the
 * main thread.
 */
package com.melvonix.dhome.v2.utils.document

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.melvonix.dhome.v2.utils.Calligrapher
import com.jaeger.library.StatusBarUtil
import java.io.File
import java.util.ArrayList

class ShareDocument : DHomeBaseActivity() {
    private lateinit var shareDocumentAdapter: ShareDocumentAdapter
    private val GALLERY_REQUEST = 20
    private var arrayList: ArrayList<String> = ArrayList()
    private var shareDocumentObject: ArrayList<ShareDocumentObject> = ArrayList()

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_document)

        StatusBarUtil.setTransparent(this)
        // The light status bar flag exists only from API 23 (M) on, so older devices keep only the
        // transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(this)

        changeIconColor(this, findViewById(R.id.leftIcon), R.color.blackColor)
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.titleTextView).text = "Upload document"

        // The adapter receives the same list instance that refreshDocument and onPostExecute clear
        // and refill before calling updateModel.
        shareDocumentAdapter = ShareDocumentAdapter(this, this, shareDocumentObject, findViewById(R.id.recyclerView))

        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = shareDocumentAdapter
        refreshDocument()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun refreshDocument() {
        // Only Search_Dir fills arrayList, so during onCreate it is always empty and this branch
        // asks for permissions. The else branch just rebuilds rows from paths already collected.
        if (arrayList.size == 0) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), GALLERY_REQUEST)
        } else {
            shareDocumentObject.clear()
            for (i in arrayList.indices) {
                // Keeps the text after the last slash: "/storage/emulated/0/Docs/a.pdf" gives
                // "a.pdf". A path with no slash gives -1 + 1 = 0, so the whole string is kept.
                val split = arrayList[i].substring(arrayList[i].lastIndexOf('/') + 1)
                shareDocumentObject.add(ShareDocumentObject(arrayList[i], split))
            }
            shareDocumentAdapter.updateModel(shareDocumentObject)
            shareDocumentAdapter.notifyDataSetChanged()
        }
    }

    private inner class shareAsyncTask(private val context: Context) : AsyncTask<Void, Void, Void?>() {
        private lateinit var progressDialog: PageProgressDialog

        override fun onPreExecute() {
            progressDialog = PageProgressDialog.show(context)
            super.onPreExecute()
        }

        /**
         * Runs off the main thread and only appends to arrayList. The list is read afterwards in
         * onPostExecute, once the scan has ended.
         */
        override fun doInBackground(vararg params: Void?): Void? {
            Search_Dir(Environment.getExternalStorageDirectory())
            return null
        }

        /**
         * Runs on the main thread after the scan. The progress dialog is dismissed only after the
         * adapter has been refreshed.
         */
        override fun onPostExecute(result: Void?) {
            shareDocumentObject.clear()
            for (i in arrayList.indices) {
                val split = arrayList[i].substring(arrayList[i].lastIndexOf('/') + 1)
                shareDocumentObject.add(ShareDocumentObject(arrayList[i], split))
            }
            shareDocumentAdapter.updateModel(shareDocumentObject)
            shareDocumentAdapter.notifyDataSetChanged()
            progressDialog.dismiss()
            super.onPostExecute(result)
        }

    }

    /**
     * Searches depth first, recursing into each subdirectory. A null listFiles result is skipped.
     * An exception stops only the current directory level, because each recursive call has its own
     * catch, so paths already added are kept.
     */
    private fun Search_Dir(dir: File) {

        try {
            val FileList = dir.listFiles()
            if (FileList != null) {
                for (i in FileList.indices) {
                    if (FileList[i].isDirectory) {
                        Search_Dir(FileList[i])
                    } else {
                        // The match is case sensitive, so "Report.PDF" is not collected.
                        if (FileList[i].name.endsWith(".pdf")) {
                            val add = FileList[i].toString()
                            arrayList.add(add)
                        }
                    }
                }
            }
        } catch (e: Exception) {
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            GALLERY_REQUEST -> {
                // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE because of the
                // order of the requested array.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareAsyncTask(this).execute()
                } else {
                    showToastMessage("Permission is Denied")
                }
            }
        }
    }

    companion object {
        var shareDocumentUUID: String? = null
        var shareDocumentName: String? = null
    }
}
