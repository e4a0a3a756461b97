/*
 * Lets a user capture or pick a face photo for a student, enrol or update that face with a face
 * service, and then write the photo and face id back to the student's household record. Student
 * data comes in through the companion fields and EditChildProfileActivity's static fields. The
 * photo arrives either from CameraTextureActivity's shared arrays, read in onResume, or from the
 * image picker result, and lands in getCameraFile. Save calls uploadMedia, which enrols or updates
 * depending on whether a face id already exists. onResponseAPI receives every network result,
 * chains a successful face response into updateStudentHouseHold, and ends the flow on the
 * "UpdateStudent" result, while failures open a retry dialog.
 */
package com.melvonix.dhome.v2.faceid

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.InsetDrawable
import android.media.ExifInterface
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.dhome.data.model.RemoteFile
import com.melvonix.android.dhome.data.model.UploadFile
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.edit.EditChildProfileActivity
import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitClient
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.sqlite.DBOthers
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.camera.CameraTextureActivity
import com.melvonix.dhome.v2.utils.webview.WebViewActivity
import com.bumptech.glide.Glide
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.regex.Pattern

import okhttp3.ResponseBody

import retrofit2.Response

class SettingUpStudentActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack{

    /**
     * Request code matched in onRequestPermissionsResult; results with any other code only reach
     * the super call there.
     */
    private val CAMERA_REQUEST = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.v2_activity_setting_up)
        val activity = this
        // Makes the status bar transparent over the layout. On API 23 and up, the light-status-bar
        // flag turns its icons dark so they stay visible. Assigning the flag instead of or-ing it
        // replaces any other system UI flags on the decor view.
        StatusBarUtil.setTransparent(activity)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        val calligrapher = Calligrapher(this)
        calligrapher.setFont(activity)

        val leftIcon = findViewById<ImageView>(R.id.leftIcon)
        changeIconColor(this, leftIcon, R.color.blackColor)
        // The arrow and the text both go through onBackPressed, so the fade transition set there
        // applies to them too.
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }

        val titleText = findViewById<TextView>(R.id.titleTextView)
        titleText.text = this.getString(R.string.setting_up_face)

        // In skip mode the back controls are hidden, so the only way out without a photo is the
        // "later" link, which records the choice and then leaves.
        if (studentskipButton == true) {
            findViewById<ImageView>(R.id.leftIcon).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.backTextView).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.subtitleTextView2).visibility = View.VISIBLE
            findViewById<TextView>(R.id.subtitleTextView2).setTextColor(this.resources.getColor(R.color.colorPrimary))
            findViewById<TextView>(R.id.subtitleTextView2).text = this.getString(R.string.setting_later)
            findViewById<TextView>(R.id.subtitleTextView2).setOnClickListener {
                // Removes any earlier "profileFRPhoto" record, inserts "skip" under that key, and
                // closes the database helper before leaving.
                val dBOthers = DBOthers(this)
                dBOthers.deleteRecord("profileFRPhoto")
                dBOthers.insertRecord("profileFRPhoto", "skip")
                dBOthers.close()
                onBackPressed()
            }
        }

        // Shows the student's current face photo URL, if one is known, until cameraResult or
        // onActivityResult replaces the preview with a new photo.
        if (studentsettingProfileimage != null) {
            Glide.with(this).load(studentsettingProfileimage).into(findViewById(R.id.profileImageView))
        }
        findViewById<Button>(R.id.saveButton).setOnClickListener {
            if (getCameraFile != null) {
                uploadMedia()
            }
        }

        // The camera opens only when camera, write storage and read storage are all granted. If
        // any one is missing, all three are requested, and onRequestPermissionsResult continues
        // from there.
        findViewById<FrameLayout>(R.id.uploadFaceButton).setOnClickListener {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Empties the shared capture arrays and sets the camera screen's static options
                // before launching it. cameraResult reads the same arrays on resume, so leftover
                // entries would otherwise show up as the new photo.
                CameraTextureActivity.cameraFileArray.clear()
                CameraTextureActivity.cameraBitmapArray.clear()
                CameraTextureActivity.cameraFace = true
                CameraTextureActivity.cameraFront = true
                CameraTextureActivity.cameraWaterMark = false
                val intent = Intent(this, CameraTextureActivity::class.java)
                // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above a camera activity already
                // in the task, so a second copy is not stacked on top.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.CAMERA
                    ),
                    CAMERA_REQUEST
                )
            }
        }

        findViewById<FrameLayout>(R.id.editFaceButton).setOnClickListener {
        }
        // Saving needs a school UUID in EditChildProfileActivity and a photo in getCameraFile.
        // With no school UUID the user sees only a failure toast, and with no photo the tap does
        // nothing.
        findViewById<Button>(R.id.saveButton).setOnClickListener {
            if (EditChildProfileActivity.childSchoolUUID == null) {
                showToastMessage("Failed to update")
            } else {
                if (getCameraFile != null) {
                    uploadMedia()
                }
            }
        }

        // WebViewActivity reads its URL and title from static fields, so both are set before the
        // intent is started.
        findViewById<TextView>(R.id.privacyPolicyText).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            WebViewActivity.webViewURL = this.getString(R.string.privacy_url_generic)
            WebViewActivity.webViewTitle = this.getString(R.string.privacy)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

    }

    /**
     * Uploads the file as a "UserProfile" remote file behind a progress dialog. On error the
     * message is shown as a toast. On success the returned URL and UUID become the stored photo,
     * and patchData sends them to the student record.
     */
    private fun uploadImage(file: File) {
        val loadingDialog = PageProgressDialog.show(this)
        val remoteFile = RemoteFile(file)
        DHomeRestClient.shared(this).saveRemoteFile("UserProfile", remoteFile, object : DHomeRestClient.UploadFileListener{
            override fun onComplete(uploadFile: UploadFile, e: Error?) {
                loadingDialog.dismiss()
                if(e != null) {
                    showToastMessage(e.message!!)
                } else {
                    photourl = uploadFile.url!!.toString()
                    photouuid = uploadFile.uuid.toString()
                    studentsettingProfileimage = photourl
                    patchData()
                }
            }

        })
    }

    /**
     * Sends the student record with the current photo URL, photo UUID and face id. It does nothing
     * when EditChildProfileActivity has no school UUID, and it needs studentsettingUUID to be
     * non-null.
     */
    private fun patchData() {
        if (EditChildProfileActivity.childSchoolUUID != null) {
            RetrofitListAPI.updateStudentHouseHold(
                this,
                this,
                studentsettingUUID!!,
                EditChildProfileActivity.childName,
                EditChildProfileActivity.childSchoolUUID,
                EditChildProfileActivity.childSchoolYearUUID,
                EditChildProfileActivity.childClassUUID,
                EditChildProfileActivity.childStudentNumber,
                photourl,photouuid, studentsettingFRID,
                true
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            CAMERA_REQUEST -> {
                // Checks the live permission state rather than grantResults, so a partial grant
                // counts as a refusal. If any of the three permissions is still missing, the user
                // is told and the screen closes.
                if (ActivityCompat.checkSelfPermission(
                        this,
                        android.Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(
                        this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(
                        this,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    CameraTextureActivity.cameraFileArray.clear()
                    CameraTextureActivity.cameraBitmapArray.clear()
                    CameraTextureActivity.cameraFace = true
                    CameraTextureActivity.cameraFront = true
                    CameraTextureActivity.cameraWaterMark = false
                    val intent = Intent(this, CameraTextureActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                } else {
                    showToastMessage("Permission is Denied")
                    onBackPressed()
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Applies the fade transition on every exit this class takes, because the back controls,
        // the dialogs and the completion paths all finish through here.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onResume() {
        super.onResume()

        // Picks up a photo taken in the camera activity each time this screen returns to the
        // front.
        cameraResult()
    }

    private fun addPhoto() {
        val context: Context = this
        val activity: Activity = this
        optionList(context, activity)
    }

    /**
     * Shows a bottom-anchored, full-width sheet with camera, gallery and cancel options, and each
     * option cancels the sheet first. Camera resets the shared capture state the same way the
     * upload button does. Gallery opens the image picker for one image with its own camera tile
     * turned off.
     */
    private fun optionList(context: Context, activity: Activity) {
        val view = LayoutInflater.from(context).inflate(R.layout.v2_dialog_upload_photo, null)
        val dialog = Dialog(context, R.style.DialogTheme2)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()

        val calligrapher = Calligrapher(context)
        calligrapher.setViewFont(view)

        val cameraTextView = dialog.findViewById<TextView>(R.id.cameraTextView)
        val galleryTextView = dialog.findViewById<TextView>(R.id.galleryTextView)
        val cancelTextView = dialog.findViewById<TextView>(io.dhome.android.R.id.cancelTextView)
        cancelTextView.setOnClickListener {
            dialog.cancel()
        }

        cameraTextView.setOnClickListener {
            dialog.cancel()
            CameraTextureActivity.cameraFileArray.clear()
            CameraTextureActivity.cameraBitmapArray.clear()
            CameraTextureActivity.cameraFace = true
            CameraTextureActivity.cameraFront = true
            CameraTextureActivity.cameraWaterMark = false
            val intent = Intent(this, CameraTextureActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        galleryTextView.setOnClickListener {
            dialog.cancel()
            // The chosen image comes back through onActivityResult, where ImagePicker.shouldHandle
            // recognises the result.
            ImagePicker.create(this)
                .folderMode(true)
                .toolbarFolderTitle("Folder")
                .toolbarImageTitle("Tap to select")
                .toolbarArrowColor(this.resources.getColor(R.color.whiteColor))
                .multi()
                .limit(1)
                .showCamera(false)
                .imageDirectory("Camera")
                .theme(R.style.ImagePickerTheme)
                .enableLog(false)
                .start()
        }

    }

    /**
     * The photo to upload and its preview bitmap, set by cameraResult or onActivityResult. While
     * the file is null, the save button does nothing.
     */
    private var getCameraFile: File? = null
    private var getCameraBitmap: Bitmap? = null

    /**
     * Walks the shared arrays by index, so the bitmap array must be at least as long as the file
     * array. Each pass overwrites both fields, so with three entries only the third is kept. The
     * arrays are emptied afterwards so the next onResume does not apply the same capture again.
     */
    private fun cameraResult() {
        if (CameraTextureActivity.cameraFileArray != null && CameraTextureActivity.cameraFileArray.size > 0) {
            for (i in 0 until CameraTextureActivity.cameraFileArray.size) {
                val file = File(CameraTextureActivity.cameraFileArray[i])
                val bitmap = CameraTextureActivity.cameraBitmapArray[i]

                getCameraFile = file
                getCameraBitmap = bitmap
                // Shows the button row as soon as a photo is ready.
                findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE

                if (getCameraBitmap != null) {
                    Glide.with(this).load(getCameraBitmap).into(findViewById(R.id.profileImageView))
                    findViewById<FrameLayout>(R.id.editFaceButton).visibility = View.GONE
                }
            }
            CameraTextureActivity.cameraFileArray.clear()
            CameraTextureActivity.cameraBitmapArray.clear()
        }
    }

    /**
     * Handles only results the image picker recognises; all other results go straight to super.
     * Each picked image is decoded, turned upright by setupImage and written out as a new JPEG by
     * savePhoto. getCameraFile therefore points at that copy, not the original file. With limit(1)
     * there is normally one image; if several came back, the last one would be kept.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val images = ImagePicker.getImages(data)
            for (i in 0 until images.size) {
                val image: Image = images[i]
                val uri: String = image.path
                val file = File(uri)

                val filename = UUID.randomUUID().toString()
                val mBitmap = BitmapFactory.decodeFile(image.path)
                val bitmap = setupImage(mBitmap, file.absolutePath)
                val path = savePhoto(bitmap)
                getCameraFile = File(path)

                getCameraBitmap = bitmap
                findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE

                if (getCameraBitmap != null) {
                    Glide.with(this).load(getCameraBitmap).into(findViewById(R.id.profileImageView))
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Draws the source onto a new bitmap of the same size and config, then rotates it by the angle
     * taken from the EXIF data of the file at path. A 4000×3000 image tagged ROTATE_90 comes out
     * as 3000×4000. NORMAL gives angle 0, so createBitmap then applies an identity matrix, with
     * filtering on to smooth rotated pixels.
     */
    private fun setupImage(bitmap: Bitmap, path: String): Bitmap {
        var newBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
        val canvas = Canvas(newBitmap)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        // Rotate according to the EXIF orientation; keep the copy unrotated if it can't be read
        try {
            val exif = ExifInterface(path)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val angle = exifToDegrees(orientation)
            val matrix = Matrix()
            if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                matrix.preRotate(angle.toFloat())
            }
            newBitmap = Bitmap.createBitmap(newBitmap, 0, 0, newBitmap.width, newBitmap.height, matrix, true)
        } catch (e: Exception) {

        }

        newBitmap = addWaterMark(newBitmap)
        return newBitmap
    }

    private fun addWaterMark(src: Bitmap): Bitmap {
        return src
    }

    /**
     * Maps only the three pure rotation tags to 90, 180 and 270 degrees. Every other value,
     * including NORMAL, UNDEFINED and the flip or transpose tags, yields 0, so those tags get no
     * rotation.
     */
    private fun exifToDegrees(exifOrientation: Int): Int {
        var degrees = 0
        when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> degrees = 90
            ExifInterface.ORIENTATION_ROTATE_180 -> degrees = 180
            ExifInterface.ORIENTATION_ROTATE_270 -> degrees = 270
        }
        return degrees
    }

    /**
     * Writes the bitmap as a quality-100 JPEG and returns its path. The file goes in an Upload
     * folder inside a folder named by the app_name string under the external storage root, and
     * gets a random UUID as its name.
     */
    private fun savePhoto(bitmap: Bitmap): String {
        var fos: FileOutputStream? = null
        var imageFile: File? = null

        try {
            val root = Environment.getExternalStorageDirectory().toString()
            val myDir = File(root, resources.getString(R.string.app_name))
            // mkdir creates one level only and returns false without error if the folder exists,
            // so each level is created in turn.
            myDir.mkdir()
            val imagesFolder = File(myDir, "Upload")
            imagesFolder.mkdir()

            val fileName = UUID.randomUUID().toString() + ".jpg"
            imageFile = File(imagesFolder, fileName)
            fos = FileOutputStream(imageFile)
            val bos = ByteArrayOutputStream()
            // Compresses into memory first, then writes the whole byte array to the file in one
            // call.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            fos.write(bos.toByteArray())
            fos.close()
            return imageFile.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
                return ""
            }

        }
        assert(imageFile != null)
        return imageFile!!.toString()
    }

    /**
     * Photo URL and UUID from the last successful enrolment, update or upload; they are sent with
     * the student record.
     */
    private var photourl: String? = null

    private var photouuid: String? = null

    /**
     * Refreshes the UUID via SetupActivity and switches on error messages and the fr_upload flag
     * on the shared Retrofit objects. studentsettingName and HomeFragment.selectedResidenceUUID
     * must be set, or the !! casts throw.
     */
    private fun uploadMedia() {
        SetupActivity.refreshUUID(this)
        val selectedResidenceUUID = HomeFragment.selectedResidenceUUID
        val userPhone = DHomeAccountController.profile.phone
        var userEmail = DHomeAccountController.profile.email
        val userProfileUUID = DHomeAccountController.profile.uuid.toString()

        RetrofitListAPI.showErrorMessage = true
        RetrofitClient.fr_upload = true

        // A missing student UUID gets a random one stored back in the companion, so later calls
        // reuse it; the enrol call sends it in three argument positions. A missing staff ID or IC
        // number becomes an empty string, and so does a null or empty email.
        if (studentsettingUUID == null) {
            studentsettingUUID = UUID.randomUUID().toString()
        }
        if (studentsettingStaffID == null) {
            studentsettingStaffID = ""
        }
        if (studentsettingICNumber == null) {
            studentsettingICNumber = ""
        }
        if (userEmail == null || userEmail.isEmpty()) {
            userEmail = ""
        }

        // A student that already has a face record gets it updated instead of enrolled again
        if (studentsettingFRID != null && studentsettingFRID!!.isNotEmpty()) {
            uploadMediaUpdate(studentsettingFRID!!)
        } else {
            progressDialog = PageProgressDialog.show(this)
            RetrofitListAPI.microServiceUserFaceAPI(
                this,
                this,
                studentsettingName!!,
                "",
                "",
                userEmail,
                "",
                studentsettingUUID!!,
                studentsettingICNumber!!,
                RetrofitClient.fr_server_uuid,
                selectedResidenceUUID!!,
                studentsettingUUID!!,
                "student",
                studentsettingUUID!!,
                getCameraFile!!
            )
        }
    }

    /**
     * Shared by the upload methods, onResponseAPI and openAlertFaceID. Every reader checks for
     * null and isShowing before dismissing, so a response that arrives with no dialog open is
     * handled.
     */
    private var progressDialog: PageProgressDialog? = null

    /**
     * Sends the new photo for the existing face id given in uuid. It applies the same defaults and
     * has the same preconditions as uploadMedia, but shows the progress dialog before filling them
     * in.
     */
    private fun uploadMediaUpdate(uuid:String) {
        SetupActivity.refreshUUID(this)
        val selectedResidenceUUID = HomeFragment.selectedResidenceUUID
        val userPhone = DHomeAccountController.profile.phone
        var userEmail = DHomeAccountController.profile.email

        progressDialog = PageProgressDialog.show(this)
        RetrofitListAPI.showErrorMessage = true
        RetrofitClient.fr_upload = true

        if (studentsettingUUID == null) {
            studentsettingUUID = UUID.randomUUID().toString()
        }
        if (studentsettingStaffID == null) {
            studentsettingStaffID = ""
        }
        if (studentsettingICNumber == null) {
            studentsettingICNumber = ""
        }
        if (userEmail == null || userEmail.isEmpty()) {
            userEmail = ""
        }

        RetrofitListAPI.microServiceUserFaceAPIUpdate(
            this,
            this,
            uuid,
            studentsettingName!!,
            "",
            "",
            userEmail,
            "",
            studentsettingUUID!!,
            studentsettingICNumber!!,
            RetrofitClient.fr_server_uuid,
            selectedResidenceUUID!!,
            "student",
            studentsettingUUID!!,
            getCameraFile!!
        )

    }

    /**
     * For both face calls, code 200 with a data id counts as success. Any other code, or no code
     * at all, opens the failure dialog with the server message or, if that is null, the
     * something_wrong2 text. A 200 body without data or id only closes the progress dialog and
     * shows nothing else.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success == true) {

            val gson: Gson = GsonBuilder().create()
            // string() consumes the response stream, so the body can be read only this once. Both
            // !! casts assume a non-null response and body whenever success is true.
            val data = response!!.body()!!.string()

            if (api == "UserEnrollFace") {
                if (progressDialog != null) {
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                    }
                }

                val mData = gson.fromJson(data, RetrofitPOJO::class.java)
                val code = mData.code
                val desc = mData.desc
                var message = mData.message
                if (mData.code != null) {
                    if (mData.code != 200) {
                        if (message == null) {
                            message = this.getString(R.string.something_wrong2)
                        }
                        openAlertFaceID(false, message!!, code, desc)
                    } else {
                        if (mData.data != null && mData.data!!.id != null) {
                            SetupActivity.refreshUUID(this)
                            // The id's text form can end in ".0"; for example "1234.0" becomes
                            // "1234" in the step below.
                            val frId = mData.data!!.id!!.toString()
                            photouuid = mData.photoUuid.toString()
                            photourl = mData.photoUrl.toString()
                            studentsettingProfileimage = photourl
                            studentsettingFRID = frId
                            if (studentsettingFRID != null) {
                                // Drop the ".0" left by a numeric id
                                studentsettingFRID = studentsettingFRID!!.replace(".0", "")
                            }
                            // Copies the cleaned id into EditChildProfileActivity.childFRID too,
                            // so both static copies hold the same value.
                            EditChildProfileActivity.childFRID = studentsettingFRID

                            // With the new photo and face id stored, the household record is
                            // updated from EditChildProfileActivity's fields; this branch asserts
                            // a school UUID with !!.
                            RetrofitListAPI.updateStudentHouseHold(
                                this,
                                this,
                                studentsettingUUID!!,
                                EditChildProfileActivity.childName,
                                EditChildProfileActivity.childSchoolUUID!!,
                                EditChildProfileActivity.childSchoolYearUUID,
                                EditChildProfileActivity.childClassUUID,
                                EditChildProfileActivity.childStudentNumber,
                                photourl,photouuid, studentsettingFRID,
                                true
                            )
                        }
                    }
                } else {
                    if (message == null) {
                        message = this.getString(R.string.something_wrong2)
                    }
                    openAlertFaceID(false, message!!, code, desc)
                }

            } else if (api == "UserUpdateFace") {
                if (progressDialog != null) {
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                    }
                }

                // Parsed and checked the same way as in the enrolment branch; only the network
                // call that produced the response differs.
                val mData = gson.fromJson(data, RetrofitPOJO::class.java)
                val code = mData.code
                val desc = mData.desc
                var message = mData.message
                if (mData.code != null) {
                    if (mData.code != 200) {
                        if (message == null) {
                            message = this.getString(R.string.something_wrong2)
                        }
                        openAlertFaceID(false, message!!, code, desc)
                    } else {
                        if (mData.data != null && mData.data!!.id != null) {
                            SetupActivity.refreshUUID(this)
                            val frId = mData.data!!.id!!.toString()
                            photouuid = mData.photoUuid.toString()
                            photourl = mData.photoUrl.toString()
                            studentsettingProfileimage = photourl
                            studentsettingFRID = frId
                            if (studentsettingFRID != null) {
                                // Drop the ".0" left by a numeric id
                                studentsettingFRID = studentsettingFRID!!.replace(".0", "")
                            }
                            EditChildProfileActivity.childFRID = studentsettingFRID

                            RetrofitListAPI.updateStudentHouseHold(
                                this,
                                this,
                                studentsettingUUID!!,
                                EditChildProfileActivity.childName,
                                EditChildProfileActivity.childSchoolUUID,
                                EditChildProfileActivity.childSchoolYearUUID,
                                EditChildProfileActivity.childClassUUID,
                                EditChildProfileActivity.childStudentNumber,
                                photourl,photouuid, studentsettingFRID,
                                true
                            )
                        }
                    }
                } else {
                    if (message == null) {
                        message = this.getString(R.string.something_wrong2)
                    }
                    openAlertFaceID(false, message!!, code, desc)
                }

            } else if (api == "UpdateStudent") {
                // Publishes the final photo URL in updatedFRPhoto, then ends by mode. Skip mode
                // shows the success dialog, whose button leaves the screen. Normal mode shows a
                // toast and leaves at once.
                updatedFRPhoto = studentsettingProfileimage
                if (progressDialog != null) {
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                    }
                }
                if (studentskipButton == true) {
                    val successText = this.getString(R.string.its_success3)
                    openAlertFaceID(true, successText, null, null)
                } else {
                    val updateText = this.getString(R.string.face_id_updated)
                    showToastMessage(updateText)
                    onBackPressed()
                }

            }


        } else {

            // Closes the progress dialog first. A failed student update gets the something_wrong4
            // text. A failed face call is first passed to RetrofitListAPI.onErrorResponseAPI and
            // then gets the generic alert.
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog!!.dismiss()
                }
            }
            if (api == "UpdateStudent") {
                val errorRequestText = this.getString(R.string.something_wrong4)
                openAlertFaceID(false, errorRequestText, null, null)
            } else {
                RetrofitListAPI.onErrorResponseAPI(this, this, response)
                val errorRequestText = this.getString(R.string.something_wrong2)
                openAlertFaceID(false, errorRequestText, null, null)
            }
        }
    }

    /**
     * Builds a result dialog from dialog_face_id. Success shows the success image and a start
     * button, with cancel hidden. Failure shows the failure image, a try-again button and a
     * visible cancel. When a code is given, the details line shows the message followed by the
     * code in brackets, so "msg" with 400 reads "msg (400)".
     */
    private fun openAlertFaceID(success: Boolean, message: String, code: Int?, desc: String?) {

        // Any progress dialog is closed first so the result does not sit under it.
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }

        val mInflater: LayoutInflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val viewGroup: ViewGroup? = findViewById(R.id.custom)
        val view: View = mInflater.inflate(R.layout.dialog_face_id, viewGroup)

        val context: Context = this
        val calligrapher = Calligrapher(context)
        calligrapher.setViewFont(view)

        val alertTitle = view.findViewById<TextView>(R.id.alertTitle)
        val alertImage = view.findViewById<ImageView>(R.id.alertImage)
        val detailsTitle = view.findViewById<TextView>(io.dhome.android.R.id.detailsTitle)
        val alertButton = view.findViewById<AppCompatButton>(R.id.alertButton)
        val cancelButton = view.findViewById<AppCompatButton>(io.dhome.android.R.id.cancelButton)


        if (success == true) {

            alertImage.setImageResource(R.drawable.v2_bg_success)
            alertTitle.text = this.getString(R.string.its_success)
            detailsTitle.text = message
            alertButton.text = this.getString(R.string.lets_start)

            cancelButton.visibility = View.INVISIBLE

        } else {

            alertImage.setImageResource(R.drawable.v2_bg_failed)
            alertTitle.text = this.getString(R.string.something_wrong)
            detailsTitle.text = message
            alertButton.text = this.getString(R.string.lets_try_again)
            cancelButton.visibility = View.INVISIBLE

            cancelButton.visibility = View.VISIBLE
            if (code != null) {
                if (code.toString().isNotEmpty()) {
                    var errorTitle = ""
                    if (desc != null) {
                        if (desc.isNotEmpty()) {
                            val errorTemp = desc.replace(".", " ")
                            val errorTemp2 = errorTemp.replace("-", " ")
                            errorTitle = capitalize(errorTemp2)
                        }
                    }
                    detailsTitle.text = message + " (" + code + ")"

                    if (desc != null) {
                        if (desc.isNotEmpty()) {
                        }
                    }
                }
            }

        }


        // Cancelable, so back can dismiss the dialog without running either button's action.
        val mBuilder = AlertDialog.Builder(context)
        mBuilder.setView(view)
        mBuilder.setCancelable(true)

        val mAlertDialog: AlertDialog = mBuilder.create()
        mAlertDialog.show()

        val window = mAlertDialog.window
        // Hides the window's default inset background so only the custom layout's own background
        // shows. This relies on that background being an InsetDrawable; otherwise the cast throws.
        val insetDrawable = window!!.decorView.background as InsetDrawable
        insetDrawable.alpha = 0


        // On success the button leaves the screen. On failure it resets the shared capture state
        // and reopens the camera for another try.
        alertButton.setOnClickListener {
            mAlertDialog.dismiss()

            if (success == true) {
                onBackPressed()
            } else {
                CameraTextureActivity.cameraFileArray.clear()
                CameraTextureActivity.cameraBitmapArray.clear()
                CameraTextureActivity.cameraFace = true
                CameraTextureActivity.cameraFront = true
                CameraTextureActivity.cameraWaterMark = false
                val intent = Intent(this, CameraTextureActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }

        // Cancel is visible only after a failure. It records the same "skip" choice as the "later"
        // link and then leaves.
        cancelButton.setOnClickListener {
            mAlertDialog.dismiss()
            val dBOthers = DBOthers(this)
            dBOthers.deleteRecord("profileFRPhoto")
            dBOthers.insertRecord("profileFRPhoto", "skip")
            dBOthers.close()
            onBackPressed()
        }

    }

    /**
     * Uppercases the first letter of each run of letters and lowercases the rest, leaving digits,
     * spaces and punctuation as they are, so "hELLO wORLD 2x" becomes "Hello World 2X". Only ASCII
     * letters match the pattern. Null or empty input returns an empty string.
     */
    private fun capitalize(capString: String?): String {
        val capBuffer = StringBuffer()
        if (capString != null) {
            if (capString.isEmpty()) {
                return ""
            } else {
                val capMatcher = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(capString)
                while (capMatcher.find()) {
                    capMatcher.appendReplacement(capBuffer, capMatcher.group(1).toUpperCase() + capMatcher.group(2).toLowerCase())
                }
                return capMatcher.appendTail(capBuffer).toString()
            }
        } else {
            return ""
        }
    }

    /**
     * Static state shared with other screens. It outlives any single activity instance, so values
     * set for one student stay until they are overwritten. studentskipButton selects skip mode, a
     * non-empty studentsettingFRID selects update over enrolment, and the upload methods fill in
     * studentsettingUUID, the staff ID and the IC number when they are null.
     */
    companion object {
        var studentskipButton = false
        var updatedFRPhoto: String? = null
        var studentsettingProfileimage: String? = null
        var studentsettingName: String? = null
        var studentsettingUUID: String? = null
        var studentsettingStaffID: String? = null
        var studentsettingICNumber: String? = null
        var studentsettingFRID: String? = null
    }

}
