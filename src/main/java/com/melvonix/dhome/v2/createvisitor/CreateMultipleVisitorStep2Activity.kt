/*
 * Collects one visitor's details for a multi-visitor flow and can attach a face photo enrolled on
 * a face-recognition server. Form values and face data live in companion-object fields rather than
 * in the activity. They outlive each instance and are written back into the form on the next
 * onCreate. onBackPressed clears them unless the Add button validated the form first. A photo
 * comes from CameraTextureActivity, read in onResume, or from ImagePicker, read in
 * onActivityResult, and either way ends in uploadMedia. onResponseAPI then stores the returned
 * face ID and photo URL, or for a similar existing face fetches its details and prefills the form.
 */
package com.melvonix.dhome.v2.createvisitor

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.AccountFragment
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.edit.EditPhoneContactActivity
import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitClient
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJOArray
import com.melvonix.dhome.v2.utils.AESUtil
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.camera.CameraTextureActivity
import com.bumptech.glide.Glide
import com.esafirm.imagepicker.features.ImagePicker
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Acts as the RetrofitCallAPI callback, so both face requests made below report back through
 * onResponseAPI, which tells them apart by the api string.
 */
class CreateMultipleVisitorStep2Activity: DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Static state shared by every instance of this activity. It persists after the activity
     * finishes and is cleared only by onBackPressed when nothing was added, or by a failed face
     * enrollment.
     */
    companion object {
        /**
         * The six text values are copied from the form when Add is tapped, whether or not
         * validation then passes.
         */
        var addVisitorName: String? = null
        var addVisitorCompany: String? = null
        var addVisitorMobile: String? = null
        var addVisitorEmail: String? = null
        var addVisitorICPassport: String? = null
        var addVisitorCarPlate: String? = null
        /**
         * Face data: the bitmap and local file of the current photo, the server photo URL and the
         * face ID string returned by enrollment.
         */
        var visitorBitmap: Bitmap? = null
        var visitorFRID: String? = null
        var visitorFile: File? = null
        var visitorUrl: String? = null
        /**
         * When true and AccountFragment.lprEnable is also true, a car plate is required; nothing
         * in this file sets it.
         */
        var visitor_lpr_enabled: Boolean? = false
    }

    /**
     * Shown by uploadMedia and before the details request; onResponseAPI dismisses it only if it
     * is still showing.
     */
    private var progressDialog: PageProgressDialog? = null
    /**
     * Set only after validation succeeds, so onBackPressed keeps the static values instead of
     * wiping them.
     */
    private var addVisitor: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.v2_activity_createmultiplevisitorstep2)

        StatusBarUtil.setTransparent(this)

        // The light status bar flag needs API 23; assigning systemUiVisibility replaces any flags
        // already set with this one alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            val ui = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

            decorView.systemUiVisibility = ui
        }

        val calligrapher = Calligrapher(this)
        calligrapher.setFont(this)

        // `or` here is Kotlin's non-short-circuit Boolean or, so any one of the three flags
        // switches the labels and hints.
        if ((HomeFragment.defaultGuestRegister == true) or (HomeFragment.kipleBuildingEnabled == true) or (HomeFragment.kipleMallEnabled == true)) {
            findViewById<TextView>(R.id.faceDescLabel).text = getString(R.string.face_id_des2c)
            findViewById<TextView>(R.id.tapAddFaceLabel).text = getString(R.string.face_id_tap_add2)
            findViewById<TextView>(R.id.titleTextView).text = getString(R.string.visitor_host)
            findViewById<EditText>(R.id.nameValue).hint = getString(R.string.visitor_name_hint2)
            findViewById<EditText>(R.id.emailValue).hint = getString(R.string.visitor_email_hint2)
        }

        findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            onBackPressed()
        }

        findViewById<Button>(R.id.addButton).setBackgroundResource(R.drawable.v2_button_background)
        findViewById<Button>(R.id.addButton).setOnClickListener {
            addVisitorName = findViewById<EditText>(R.id.nameValue).text.toString()
            addVisitorCompany = findViewById<EditText>(R.id.companyValue).text.toString()
            addVisitorMobile = findViewById<EditText>(R.id.mobileValue).text.toString()
            addVisitorEmail = findViewById<EditText>(R.id.emailValue).text.toString()
            addVisitorICPassport = findViewById<EditText>(R.id.icpassportValue).text.toString()
            // Spaces are stripped from the plate before storing, so "AB 12 C" is kept as "AB12C".
            addVisitorCarPlate = findViewById<EditText>(R.id.carValue).text.toString().replace(" ", "")

            // The flag ends true only when name and mobile are non-empty and, when both plate
            // flags are true, the plate is non-empty; company, email and IC/passport are never
            // checked.
            var flag = true
            if (!addVisitorName.isNullOrEmpty()) {
                flag = flag and true
            } else {
                flag = flag and false
            }
            if (!addVisitorMobile.isNullOrEmpty()) {
                flag = flag and true
            } else {
                flag = flag and false
            }
            if (HomeFragment.kipleOfficeEnabled == true) {
                addVisitorCompany = ""
            }
            if (AccountFragment.lprEnable == true && visitor_lpr_enabled == true) {
                if (!addVisitorCarPlate.isNullOrEmpty()) {
                    flag = flag and true
                } else {
                    flag = flag and false
                }
            }
            if (flag == true) {
                addVisitor = true
                findViewById<TextView>(R.id.nameLabel).setTextColor(resources.getColor(R.color.blackColor))
                findViewById<TextView>(R.id.mobileLabel).setTextColor(resources.getColor(R.color.blackColor))
                findViewById<TextView>(R.id.carLabel).setTextColor(resources.getColor(R.color.blackColor))
                // Resets CreateMultipleVisitorStep1Activity.recentUUID to an empty string before
                // leaving this screen.
                CreateMultipleVisitorStep1Activity.recentUUID = ""
                // Because addVisitor is now true, onBackPressed leaves the static values in place.
                onBackPressed()
            } else {
                // All three labels go black first and only empty ones turn red, so a label marked
                // on an earlier failed tap returns to black once it is filled.
                findViewById<TextView>(R.id.nameLabel).setTextColor(resources.getColor(R.color.blackColor))
                findViewById<TextView>(R.id.mobileLabel).setTextColor(resources.getColor(R.color.blackColor))
                findViewById<TextView>(R.id.carLabel).setTextColor(resources.getColor(R.color.blackColor))
                showToastMessage(getString(R.string.error_blank))
                if (addVisitorName.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.nameLabel).setTextColor(resources.getColor(R.color.redColor))
                }
                if (addVisitorMobile.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.mobileLabel).setTextColor(resources.getColor(R.color.redColor))
                }
                if (visitor_lpr_enabled == true && addVisitorCarPlate.isNullOrEmpty()) {
                    findViewById<TextView>(R.id.carLabel).setTextColor(resources.getColor(R.color.redColor))
                }
            }
        }

        findViewById<ImageView>(R.id.contactImageView).setOnClickListener {
            // The contact statics are nulled before opening the picker so onResume copies only a
            // contact chosen on this trip.
            EditPhoneContactActivity.contactName = null
            EditPhoneContactActivity.contactNumber = null
            val intent = Intent(this, EditPhoneContactActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        findViewById<FrameLayout>(R.id.faceIDButton).setOnClickListener {
            optionList(this, this)
        }

        // Restores earlier values from the statics; a non-empty name means an entry already
        // exists, so the button reads Save instead of its layout text.
        if (!addVisitorName.isNullOrEmpty()) {
            findViewById<EditText>(R.id.nameValue).setText(addVisitorName)
            findViewById<Button>(R.id.addButton).setText(getString(R.string.save))
        }

        if (!addVisitorCompany.isNullOrEmpty()) {
            findViewById<EditText>(R.id.companyValue).setText(addVisitorCompany)
        }

        if (!addVisitorMobile.isNullOrEmpty()) {
            findViewById<EditText>(R.id.mobileValue).setText(addVisitorMobile)
        }

        if (!addVisitorEmail.isNullOrEmpty()) {
            findViewById<EditText>(R.id.emailValue).setText(addVisitorEmail)
        }

        if (!addVisitorICPassport.isNullOrEmpty()) {
            findViewById<EditText>(R.id.icpassportValue).setText(addVisitorICPassport)
        }

        if (!addVisitorCarPlate.isNullOrEmpty()) {
            findViewById<EditText>(R.id.carValue).setText(addVisitorCarPlate)
        }

        // Glide's submit().get() blocks until the download ends, so it runs on a background
        // thread. A downloaded image is saved to a local file and becomes visitorBitmap. The image
        // view is then filled on the UI thread, and if the download failed it shows whatever
        // visitorBitmap already held.
        if (visitorUrl != null) {
            AsyncTask.execute {
                val bitmapGlide = try {
                    Glide.with(this)
                        .asBitmap()
                        .load(visitorUrl)
                        .submit()
                        .get()
                } catch (e: Exception) {
                    null
                }
                if (bitmapGlide != null) {
                    val bitmap = bitmapGlide
                    val filePath = savePhoto(bitmap)
                    visitorBitmap = bitmap
                    visitorFile = File(filePath)
                }
                runOnUiThread {
                    val bitmap = visitorBitmap
                    Glide.with(this).load(bitmap).into(findViewById<ImageView>(R.id.faceIDImageView))
                }
            }
        }

        // The company field is shown only when this HomeFragment flag is true; otherwise its
        // static value is emptied.
        if (HomeFragment.kipleOfficeEnabled == true) {
            findViewById<TextView>(R.id.companyLabel).visibility = View.VISIBLE
            findViewById<EditText>(R.id.companyValue).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.companyLabel).visibility = View.GONE
            findViewById<EditText>(R.id.companyValue).visibility = View.GONE
            addVisitorCompany = ""
        }

        // The face section starts hidden and is shown only when face recognition is enabled for
        // visitors.
        findViewById<LinearLayout>(R.id.faceIDLinearLayout).visibility = View.GONE
        if (HomeFragment.visitor_fr_enabled == true) {
            findViewById<LinearLayout>(R.id.faceIDLinearLayout).visibility = View.VISIBLE
        }
    }

    /**
     * Without a successful Add, every form and face static is nulled, so the next visit to this
     * screen opens blank.
     */
    override fun onBackPressed() {
        if (addVisitor == false) {
            addVisitorName = null
            addVisitorCompany = null
            addVisitorMobile = null
            addVisitorEmail = null
            addVisitorICPassport = null
            addVisitorCarPlate = null
            visitorBitmap = null
            visitorFile = null
            visitorUrl = null
            visitorFRID = null
        }
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Runs after onCreate and again whenever the contact picker or the camera returns. It hides
     * fields for the listed modes, copies a chosen contact into the form and then collects any
     * captured photos.
     */
    override fun onResume() {
        super.onResume()

        if ((HomeFragment.defaultGuestRegister == true) or (HomeFragment.kipleBuildingEnabled == true) or (HomeFragment.kipleMallEnabled == true) or (HomeFragment.kipleSchoolEnabled == true)) {
            findViewById<TextView>(R.id.icpassportLabel).visibility = View.GONE
            findViewById<EditText>(R.id.icpassportValue).visibility = View.GONE
            findViewById<TextView>(R.id.carLabel).visibility = View.GONE
            findViewById<EditText>(R.id.carValue).visibility = View.GONE
            findViewById<TextView>(R.id.companyLabel).visibility = View.GONE
            findViewById<EditText>(R.id.companyValue).visibility = View.GONE
        }

        // Each contact value is consumed once: copied into the form and then nulled so a later
        // resume does not overwrite edits.
        if (!EditPhoneContactActivity.contactName.isNullOrEmpty()) {
            findViewById<EditText>(R.id.nameValue).setText(EditPhoneContactActivity.contactName)
            EditPhoneContactActivity.contactName = null
        }

        if (!EditPhoneContactActivity.contactNumber.isNullOrEmpty()) {
            // A leading plus sign is removed, so "+123456789" is entered as "123456789"; the !!
            // holds because the value was just checked non-empty.
            findViewById<EditText>(R.id.mobileValue).setText(EditPhoneContactActivity.contactNumber!!.replace("+", ""))
            EditPhoneContactActivity.contactNumber = null
        }

        // The camera is started with startActivity rather than for a result, so its captures
        // arrive through static arrays read here.
        cameraResult()
    }

    /**
     * Shows a bottom-anchored full-width dialog offering camera, gallery or cancel; each choice
     * closes the dialog first.
     */
    private fun optionList(context: Context, activity: Activity) {
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.v2_dialog_upload_photo, null)
        val mDialog = Dialog(context, R.style.DialogTheme2)
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog.setContentView(dialogView)
        mDialog.window!!.setGravity(Gravity.BOTTOM)
        mDialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        mDialog.show()

        val calligrapher = Calligrapher(context)
        calligrapher.setViewFont(dialogView)

        val cameraTextView = mDialog.findViewById<TextView>(R.id.cameraTextView)
        val galleryTextView = mDialog.findViewById<TextView>(R.id.galleryTextView)
        val cancelTextView = mDialog.findViewById<TextView>(io.dhome.android.R.id.cancelTextView)

        cancelTextView.setOnClickListener {
            mDialog.cancel()
        }

        cameraTextView.setOnClickListener {
            mDialog.cancel()

            // The camera statics are reset before launch so cameraResult sees only photos from
            // this session, taken with the rear camera and a watermark.
            CameraTextureActivity.cameraFileArray.clear()
            CameraTextureActivity.cameraBitmapArray.clear()
            CameraTextureActivity.cameraFace = false
            CameraTextureActivity.cameraFront = false
            CameraTextureActivity.cameraWaterMark = true

            val intent = Intent(this, CameraTextureActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        galleryTextView.setOnClickListener {
            mDialog.cancel()

            // Multi mode with a limit of 1 allows at most one image; the choice returns through
            // onActivityResult.
            ImagePicker.create(this)
                .folderMode(true)
                .toolbarFolderTitle("Folder")
                .toolbarImageTitle("Tap to select")
                .toolbarArrowColor(resources.getColor(R.color.whiteColor))
                .multi() // multi mode
                .limit(1)
                .showCamera(false)
                .imageDirectory("Camera")
                .theme(R.style.ImagePickerTheme)
                .enableLog(false)
                .includeVideo(false)
                .start()
        }
    }

    /**
     * Uploads each captured file with the bitmap at the same index, so both arrays must be the
     * same length. Each call overwrites visitorFile and visitorBitmap, leaving the last capture.
     * The arrays are cleared afterwards so the next onResume does not upload them again.
     */
    private fun cameraResult() {
        if (CameraTextureActivity.cameraFileArray != null && CameraTextureActivity.cameraFileArray.size > 0) {
            for (i in 0 until CameraTextureActivity.cameraFileArray.size) {
                val file = File(CameraTextureActivity.cameraFileArray.get(i))
                var uuidString = UUID.randomUUID().toString()
                uploadMedia(file, uuidString, "Image", CameraTextureActivity.cameraBitmapArray.get(i))
            }
            CameraTextureActivity.cameraFileArray.clear()
            CameraTextureActivity.cameraBitmapArray.clear()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // shouldHandle filters out results that do not belong to the image picker, which still
        // reach the superclass below.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            //get a list of image
            var images = ImagePicker.getImages(data)
            for (i in 0 until images.size) {
                var filePath = images.get(i).path
                var file = File(filePath)
                var uuidString = UUID.randomUUID().toString()

                // A file that cannot be decoded gives a null bitmap and is skipped without an
                // upload.
                val bitmap = BitmapFactory.decodeFile(images.get(i).path)
                if (bitmap != null) {
                    val absolutePath = file.absolutePath
                    // Rotation uses the EXIF tag of the original file. The re-encoded copy holds
                    // the rotated pixels, so the uploaded image no longer depends on that tag.
                    val finalBitmap = setupImage(bitmap, absolutePath)
                    val filePath = savePhoto(finalBitmap)

                    // savePhoto returns an empty string on failure, in which case nothing is
                    // uploaded.
                    if (filePath.isNotEmpty()) uploadMedia(File(filePath), uuidString, "Image", finalBitmap)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Copies the source into a new bitmap of the same size and config, then rotates it by the
     * file's EXIF orientation. For ORIENTATION_ROTATE_90, a 4000x3000 image comes back as
     * 3000x4000. Tags with no mapping give 0 degrees, an identity matrix. If reading EXIF or
     * rotating throws, the unrotated copy is returned.
     */
    private fun setupImage(src: Bitmap, path: String): Bitmap {
        // create new bitmap, which will be painted and becomes result image
        var aligned = Bitmap.createBitmap(src.width, src.height, src.config)
        val canvas = Canvas(aligned)
        canvas.drawBitmap(src, 0f, 0f, null)

        try {
            //check if image needs to be rotated
            val exif = ExifInterface(path)
            val orientation: Int = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            val rotationAngle = exifToDegrees(orientation)

            val matrix: Matrix = Matrix()
            if (orientation != 0) {
                matrix.preRotate(rotationAngle.toFloat())
            }
            aligned = Bitmap.createBitmap(aligned, 0, 0,aligned.width, aligned.height, matrix, true)
        } catch (e: Exception) {
        }

        return aligned
    }

    /**
     * Encodes the bitmap as a quality-100 JPEG in memory, then writes it to a random UUID file
     * name under external storage in app_name/Upload. mkdir's result is ignored, since the folders
     * may already exist. It returns the file's path, or an empty string when any step fails.
     */
    fun savePhoto(bitmap:Bitmap):String {
        var foStream: FileOutputStream? = null
        var file: File? = null
        try {
            val root = Environment.getExternalStorageDirectory().toString()
            val myDir = File(root, resources.getString(R.string.app_name))
            myDir.mkdir()
            val myDir2 = File(myDir, "Upload")
            myDir2.mkdir()
            val filename = UUID.randomUUID().toString()+".jpg"
            file = File(myDir2, filename)
            foStream = FileOutputStream(file)
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            foStream!!.write(out.toByteArray())
            foStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
            // A null file makes the second block fall through to the empty-string return.
            file = null
        }
        // Closes the stream again in case the first block threw after opening it; closing an
        // already closed FileOutputStream does nothing.
        try {
            foStream?.close()
            if (file != null) return file.toString()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Stores the photo in the statics and sends it for enrollment with a ten-second window in
     * local time. A start of 2000-01-01 10:00:00 gives an end of 10:00:10. The !! operators mean a
     * null residence UUID, file or session token throws before the request.
     */
    private fun uploadMedia(
        file: File?,
        UUID: String,
        type: String,
        bitmap: Bitmap?) {
        val calendar = Calendar.getInstance()
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var start_time = simpleDateFormat.format(calendar.time)
        calendar.add(Calendar.SECOND, 10)
        var end_time = simpleDateFormat.format(calendar.time)

        visitorFile = file
        visitorBitmap = bitmap

        // Refreshes the selected residence and unit UUIDs before they are read from HomeFragment.
        SetupActivity.refreshUUID(this)
        var residenceUUID = HomeFragment.selectedResidenceUUID
        var unitUUID = HomeFragment.selectedUnitUUID

        // This dialog stays up until onResponseAPI dismisses it for either request tag.
        progressDialog = PageProgressDialog.show(this)
        RetrofitListAPI.showErrorMessage = true
        RetrofitClient.fr_upload = true

        val name = "kipleVisitor"
        val callBack = this

        RetrofitListAPI.microServiceFaceAPI(this,
            callBack,
            name,
            "",
            start_time,
            end_time,
            RetrofitClient.fr_server_uuid,
            residenceUUID!!,
            "",
            visitorFile!!,
            "",
            AuthUser.current().session.token!!,
            "",
            ""
        )
    }

    /**
     * Responses are handled by api tag: "EnrollFace" for the upload and "FaceDetails" for the
     * lookup of a matched face. A failed status cleans up and then passes the response to the
     * shared error handler.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, status: Boolean) {
        if (status) {
            val gson = GsonBuilder().create()

            // The body is read once as a string; a null response or body throws here even when
            // status is true.
            val json = response!!.body()!!.string()
            if (api == "EnrollFace") {
                if (progressDialog != null && progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
                val faceModel = gson.fromJson(json, RetrofitPOJO::class.java)
                // Code 200 with an id is a new enrollment, whose id becomes visitorFRID. Any other
                // code with similar_user_id is a match to a known face, so that id is kept and its
                // details are fetched. Every other non-null code clears the face data and shows
                // the code in a toast.
                if (faceModel.code != null) {
                    if (faceModel.code == 200) {
                        if (faceModel.data != null && faceModel.data!!.id != null) {
                            visitorUrl = faceModel.photoUrl
                            visitorFRID = faceModel.data!!.id.toString()
                            // Same background download, local save and display as in onCreate, now
                            // using the photo URL just returned.
                            AsyncTask.execute {
                                val bitmapGlide = try {
                                    Glide.with(this)
                                        .asBitmap()
                                        .load(visitorUrl)
                                        .submit()
                                        .get()
                                } catch (e: Exception) {
                                    null
                                }
                                if (bitmapGlide != null) {
                                    val bitmap = bitmapGlide
                                    val filePath = savePhoto(bitmap)
                                    visitorBitmap = bitmap
                                    visitorFile = File(filePath)
                                }
                                runOnUiThread {
                                    val bitmap = visitorBitmap
                                    Glide.with(this).load(bitmap).into(findViewById<ImageView>(R.id.faceIDImageView))
                                }
                            }
                        }
                    } else if (faceModel.data != null && faceModel.data!!.similar_user_id != null) {
                        visitorUrl = faceModel.photoUrl
                        visitorFRID = faceModel.data!!.similar_user_id.toString()
                        AsyncTask.execute {
                            val bitmapGlide = try {
                                Glide.with(this)
                                    .asBitmap()
                                    .load(visitorUrl)
                                    .submit()
                                    .get()
                            } catch (e: Exception) {
                                null
                            }
                            if (bitmapGlide != null) {
                                val bitmap = bitmapGlide
                                val filePath = savePhoto(bitmap)
                                visitorBitmap = bitmap
                                visitorFile = File(filePath)
                            }
                            runOnUiThread {
                                val bitmap = visitorBitmap
                                Glide.with(this).load(bitmap).into(findViewById<ImageView>(R.id.faceIDImageView))
                            }
                        }
                        // A second dialog covers the details request; the FaceDetails branch
                        // dismisses it.
                        progressDialog = PageProgressDialog.show(this)
                        RetrofitListAPI.showErrorMessage = true
                        RetrofitClient.fr_upload = true
                        RetrofitListAPI.microServiceFaceDetailsAPI(this,
                            this,
                            faceModel.data!!.similar_user_id.toString()
                        )
                    } else {
                        //failed
                        showToastMessage(getString(R.string.face_id_failed) + " : " + faceModel.code)
                        // A failed enrollment clears all face statics and the image, so no stale
                        // photo or ID stays attached to the visitor.
                        visitorBitmap = null
                        visitorFile = null
                        visitorFRID = null
                        visitorUrl = null
                        findViewById<ImageView>(R.id.faceIDImageView).setImageResource(0)
                    }
                }
            }

            if (api == "FaceDetails") {
                if (progressDialog != null && progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
                // Every record in data writes into the form, so with several records the last
                // non-empty value of each field is what stays.
                val faceModelList = gson.fromJson(json, RetrofitPOJOArray::class.java)
                if (faceModelList.code != null && faceModelList.code == 200) {
                    for (data in faceModelList.data!!) {
                        // Three fixed visitor names, one of them the name uploadMedia enrolls
                        // with, are skipped so they never land in the name field.
                        if (data.name != "kipleVisitor" && data.name != "kipleGuardVisitor" && data.name != "kipleliveVisitor" && !data.name.isNullOrEmpty()) {
                            findViewById<EditText>(R.id.nameValue).setText(data.name)
                        }
                        if (!data.guest_company.isNullOrEmpty()) {
                            findViewById<EditText>(R.id.companyValue).setText(data.guest_company)
                        }
                        if (!data.mobile.isNullOrEmpty()) {
                            findViewById<EditText>(R.id.mobileValue).setText(data.mobile)
                        }
                        if (!data.mail.isNullOrEmpty()) {
                            findViewById<EditText>(R.id.emailValue).setText(data.mail)
                        }
                        if (!data.position.isNullOrEmpty()) {
                            SetupActivity.refreshUUID(this)
                            var residenceUUID = HomeFragment.selectedResidenceUUID
                            var unitUUID = HomeFragment.selectedUnitUUID
                            // The key is the residence UUID written twice. For a 36-character UUID
                            // that is 72 characters; the IV is its first 16 and the secret key its
                            // first 32, which falls inside the first copy of the UUID.
                            val key = residenceUUID + residenceUUID
                            val ivParameter: String = key.substring(0, 16)
                            val secretKey = (key + key).substring(0, 32)

                            val icPassportDecrypt =
                                AESUtil.decrypt(data.position as String, ivParameter, secretKey)
                            findViewById<EditText>(R.id.icpassportValue).setText(icPassportDecrypt)
                        }
                        if (!data.remark.isNullOrEmpty()) {
                            findViewById<EditText>(R.id.carValue).setText(data.remark)
                        }
                    }
                }
            }
        } else {
            // A failed upload gets the same cleanup as a rejected one: dialog dismissed, face
            // statics nulled and image cleared.
            if (api == "EnrollFace") {
                if (progressDialog != null && progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
                showToastMessage(getString(R.string.face_id_failed))
                visitorBitmap = null
                visitorFile = null
                visitorFRID = null
                visitorUrl = null
                findViewById<ImageView>(R.id.faceIDImageView).setImageResource(0)
            }
            if (api == "FaceDetails") {
                if (progressDialog != null && progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }
            // The shared error handler runs after this activity's own cleanup, for both tags.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }

    /**
     * Maps only the three pure rotation tags to degrees; normal, mirrored, transposed and unknown
     * values all give 0, so those images are left unrotated.
     */
    private fun exifToDegrees(exifOrientation: Int): Int {
        return when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                90
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                180
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                270
            }
            else -> {
                0
            }
        }
    }
}
