/*
 * Shows a student's health QR code, colours it by health status from API responses, and saves a
 * screenshot of the card to the Downloads folder. The QR content is a comma-joined string of five
 * UUIDs read from static fields of EditChildProfileActivity and HomeFragment, rebuilt in onResume
 * and again inside onResponseAPI whenever the shown code must be refreshed. onResponseAPI handles
 * two api names: "GetUserTemp" sets a red, green or grey status from a temperature compared with
 * residenceNormalTemp, and "FormList2" picks the first enabled form entry and layers status,
 * temperature, quarantine and expiry checks over one another. The submit button only asks for
 * storage permissions. The capture, JPEG write and notification run in onRequestPermissionsResult,
 * then the screen closes.
 */
package com.melvonix.dhome.v2.createqr

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.edit.EditChildProfileActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.document.ViewFileImageActivity
import com.google.gson.GsonBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.jaeger.library.StatusBarUtil
import com.journeyapps.barcodescanner.BarcodeEncoder

import github.nisrulz.screenshott.ScreenShott

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Screen that renders and exports the student health QR. API results arrive through onResponseAPI
 * with an api name that selects the handling branch. All status changes are made by overwriting
 * the same views (buttonLinearLayout, messageQR, statusQR, qrImageView, submitButton), so
 * whichever block runs last decides what the user sees.
 */
class CreateQRHealthStudentActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult. Results
     * carrying any other code are ignored by this screen.
     */
    private val STORAGE_REQUEST = 10

    /**
     * Shared by every instance of the screen and readable from other classes, so values set
     * elsewhere apply to all later responses.
     */
    companion object{
        /**
         * Number of days added to the last temperature update time to get the quarantine end. Null
         * skips the shift, so the end equals the update time itself, and the default 0 gives the
         * same result.
         */
        var residenceQuarantineDays: Int? = 0
        /**
         * Threshold for a high temperature, compared with >=. With 37.5, a reading of 37.5 counts
         * as high and 37.4 as normal. Null makes every reading take the normal branch.
         */
        var residenceNormalTemp: Double? = 37.5
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE stops the system from taking screenshots of this window and from showing its
        // content in the recent-apps preview.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.v2_activity_createqr_health_student)

        //transparent statusbar
        StatusBarUtil.setTransparent(this)
        //dark statusbar icons
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Replaces all system UI flags with only the light-status-bar flag, so the status bar
            // icons turn dark over the transparent bar. This needs API 23, hence the version
            // check.
            val decorView: View = getWindow().getDecorView()
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(this)

        val leftIcon : ImageView = findViewById(R.id.leftIcon)
        changeIconColor(this, leftIcon,  R.color.blackColor)

        // Both back controls go through onBackPressed, so they get the same fade transition as the
        // system back key.
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }

        //go back
        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }

        //change title
        findViewById<TextView>(R.id.titleTextView).text = getString(R.string.print_student_qr)

        // The button does not save anything itself. The capture and save happen in
        // onRequestPermissionsResult, which Android also calls at once with a granted result when
        // both permissions are already held.
        findViewById<Button>(R.id.submitButton).setOnClickListener {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), STORAGE_REQUEST)
        }

        //change name detail
        findViewById<TextView>(R.id.studentName).text = EditChildProfileActivity.childName

        //change school detail
        findViewById<TextView>(R.id.studentSchool).text = EditChildProfileActivity.childSchoolName

        //change school year
        findViewById<TextView>(R.id.studentSchoolYear).text = EditChildProfileActivity.childSchoolYearUUID

        //change class
        findViewById<TextView>(R.id.studentClass).text = EditChildProfileActivity.childClassName

        //change id
        findViewById<TextView>(R.id.studentStudentID).text = EditChildProfileActivity.childStudentNumber
    }

    /**
     * Rebuilds the QR each time the screen comes to the front, so UUIDs changed on other screens
     * while this one was hidden are picked up.
     */
    override fun onResume() {
        super.onResume()

        // Runs before any of the shared UUID fields below are read.
        SetupActivity.refreshUUID(this)
        val UUIDOrgnisation = EditChildProfileActivity.childSchoolUUID

        var UUIDUnit = HomeFragment.selectedUnitUUID

        // Both null and the "no_unit_uuid" marker become the literal text "null". Because of this,
        // the string always has exactly five comma-separated fields in a fixed order. A null
        // organisation UUID also prints as "null", through Kotlin string templates. Example: org
        // "A", unit null, child "C", family "F", holder "H" gives "A,null,C,F,H".
        if(UUIDUnit == null || UUIDUnit == "no_unit_uuid") UUIDUnit = "null"

        var UUIDChild = EditChildProfileActivity.childUUID
        if (UUIDChild == null) UUIDChild = "null"
        var UUIDChildFamily = EditChildProfileActivity.childFRID

        if (UUIDChildFamily == null) UUIDChildFamily = "null"
        var UUIDHolder = HomeFragment.selectedUUID
        if (UUIDHolder == null) UUIDHolder = "null"

        val data = "$UUIDOrgnisation,$UUIDUnit,$UUIDChild,$UUIDChildFamily,$UUIDHolder"
        // Asks for a 500×500 QR. If encoding fails, generateQR returns null, and
        // setImageBitmap(null) leaves the image view empty.
        val bitmap = generateQR(data, 500, 500)
        findViewById<ImageView>(R.id.qrImageView).setImageBitmap(bitmap)
    }

    /**
     * The fade transition is set after super.onBackPressed() so it applies to the transition that
     * call starts.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Encodes the text into a QR bit matrix of the requested size and renders it as a
     * black-and-white bitmap. The launcher icon is decoded and passed to mergeBitmaps together
     * with the rendered code. A WriterException is logged, and the method returns null instead of
     * throwing.
     */
    private fun generateQR(data: String, width: Int, height: Int): Bitmap? {
        val writer = MultiFormatWriter()
        return try {
            val matrix = writer.encode(data, BarcodeFormat.QR_CODE, width, height)
            val encoder = BarcodeEncoder()

            val icon = BitmapFactory.decodeResource(
                resources,
                R.mipmap.ic_launcher
            )

            val bitmap = encoder.createBitmap(matrix)

            mergeBitmaps(icon, bitmap)
        } catch (e: WriterException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Creates a new bitmap with the QR code's width, height and pixel config, then draws the QR
     * onto it at the origin with an identity matrix. The copy is what callers put into the image
     * view.
     */
    fun mergeBitmaps(logo: Bitmap, qrcode: Bitmap): Bitmap {

        val mutableBitmap = Bitmap.createBitmap(qrcode.width, qrcode.height, qrcode.config)
        val canvas = Canvas(mutableBitmap)
        val centreX = canvas.width / 2
        val centreY = canvas.height / 2
        canvas.drawBitmap(qrcode, Matrix(), null)
        return mutableBitmap
    }

    /**
     * Grant state is read again with checkSelfPermission instead of from grantResults, so the
     * decision reflects the current state of both permissions. Both must be granted. Otherwise
     * only a denial toast is shown and the screen stays open.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == STORAGE_REQUEST) {

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // The card layout is captured while the screen is still showing, before
                // onBackPressed closes it. The bitmap is then handed to savePhoto.
                val myBitmap = ScreenShott.getInstance()
                    .takeScreenShotOfView(findViewById<RelativeLayout>(R.id.viewRelativeLayout))
                savePhoto(myBitmap)
                onBackPressed()
            }else{
                showToastMessage("Permission is Denied")
            }
        }
    }

    /**
     * Writes the bitmap as a JPEG into an app-named folder under the public Downloads directory
     * and returns the file path. Any exception during the write shows a toast and returns an empty
     * string, because the return value is fixed before the finally block runs. On success it shows
     * "Downloaded", posts a notification that opens the file, and returns the path.
     */
    private fun savePhoto(bmp: Bitmap): String {
        var fos: FileOutputStream? = null
        var imageFile: File? = null
        // The file name joins the child's name, school name and student number with "_", for
        // example "Name_School_42.jpg". Null values appear as "null", and saving the same child
        // again writes to the same name.
        val photoName =
            EditChildProfileActivity.childName + "_" + EditChildProfileActivity.childSchoolName + "_" + EditChildProfileActivity.childStudentNumber + ".jpg"
        var savedImagePath = ""

        try {
            val baseDir: File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val appDir = File(baseDir, resources.getString(R.string.app_name))
            // Creates only the last folder level. Its result is not checked, so an already
            // existing folder is fine.
            appDir.mkdir()
            imageFile = File(appDir, photoName)
            fos = FileOutputStream(imageFile)

            val outstr = ByteArrayOutputStream()
            // Quality 100 is the highest JPEG quality setting. The image is compressed into memory
            // first and then written to the file in one call.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, outstr)
            fos.write(outstr.toByteArray())
            fos.close()
        } catch (e: Exception) {
            showToastMessage("Failed to download")
            e.printStackTrace()
            return savedImagePath
        } finally {
            // The second close is harmless for a stream that is already closed. It covers the case
            // where write threw before the first close.
            try {
                fos?.close()
                assert(imageFile != null)
                savedImagePath = imageFile!!.toString()
            } catch (e: IOException) {
                showToastMessage("Failed to download")
                e.printStackTrace()
            }
        }
        showToastMessage("Downloaded")
        createNotification(this, "Downloaded", photoName, imageFile!!.absolutePath)

        return savedImagePath
    }

    /**
     * Handles API results by name, and api names other than the two below do nothing. The body is
     * read as a string once, up front, because a response body stream can be consumed only once. A
     * failed call shows an error dialog whose button closes the screen.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            val responseString = response!!.body()!!.string()

            // A top-level body_temperature takes precedence. Without it, the first non-null
            // body_temperature in resource is used, and isLatest blocks the later ones. For
            // example, temperatures [null, 38.0, 36.5] pick 38.0, which is red at the 37.5
            // default. If no temperature is found anywhere, the screen shows grey.
            if (api == "GetUserTemp") {
                val userTempPOST = gson.fromJson(responseString, RetrofitPOJO::class.java)
                var isLatest = false

                if (userTempPOST.body_temperature != null) {
                    val temp: Double? = userTempPOST.body_temperature!!

                    // If residenceNormalTemp is null, the else branch runs, so the reading shows
                    // as normal.
                    if (residenceNormalTemp != null && temp!! >= residenceNormalTemp!!) {
                        // got the latest temp, and NOT NORMAL
                        findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE
                        findViewById<TextView>(R.id.messageQR).text =
                            getString(R.string.high_temp_health_qr)
                        findViewById<TextView>(R.id.statusQR).text =
                            getString(R.string.temp_rejected)
                        // LIGHTEN keeps the lighter of each pixel and the colour, channel by
                        // channel. The black QR modules therefore take the status colour, while
                        // the white background stays white.
                        findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                            resources.getColor(R.color.redColor),
                            android.graphics.PorterDuff.Mode.LIGHTEN
                        )
                        findViewById<TextView>(R.id.statusQR).setTextColor(
                            resources.getColor(
                                R.color.redColor
                            )
                        )
                        findViewById<Button>(R.id.submitButton).text =
                            getString(R.string.resubmit_health)
                    } else {
                        findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE
                        // got the latest temp, and NORMAL
                        findViewById<TextView>(R.id.messageQR).text =
                            getString(R.string.approved_health_qr)
                        findViewById<TextView>(R.id.statusQR).text =
                            getString(R.string.green_approve)
                        findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                            resources.getColor(R.color.greenColor),
                            android.graphics.PorterDuff.Mode.LIGHTEN
                        )
                        findViewById<TextView>(R.id.statusQR).setTextColor(
                            resources.getColor(
                                R.color.greenColor
                            )
                        )
                    }
                    isLatest = true
                }else if (userTempPOST.resource != null) {
                    // Goes through every entry, but once isLatest is true the condition skips the
                    // rest. Only the first entry that has a temperature sets the status.
                    for (i in userTempPOST.resource.indices) {
                        val temp: Double? = userTempPOST.resource[i].body_temperature

                        if (temp != null && isLatest == false){
                            if (residenceNormalTemp != null && temp >= residenceNormalTemp!!) {
                                findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE
                                // got the latest temp, and NOT NORMAL
                                findViewById<TextView>(R.id.messageQR).text =
                                    getString(R.string.high_temp_health_qr)
                                findViewById<TextView>(R.id.statusQR).text =
                                    getString(R.string.temp_rejected)
                                findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                                    resources.getColor(R.color.redColor),
                                    android.graphics.PorterDuff.Mode.LIGHTEN
                                )
                                findViewById<TextView>(R.id.statusQR).setTextColor(
                                    resources.getColor(
                                        R.color.redColor
                                    )
                                )
                                findViewById<Button>(R.id.submitButton).text =
                                    getString(R.string.resubmit_health)
                            } else {
                                findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE
                                // got the latest temp, and NORMAL
                                findViewById<TextView>(R.id.messageQR).text =
                                    getString(R.string.approved_health_qr)
                                findViewById<TextView>(R.id.statusQR).text =
                                    getString(R.string.green_approve)
                                findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                                    resources.getColor(R.color.greenColor),
                                    android.graphics.PorterDuff.Mode.LIGHTEN
                                )
                                findViewById<TextView>(R.id.statusQR).setTextColor(
                                    resources.getColor(
                                        R.color.greenColor
                                    )
                                )
                            }
                            isLatest = true
                        }
                    }
                }

                // No temperature anywhere: grey status with the submit row shown. messageQR is
                // made INVISIBLE rather than GONE, so the layout keeps its space.
                if (!isLatest) {
                    // no latest temp, result is GREY
                    findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE

                    findViewById<TextView>(R.id.messageQR).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.statusQR).text =
                        getString(R.string.grey_approve)
                    findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                        resources.getColor(R.color.darkgreyColor),
                        android.graphics.PorterDuff.Mode.LIGHTEN
                    )
                    findViewById<TextView>(R.id.statusQR).setTextColor(
                        resources.getColor(
                            R.color.darkgreyColor
                        )
                    )
                    findViewById<Button>(R.id.submitButton).text =
                        getString(R.string.resubmit_health)
                }
            }

            // The button row is hidden and the status shown first. The blocks below set the final
            // visibility. The resource list is required to be present, because of the !! on the
            // loop.
            if (api == "FormList2") {

                findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE

                findViewById<TextView>(R.id.statusQR).visibility = View.VISIBLE
                val userFormListPost = gson.fromJson(responseString, RetrofitPOJO::class.java)

                var checkJustLatest = false
                var isExistForm = false

                // The checks below run in a fixed order that the result depends on: a status
                // colour from the status text, then temperature or expiry overrides, then a final
                // "reset" override. Each later block can overwrite what an earlier one set.
                for (i in userFormListPost.resource!!.indices) {
                    val uuid = userFormListPost.resource[i].uuid
                    val comment =
                        userFormListPost.resource[i].reject_reason
                    val qrCode =
                        userFormListPost.resource[i].qr_code
                    val expiredDate =
                        userFormListPost.resource[i].qrcode_expired_at
                    val status = userFormListPost.resource[i].status
                    val temp = userFormListPost.resource[i].creator_temp
                    val lastTempUpdate = userFormListPost.resource[i].creator_temp_updated_at
                    // Entries whose form does not have staff_hdf_enabled set to true are skipped
                    // completely. This includes entries where the flag is null or false.
                    if (userFormListPost.resource[i].application_forms_by_application_form_uuid.staff_hdf_enabled == true) {

                        val data: String

                        var childUUID = qrCode

                        // The entry's qr_code is used if it is present, and its uuid otherwise.
                        // This value only decides whether the entry counts. The QR content itself
                        // always comes from the shared UUID fields below.
                        if(childUUID.isNullOrEmpty())
                            childUUID = uuid

                        // checkJustLatest limits the handling to the first usable entry in list
                        // order. Later entries are ignored even if they are also enabled.
                        if ((!childUUID.isNullOrEmpty()) and !checkJustLatest) {

                            // Builds the same five-field string as onResume, with the same "null"
                            // substitutions.
                            SetupActivity.refreshUUID(this)
                            val UUIDOrgnisation = EditChildProfileActivity.childSchoolUUID

                            var UUIDUnit = HomeFragment.selectedUnitUUID

                            if(UUIDUnit == null || UUIDUnit == "no_unit_uuid") UUIDUnit = "null"

                            var UUIDChild = EditChildProfileActivity.childUUID
                            if (UUIDChild == null) UUIDChild = "null"
                            var UUIDChildFamily = EditChildProfileActivity.childFRID

                            if (UUIDChildFamily == null) UUIDChildFamily = "null"
                            var UUIDHolder = HomeFragment.selectedUUID
                            if (UUIDHolder == null) UUIDHolder = "null"

                            data = "$UUIDOrgnisation,$UUIDUnit,$UUIDChild,$UUIDChildFamily,$UUIDHolder"
                            val bitmap = generateQR(data, 500, 500)
                            findViewById<ImageView>(R.id.qrImageView).setImageBitmap(bitmap)
                            // isExistForm stops the grey fallback after the loop from replacing
                            // this entry's result.
                            checkJustLatest = true
                            isExistForm = true
                            // The match is a case-insensitive substring check, so "Approved" or
                            // "APPROVE" both give green. A null status throws here.
                            if (status!!.toLowerCase().contains("approve")) {
                                findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE

                                findViewById<TextView>(R.id.messageQR).text =
                                    getString(R.string.approved_health_qr)
                                findViewById<TextView>(R.id.statusQR).text =
                                    getString(R.string.green_approve)
                                findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                                    resources.getColor(R.color.greenColor),
                                    android.graphics.PorterDuff.Mode.LIGHTEN
                                )
                                findViewById<TextView>(R.id.statusQR).setTextColor(
                                    resources.getColor(
                                        R.color.greenColor
                                    )
                                )
                            } else {
                                // A pending status shows grey with the resubmit button, and the
                                // message asks for a form.
                                if (status.toLowerCase().contains("pending")) {
                                    findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE

                                    findViewById<TextView>(R.id.messageQR).text =
                                        getString(R.string.empty_health_qr)
                                    findViewById<TextView>(R.id.statusQR).text =
                                        getString(R.string.grey_approve)
                                    findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                                        resources.getColor(R.color.darkgreyColor),
                                        android.graphics.PorterDuff.Mode.LIGHTEN
                                    )
                                    findViewById<TextView>(R.id.statusQR).setTextColor(
                                        resources.getColor(
                                            R.color.darkgreyColor
                                        )
                                    )

                                    findViewById<Button>(R.id.submitButton).text =
                                        getString(R.string.resubmit_health)
                                } else {
                                    // Any status that is neither approve nor pending shows red.
                                    // The message is cleared first, then set to the reject reason
                                    // when there is one.
                                    findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE

                                    findViewById<TextView>(R.id.messageQR).text = ""

                                    if (!comment.isNullOrEmpty())
                                        findViewById<TextView>(R.id.messageQR).text = comment
                                    findViewById<TextView>(R.id.statusQR).text =
                                        getString(R.string.red_rejected)
                                    findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                                        resources.getColor(R.color.redColor),
                                        android.graphics.PorterDuff.Mode.LIGHTEN
                                    )
                                    findViewById<TextView>(R.id.statusQR).setTextColor(
                                        resources.getColor(
                                            R.color.redColor
                                        )
                                    )
                                    findViewById<Button>(R.id.submitButton).text =
                                        getString(R.string.resubmit_health)
                                }
                            }

                            // creator_temp is a string here, unlike the numeric temperature in
                            // GetUserTemp, and it is parsed below. An approved entry is set to
                            // green again, and a high reading below can still override that.
                            if (!temp.isNullOrEmpty()) {
                                // have temperature
                                if (status.toLowerCase().contains("approve")) {
                                    findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE

                                    findViewById<TextView>(R.id.messageQR).text =
                                        getString(R.string.approved_health_qr)
                                    findViewById<TextView>(R.id.statusQR).text =
                                        getString(R.string.green_approve)
                                    findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                                        resources.getColor(R.color.greenColor),
                                        android.graphics.PorterDuff.Mode.LIGHTEN
                                    )
                                    findViewById<TextView>(R.id.statusQR).setTextColor(
                                        resources.getColor(
                                            R.color.greenColor
                                        )
                                    )
                                }
                                // got the latest temp, so check if temp is normal or not

                                try {
                                    // A temperature that cannot be parsed throws
                                    // NumberFormatException, which is caught below. A date that
                                    // cannot be parsed is caught the same way, because changeTime
                                    // then throws.
                                    val tempValue = temp.toDouble()
                                    // Same threshold rule as GetUserTemp: a reading at or above
                                    // residenceNormalTemp gives red with the resubmit text.
                                    if (residenceNormalTemp != null && tempValue >= residenceNormalTemp!!) {
                                        findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE

                                        // got the latest temp, and NOT NORMAL
                                        findViewById<TextView>(R.id.messageQR).text =
                                            getString(R.string.high_temp_health_qr)
                                        findViewById<TextView>(R.id.statusQR).text =
                                            getString(R.string.temp_rejected)
                                        findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                                            resources.getColor(R.color.redColor),
                                            android.graphics.PorterDuff.Mode.LIGHTEN
                                        )
                                        findViewById<TextView>(R.id.statusQR).setTextColor(
                                                resources.getColor(
                                                        R.color.redColor
                                                )
                                        )
                                        findViewById<Button>(R.id.submitButton).text =
                                            getString(R.string.resubmit_health)

                                        // got the latest temp, and NOT NORMAL, check for quarantine or not
                                        if (!lastTempUpdate.isNullOrEmpty()) {

                                            val today = Calendar.getInstance()
                                            val todayMillis = today.timeInMillis

                                            // got the latest last temp updated date, check for quarantine or not
                                            val calendar = Calendar.getInstance()
                                            // lastTempUpdate is expected in "yyyy-MM-dd HH:mm:ss"
                                            // format, in UTC.
                                            calendar.timeInMillis = changeTime(lastTempUpdate)

                                            if(residenceQuarantineDays != null)
                                                calendar.add(Calendar.DAY_OF_MONTH, residenceQuarantineDays!!)

                                            val calendarMillis = calendar.timeInMillis // calendar date

                                            // compare temperature updated date and today date
                                            val diffMillis = calendarMillis - todayMillis

                                            // A positive difference means the quarantine end is
                                            // still in the future, so the red status set above is
                                            // kept.
                                            if (diffMillis > 0L) {
                                                // got the latest last date, still got quarantine
                                            } else {
                                                // Quarantine is over but the last reading was high:
                                                // orange status with an empty message and the button
                                                // row hidden.
                                                findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.GONE

                                                findViewById<TextView>(R.id.messageQR).text = ""
                                                findViewById<TextView>(R.id.statusQR).text =
                                                    getString(R.string.orange)
                                                findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                                                    resources.getColor(R.color.orangeColor),
                                                    android.graphics.PorterDuff.Mode.LIGHTEN
                                                )
                                                findViewById<TextView>(R.id.statusQR).setTextColor(
                                                        resources.getColor(
                                                                R.color.orangeColor
                                                        )
                                                )
                                            }
                                        }
                                    } else {
                                        // have temperature, but still NORMAL temp

                                        if (!expiredDate.isNullOrEmpty()) {

                                            // The temperature is normal, so only the QR expiry
                                            // matters. An expiry still in the future keeps the
                                            // status chosen above.
                                            val today = Calendar.getInstance()
                                            val todayMillis = today.timeInMillis

                                            // got the latest last date
                                            val calendar = Calendar.getInstance()
                                            calendar.timeInMillis = changeTime(expiredDate)

                                            val calendarMillis = calendar.timeInMillis // calendar date

                                            // compare expired date and today date
                                            val diffMillis = calendarMillis - todayMillis

                                            if (diffMillis > 0L) {
                                                // got the latest last date, still got display QR
                                            } else {
                                                // expired date from today is due
                                                //get the latest code
                                                SetupActivity.refreshUUID(this)
                                                // The expiry time is now or past: a fresh QR is
                                                // built from the shared UUIDs, and the status resets
                                                // to grey with the submit row visible.
                                                val UUIDOrgnisation =
                                                    EditChildProfileActivity.childSchoolUUID

                                                var UUIDUnit = HomeFragment.selectedUnitUUID

                                                if(UUIDUnit == null || UUIDUnit == "no_unit_uuid") UUIDUnit = "null"

                                                var UUIDChild = EditChildProfileActivity.childUUID
                                                if (UUIDChild == null) UUIDChild = "null"
                                                var UUIDChildFamily = EditChildProfileActivity.childFRID
                                                if (UUIDChildFamily == null) UUIDChildFamily = "null"
                                                var UUIDHolder = HomeFragment.selectedUUID
                                                if (UUIDHolder == null) UUIDHolder = "null"

                                                val data =
                                                    "$UUIDOrgnisation,$UUIDUnit,$UUIDChild,$UUIDChildFamily,$UUIDHolder"
                                                val bitmap = generateQR(data, 500, 500)
                                                findViewById<ImageView>(R.id.qrImageView).setImageBitmap(
                                                    bitmap
                                                )

                                                findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE
                                                findViewById<TextView>(R.id.messageQR).text =
                                                    getString(R.string.empty_health_qr)
                                                findViewById<TextView>(R.id.statusQR).text =
                                                    getString(R.string.grey_approve)
                                                findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                                                    resources.getColor(R.color.darkgreyColor),
                                                    android.graphics.PorterDuff.Mode.LIGHTEN
                                                )

                                                findViewById<TextView>(R.id.statusQR).setTextColor(
                                                    resources.getColor(
                                                        R.color.darkgreyColor
                                                    )
                                                )
                                            }
                                        }
                                    }

                                } catch (e: Exception) {
                                    // unreadable temperature or date: keep the status shown so far
                                }
                            } else {
                                // Without a temperature, only the expiry date is checked. This
                                // uses the same rule as the normal-temperature case: a past or
                                // current expiry gives a new QR and grey status.
                                if (!expiredDate.isNullOrEmpty()) {

                                    val today = Calendar.getInstance()
                                    val todayMillis = today.timeInMillis
                                    // got the latest last date
                                    val calendar = Calendar.getInstance()
                                    calendar.timeInMillis = changeTime(expiredDate)

                                    val calendarMillis = calendar.timeInMillis

                                    // compare expired date and today date
                                    val diffMillis = calendarMillis - todayMillis

                                    if (diffMillis > 0L) {
                                        // got the latest last date, still got display QR
                                    } else {

                                        // expired date from today is due
                                        //get the latest code
                                        SetupActivity.refreshUUID(this)
                                        val UUIDOrgnisation =
                                            EditChildProfileActivity.childSchoolUUID

                                        var UUIDUnit = HomeFragment.selectedUnitUUID

                                        if(UUIDUnit == null || UUIDUnit == "no_unit_uuid") UUIDUnit = "null"

                                        var UUIDChild = EditChildProfileActivity.childUUID

                                        if (UUIDChild == null) UUIDChild = "null"
                                        var UUIDChildFamily = EditChildProfileActivity.childFRID

                                        if (UUIDChildFamily == null) UUIDChildFamily = "null"
                                        var UUIDHolder = HomeFragment.selectedUUID
                                        if (UUIDHolder == null) UUIDHolder = "null"

                                        val data =
                                            "$UUIDOrgnisation,$UUIDUnit,$UUIDChild,$UUIDChildFamily,$UUIDHolder"
                                        val bitmap = generateQR(data, 500, 500)
                                        findViewById<ImageView>(R.id.qrImageView).setImageBitmap(
                                            bitmap
                                        )

                                        findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE
                                        findViewById<TextView>(R.id.messageQR).text =
                                            getString(R.string.empty_health_qr)
                                        findViewById<TextView>(R.id.statusQR).text =
                                            getString(R.string.grey_approve)
                                        findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                                            resources.getColor(R.color.darkgreyColor),
                                            android.graphics.PorterDuff.Mode.LIGHTEN
                                        )

                                        findViewById<TextView>(R.id.statusQR).setTextColor(
                                            resources.getColor(
                                                R.color.darkgreyColor
                                            )
                                        )
                                    }
                                }
                            }

                            //got data from sent from the student
                            if (status.toLowerCase().contains("reset")) {
                                // A "reset" status overrides everything set above for this entry,
                                // giving grey with the resubmit text. The substring match is
                                // case-insensitive.
                                findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE
                                findViewById<TextView>(R.id.messageQR).text =
                                    getString(R.string.empty_health_qr)
                                findViewById<TextView>(R.id.statusQR).text =
                                    getString(R.string.grey_approve)
                                findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                                    resources.getColor(R.color.darkgreyColor),
                                    android.graphics.PorterDuff.Mode.LIGHTEN
                                )

                                findViewById<TextView>(R.id.statusQR).setTextColor(
                                    resources.getColor(
                                        R.color.darkgreyColor
                                    )
                                )
                                findViewById<Button>(R.id.submitButton).text =
                                    getString(R.string.resubmit_health)
                            }
                        }

                    }
                }

                //check whether there is empty form sent from student, that's why the remark is empty
                if (userFormListPost.resource.isEmpty() or !isExistForm) {
                    // Runs when the list is empty or no enabled entry had a qr_code or uuid. It
                    // builds a QR from the shared UUIDs and shows grey with the submit row, so the
                    // user is asked to send a form.
                    SetupActivity.refreshUUID(this)
                    val UUIDOrgnisation = EditChildProfileActivity.childSchoolUUID

                    var UUIDUnit = HomeFragment.selectedUnitUUID

                    if(UUIDUnit == null || UUIDUnit == "no_unit_uuid") UUIDUnit = "null"

                    var UUIDChild = EditChildProfileActivity.childUUID
                    if (UUIDChild == null) UUIDChild = "null"
                    var UUIDChildFamily = EditChildProfileActivity.childFRID

                    if (UUIDChildFamily == null) UUIDChildFamily = "null"
                    var UUIDHolder = HomeFragment.selectedUUID
                    if (UUIDHolder == null) UUIDHolder = "null"

                    val data = "$UUIDOrgnisation,$UUIDUnit,$UUIDChild,$UUIDChildFamily,$UUIDHolder"
                    val bitmap = generateQR(data, 500, 500)
                    findViewById<ImageView>(R.id.qrImageView).setImageBitmap(bitmap)

                    findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.messageQR).text =
                        getString(R.string.empty_health_qr)
                    findViewById<TextView>(R.id.statusQR).text =
                        getString(R.string.grey_approve)
                    findViewById<ImageView>(R.id.qrImageView).setColorFilter(
                        resources.getColor(R.color.darkgreyColor),
                        android.graphics.PorterDuff.Mode.LIGHTEN
                    )

                    findViewById<TextView>(R.id.statusQR).setTextColor(
                        resources.getColor(
                            R.color.darkgreyColor
                        )
                    )
                }
            }

        } else {
            // Hands the failed response to the shared error handler first, then shows this
            // screen's own error dialog.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
            openAlertApplicationForm(R.layout.v2_dialog_rejected, getString(R.string.something_wrong2))
        }
    }

    //this method for alert dialog
    private fun openAlertApplicationForm(ResourceLayout: Int, message: String) {

        // Inflates the given dialog layout and sets its fonts. It fills in a fixed title and the
        // given message, and shows the dialog as non-cancelable, so only its button can close it.
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(ResourceLayout, findViewById(R.id.custom))
        Calligrapher(this).setViewFont(view)

        val alertTitle: TextView = view.findViewById<View>(R.id.alertTitle) as TextView
        // This view id comes from the io.dhome.android R class, not from the app's own R like the
        // other ids.
        val detailsTitle: TextView = view.findViewById<View>(io.dhome.android.R.id.detailsTitle) as TextView
        val btnNegative: AppCompatButton = view.findViewById<View>(R.id.alertButton) as AppCompatButton

        alertTitle.text = getString(R.string.something_wrong)
        detailsTitle.text = message

        val builder = AlertDialog.Builder(this)
        builder.setView(view)
        // Back presses and taps outside the dialog do not dismiss it.
        builder.setCancelable(false)

        val alertDialog: AlertDialog = builder.create()

        alertDialog.show()
        val window = alertDialog.window
        // The window background is cast to InsetDrawable and its alpha set to 0, so only the
        // inflated layout's own background is visible. This runs after show().
        val d = window!!.decorView.background as InsetDrawable
        d.alpha = 0
        // close the dialog and leave the screen
        btnNegative.setOnClickListener {
            // The dialog is dismissed and then the activity finishes, leaving the screen after an
            // error.
            alertDialog.dismiss()
            finish()
        }
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" timestamp as UTC and returns epoch milliseconds. Locale.US
     * keeps digit parsing independent of the device locale. On a ParseException the stack trace is
     * logged and converted stays null, so the !! then throws a NullPointerException to the caller.
     */
    private fun changeTime(UTCDate: String): Long {

        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")

        var converted: Date? = null
        try {
            converted = formatter.parse(UTCDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return converted!!.time
    }

    /**
     * Posts a notification whose tap opens ViewFileImageActivity with the saved file path.
     * DashboardActivity sits beneath it in the back stack. On API 26 and above, the channel is
     * created before posting, and the notification is sent through the cached manager.
     */
    private fun createNotification(context: Context, ticker: String, text: String, path: String) {
        val channelName = context.getString(R.string.app_name)
        // The id is drawn from 15 to 355. Successive downloads therefore usually get separate
        // notifications and separate PendingIntent request codes, so one tap target does not
        // replace another.
        val notificationID = Random().nextInt(341) + 15
        var mBuilder: NotificationCompat.Builder? = null

        val onClickIntent = Intent(context, ViewFileImageActivity::class.java)
        // The "path" extra carries the absolute file path from savePhoto.
        onClickIntent.putExtra("path", path)

        val resultPendingIntent: PendingIntent
        val stackBuilder: TaskStackBuilder

        stackBuilder = TaskStackBuilder.create(context);
        // DashboardActivity declares no parent, so it is added itself to sit under the viewer.
        stackBuilder.addNextIntent(Intent(context, DashboardActivity::class.java))
        stackBuilder.addNextIntent(onClickIntent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mNotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel: NotificationChannel?
            notificationChannel = NotificationChannel(
                "io.dhome.android",
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.description = "no sound"
            notificationChannel.setSound(null, null)
            notificationChannel.enableLights(false)
            notificationChannel.lightColor = Color.BLUE
            notificationChannel.enableVibration(false)
            notificationChannel.importance = NotificationManager.IMPORTANCE_HIGH
            // Creating a channel with an existing id is allowed and does not duplicate it. Sound,
            // lights and vibration are fixed by the first creation.
            mNotificationManager.createNotificationChannel(notificationChannel)

            // The random id doubles as the request code, so each notification gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras if a code repeats.
            resultPendingIntent =
                stackBuilder.getPendingIntent(notificationID, PendingIntent.FLAG_UPDATE_CURRENT)

            // The builder uses the same id as the channel created above, which ties the
            // notification to that channel's silent settings.
            mBuilder = NotificationCompat.Builder(context, "io.dhome.android")

            mBuilder.setSmallIcon(R.drawable.ic_app_notification)
            mBuilder.setContentTitle(ticker)
                .setContentIntent(resultPendingIntent)
                .setContentText(text)
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
            mBuilder.setAutoCancel(true)
            // Clears the default sound, vibration and lights, which matches the silent channel.
            mBuilder.setDefaults(0)
            val notificationManager: NotificationManager? = getNotificationManager(context)
            if (notificationManager != null) {
                notificationManager.notify(notificationID, mBuilder.build())
            }
        } else {

            val resultPendingIntent = stackBuilder.getPendingIntent(notificationID, PendingIntent.FLAG_UPDATE_CURRENT);

            // Below API 26 the channel id is ignored by the system, so the priority set below
            // controls how prominently the notification appears.
            val mBuilder = NotificationCompat.Builder(context, "io.dhome.android");
            mBuilder.setSmallIcon(R.drawable.ic_app_notification);
            mBuilder.setContentTitle(ticker)
                    .setContentIntent(resultPendingIntent)
                    .setContentText(text)
            // DEFAULT_ALL is set on the builder, but the built notification's defaults are reset
            // to 0 before posting. The posted notification therefore has no default sound,
            // vibration or lights.
            mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH)
            }
            else {
                mBuilder.setPriority(Notification.PRIORITY_HIGH)
            }
            mBuilder.setAutoCancel(true);
            val mNotificationManager: NotificationManager;
            mNotificationManager =  context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager;
            val notification = mBuilder.build();
            // Overrides the DEFAULT_ALL above on the final object, so this value is the one that
            // takes effect.
            notification.defaults = 0
            mNotificationManager.notify(notificationID, notification);
        }
    }

    /**
     * Cached NotificationManager, filled on first use by getNotificationManager. Only the API 26
     * and above branch uses it.
     */
    var mNotificationManager: NotificationManager? = null

    /**
     * Returns the cached manager, looking it up from the given context on the first call only.
     * Later calls return the same instance even if a different context is passed.
     */
    fun getNotificationManager(getContext: Context): NotificationManager? {
        if (mNotificationManager == null) {
            mNotificationManager =
                getContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }
        return mNotificationManager
    }
}
