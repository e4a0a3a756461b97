/*
 * Downloads one file from a URL into a folder named after the app inside the public Downloads
 * directory, then tells the user the outcome. onPreExecute shows a progress dialog, doInBackground
 * creates the folder and file and hands them to FileDownloader.downloadFile, and onPostExecute
 * dismisses the dialog, reads FileDownloader.downloadSuccess and shows a success or failure
 * dialog. On success it also posts a notification whose tap opens the saved file in a viewer
 * chosen by fileType. Dialogs are skipped for a finishing or destroyed Activity, while a
 * non-Activity context is never treated as gone.
 */
package com.melvonix.dhome.v2.utils.document

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Environment

import androidx.core.app.NotificationCompat

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.android.framework.ui.media.PageProgressDialog

import java.io.File
import java.io.IOException
import java.util.Random

/**
 * Task to download file using Async task and it will download in the background
 *
 * @param context The context
 * @param fileUrl The URL of the file
 * @param fileName The name assign to the file
 */
class FileDownloaderAsyncTask(@SuppressLint("StaticFieldLeak") private var context: Context,
                              private var fileUrl: String, private var fileName: String, private var fileType: String )
    : AsyncTask<Void, Void, Void>() {

    /**
     * The app folder under Downloads, set in doInBackground and read again in onPostExecute for
     * the dialog message and the notification path.
     */
    private var getFile: File? = null
    private var alreadyHave = true
    /**
     * Filled on first use by getNotificationManager so later lookups reuse the same service
     * instance.
     */
    var mNotificationManager: NotificationManager? = null
    /**
     * lateinit because it is assigned in onPreExecute, which AsyncTask runs before doInBackground
     * and onPostExecute.
     */
    private lateinit var progressDialog: PageProgressDialog

    override fun onPreExecute() {
        super.onPreExecute()
        progressDialog = PageProgressDialog.show(context)
    }

    override fun doInBackground(vararg params: Void?): Void? {

        val getDestinationDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val appName = context.resources.getString(R.string.app_name)

        getFile = File(getDestinationDirectory, appName)
        // The return value is ignored, so an existing folder makes mkdir return false and the
        // download still goes into that folder.
        getFile!!.mkdir()

        val secondFile = File(getFile, fileName)
        try {
            // An existing file with the same name is kept and then written by the download; an
            // IOException is only printed, and the download is still attempted.
            secondFile!!.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        FileDownloader.downloadFile(fileUrl, secondFile)
        alreadyHave = false

        return null
    }

    override fun onPostExecute(result: Void?) {
        super.onPostExecute(result)

        // Window calls are made only while the activity is alive, so nothing touches the window of
        // a finishing or destroyed activity.
        if (!isWindowGone()) progressDialog.dismiss()
        // The outcome comes from the static flag on FileDownloader after downloadFile has
        // returned, not from any state held by this task.
        if (FileDownloader.downloadSuccess) {

            val alertRequest = AlertDialog.Builder(this.context)
            alertRequest.setTitle("Downloaded")
            // The path shown is the app folder rather than the full file path; the full path goes
            // only to the notification.
            alertRequest.setMessage("$fileName successful" + "\n\nPath:\n" + getFile)
            alertRequest.setPositiveButton("OK", DialogInterface.OnClickListener { _, _ -> })
            val dialog = alertRequest.create()
            dialog.setCancelable(false)
            if (!isWindowGone()) dialog.show()

            val path = File(getFile, fileName).absolutePath
            createNotification(context, "Downloaded", fileName, path)

        }
        else {

            val alertRequest = AlertDialog.Builder(this.context)
            alertRequest.setTitle("Failed")
            alertRequest.setMessage("Failed to download $fileName")
            alertRequest.setPositiveButton("OK", DialogInterface.OnClickListener { _, _ -> })
            val dialog = alertRequest.create()
            dialog.setCancelable(false)
            if (!isWindowGone()) dialog.show()
        }

    }

    private fun isWindowGone(): Boolean {
        // A context that is not an Activity returns false here, so the dialogs are still shown
        // with it.
        val activity = context as? Activity ?: return false
        return activity.isFinishing || activity.isDestroyed
    }

    /**
     * Opens the given URI in any app that handles PDF, and when none exists asks whether to open a
     * store listing for a PDF reader instead.
     */
    private fun viewPdf(file: Uri) {

        val pdfIntent = Intent(Intent.ACTION_VIEW)
        pdfIntent.setDataAndType(
            file,
            "application/pdf"
        )
        // Create Intent to Open PDF in Intent
        try {
            context.startActivity(pdfIntent)

        } catch (e: ActivityNotFoundException) {

            val alertRequest = AlertDialog.Builder(context)
            alertRequest.setTitle("No Application Found")
            alertRequest.setMessage("Download pdf reader?")
            alertRequest.setCancelable(true)
            alertRequest.setPositiveButton("Yes", DialogInterface.OnClickListener { dailog, id ->

                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("market://details?id=com.adobe.reader")
                context.startActivity(intent)

            })
            alertRequest.setNegativeButton("No", null)
            val alert11 = alertRequest.create()
            alert11.show()

        }

    }

    private fun createNotification(context: Context, notificationTitle: String, notificationBody: String, path: String) {

        val appName = context.getString(R.string.app_name)

        val random = Random()
        // nextInt(341) returns 0 to 340, so ids fall in 15 to 355; two downloads that draw the
        // same id share a notification, and the later one replaces the earlier.
        val newValue = random.nextInt(341)
        val id = newValue + 15
        var intent = Intent(
            context,
            ViewFileActivity::class.java
        )

        // PNG files open in ViewFileImageActivity and every other type opens in ViewFileActivity.
        // Either one receives the path of the downloaded file.
        if (fileType == "png") {
            intent = Intent(
                context,
                ViewFileImageActivity::class.java
            )
        }

        intent.putExtra("path", path)

        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addParentStack(
            DashboardActivity::class.java
        )
        stackBuilder.addNextIntent(intent)

        val notification: Notification?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            val mNotificationManager = context
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            val importance = NotificationManager.IMPORTANCE_HIGH

            // From Android O on, a notification needs a channel; creating the same channel id on
            // each call keeps one channel, whose settings turn off sound, lights and vibration.
            val mChannel = NotificationChannel("io.dhome.android", appName, importance)
            mChannel.description = "no sound"
            mChannel.setSound(null, null)
            mChannel.enableLights(false)
            mChannel.lightColor = Color.BLUE
            mChannel.enableVibration(false)
            mChannel.importance = NotificationManager.IMPORTANCE_HIGH
            mNotificationManager.createNotificationChannel(mChannel)
            // Each download notification uses its id as the request code, so it gets its own
            // PendingIntent and keeps its own "path" extra.
            val resultPendingIntent = PendingIntent.getActivity(
                context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val mBuilder = NotificationCompat.Builder(context, "io.dhome.android")
            mBuilder.setSmallIcon(R.drawable.ic_app_notification)
            mBuilder.setContentTitle(notificationTitle)
            mBuilder.setContentIntent(resultPendingIntent)
            mBuilder.setContentText(notificationBody)
            mBuilder.priority = NotificationManager.IMPORTANCE_HIGH
            mBuilder.setAutoCancel(true)
            // Zero defaults keep the builder from adding sound, vibration or lights on top of the
            // silent channel.
            mBuilder.setDefaults(0)
            val nManager = this.getNotificationManager(context)
            nManager?.notify(id, mBuilder.build())
        }
        else {

            val resultPendingIntent = PendingIntent.getActivity(
                context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val mBuilder = NotificationCompat.Builder(context, "io.dhome.android")
            mBuilder.setSmallIcon(R.drawable.ic_app_notification)
            mBuilder.setContentTitle(notificationTitle)
            mBuilder.setContentIntent(resultPendingIntent)
            mBuilder.setContentText(notificationBody)
            // Before O there is no channel, so the priority set below marks the notification as
            // important; the DEFAULT_ALL set here is cleared again on the built notification.
            mBuilder.setDefaults(Notification.DEFAULT_ALL)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                mBuilder.priority = NotificationCompat.PRIORITY_HIGH

            } else {

                mBuilder.priority = Notification.PRIORITY_HIGH

            }

            mBuilder.setAutoCancel(true)
            val mNotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            notification = mBuilder.build()
            // Clearing defaults after build removes the sound, vibration and lights that
            // DEFAULT_ALL asked for, matching the silent channel used on newer versions.
            notification!!.defaults = 0

            mNotificationManager.notify(id, notification)

        }
    }

    /**
     * Method to get notification manager
     */
    fun getNotificationManager(getContext: Context): NotificationManager? {
        // The service is stored on the first call, and later calls return the stored instance even
        // when they pass a different context.
        if (mNotificationManager == null) {
            mNotificationManager = getContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return mNotificationManager
    }

}
