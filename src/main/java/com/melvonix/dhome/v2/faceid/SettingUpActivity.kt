/*
 * Lets the user capture or pick a face photo and upload it to a face service, which either enrolls
 * a new face record or updates an existing one. It then writes the returned face ID and photo to a
 * parent, member or unit record. The camera screen is driven through static fields on
 * CameraTextureActivity: they are cleared and set before each launch, and onResume reads its file
 * and bitmap lists back into getCameraFile and getCameraBitmap. Save calls uploadMedia, which
 * enrolls, or hands off to uploadMediaUpdate when a face ID is already known. Every server reply
 * comes back through onResponseAPI, keyed by an API name, and a successful face call starts a
 * second call whose reply ends the flow with a toast or a result dialog. Companion fields carry
 * the caller's context in and carry the new face ID and photo URL out.
 */
package com.melvonix.dhome.v2.faceid

import android.Manifest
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
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.core.app.ActivityCompat

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitClient
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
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
import java.util.Locale
import java.util.Objects
import java.util.UUID
import java.util.regex.Matcher
import java.util.regex.Pattern

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Acts as RetrofitCallAPI.CallBack, so each request that passes this activity as callback reports
 * back through onResponseAPI.
 */
class SettingUpActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {
    /**
     * Request code for the combined camera and storage permission request;
     * onRequestPermissionsResult ignores results carrying any other code.
     */
    private val CAMERA_REQUEST = 10
    /**
     * Bitmap of the latest captured or picked photo, used only to draw the preview.
     */
    private var getCameraBitmap: Bitmap? = null
    /**
     * File that uploadMedia sends; save is ignored while this is null, so a photo must be captured
     * or picked first.
     */
    private var getCameraFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_setting_up)
        StatusBarUtil.setTransparent(this)
        // The light status bar flag needs API 23 (M); older devices keep their default status bar
        // icon colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)

        changeIconColor(this, findViewById<ImageView>(R.id.leftIcon), R.color.blackColor)
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.titleTextView).text = getString(R.string.setting_up_face)

        // In the skip flow both back controls are hidden, so the subtitle link becomes the way out
        // without a photo; it records the value skip under profileFRPhoto before leaving.
        if (skipButton) {
            findViewById<ImageView>(R.id.leftIcon).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.backTextView).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.subtitleTextView2).visibility = View.VISIBLE
            findViewById<TextView>(R.id.subtitleTextView2).setTextColor(resources.getColor(R.color.colorPrimary))
            findViewById<TextView>(R.id.subtitleTextView2).text = getString(R.string.setting_later)
            findViewById<TextView>(R.id.subtitleTextView2).setOnClickListener {
                // The old profileFRPhoto record is deleted before the new one is inserted, so the
                // key ends up holding skip whatever it held before.
                val dbOthers = DBOthers(this)
                dbOthers.deleteRecord("profileFRPhoto")
                dbOthers.insertRecord("profileFRPhoto", "skip")
                dbOthers.close()
                onBackPressed()
            }
        }

        // Shows the caller's existing face photo URL, if one was set, until cameraResult or
        // onActivityResult replaces the preview with a new photo.
        if (settingProfileimage != null) {
            Glide.with(this)
                .load(settingProfileimage)
                .into(findViewById<ImageView>(R.id.profileImageView))
        }

        // Save uploads only once a photo file exists; a tap before any capture or pick does
        // nothing.
        findViewById<Button>(R.id.saveButton).setOnClickListener {
            if (getCameraFile != null) {
                uploadMedia()
            }
        }
        findViewById<FrameLayout>(R.id.uploadFaceButton).setOnClickListener {
            // All three permissions must already be granted to open the camera directly; if any is
            // missing, all three are requested together and the camera opens from
            // onRequestPermissionsResult instead.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // The shared lists are emptied so that cameraResult later sees only the photo from
                // this session, and the three static flags are set before startActivity so they
                // are in place when the camera screen starts.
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
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                    ),
                    CAMERA_REQUEST
                )
            }
        }
        findViewById<FrameLayout>(R.id.editFaceButton).setOnClickListener {

        }
        findViewById<Button>(R.id.saveButton).setOnClickListener {
            if (getCameraFile != null) {
                uploadMedia()
            }
        }
        // The URL and title reach WebViewActivity through static fields, so they must be assigned
        // before startActivity.
        findViewById<TextView>(R.id.privacyPolicyText).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            WebViewActivity.webViewURL = getString(R.string.privacy_url_generic)
            WebViewActivity.webViewTitle = getString(R.string.privacy)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Rechecks the live permission state rather than reading grantResults, so the camera opens
     * only when all three permissions are held; any denial shows a toast and leaves the screen.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAMERA_REQUEST) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_EXTERNAL_STORAGE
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

    /**
     * Every exit, including success, the skip link and the cancel button, passes through here, so
     * each one uses the fade transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Returning from CameraTextureActivity lands here, and cameraResult picks up whatever photo it
     * stored.
     */
    override fun onResume() {
        super.onResume()
        cameraResult()
    }

    private fun addPhoto() {
        optionList(this, this)
    }

    /**
     * Shows a bottom sheet with camera and gallery choices. Camera repeats the same
     * reset-and-launch steps as the upload button, while gallery opens ImagePicker, whose result
     * is handled in onActivityResult.
     */
    private fun optionList(mContext: Context, activity: Activity) {
        val taskImageView: View = LayoutInflater.from(mContext)
            .inflate(R.layout.v2_dialog_upload_photo, null)

        val imageDialog = Dialog(mContext, R.style.DialogTheme2)
        imageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        imageDialog.setContentView(taskImageView)
        imageDialog.window!!.setGravity(Gravity.BOTTOM)
        imageDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        imageDialog.show()
        Calligrapher(mContext).setViewFont(taskImageView)

        val cameraTextView = imageDialog.findViewById<TextView>(R.id.cameraTextView)
        val galleryTextView = imageDialog.findViewById<TextView>(R.id.galleryTextView)
        val cancelTextView = imageDialog.findViewById<TextView>(io.dhome.android.R.id.cancelTextView)
        cancelTextView.setOnClickListener {
            imageDialog.cancel()
        }
        cameraTextView.setOnClickListener {
            imageDialog.cancel()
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
            imageDialog.cancel()
            // The picker is limited to one image and has no camera button of its own, so the
            // gallery path always yields at most one file.
            ImagePicker.create(this)
                .folderMode(true)
                .toolbarFolderTitle("Folder")
                .toolbarImageTitle("Tap to select")
                .toolbarArrowColor(resources.getColor(R.color.whiteColor))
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
     * Copies the photo left by the camera screen into the local fields and reveals the preview and
     * button bar. Files and bitmaps are paired by index, so both lists must hold the same number
     * of entries, and with several entries the last pair wins. Clearing both lists afterwards
     * stops a later onResume from loading the same photo again.
     */
    private fun cameraResult() {
        if (CameraTextureActivity.cameraFileArray != null && CameraTextureActivity.cameraFileArray.size > 0) {
            for (i in 0 until CameraTextureActivity.cameraFileArray.size) {
                val mediaFile = File(CameraTextureActivity.cameraFileArray[i])
                val bitmapConverted = CameraTextureActivity.cameraBitmapArray[i]
                getCameraFile = mediaFile
                getCameraBitmap = bitmapConverted
                findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE
                if (getCameraBitmap != null) {
                    Glide.with(this)
                        .load(getCameraBitmap)
                        .into(findViewById<ImageView>(R.id.profileImageView))
                    // Once a photo is shown, the edit overlay is hidden.
                    findViewById<FrameLayout>(R.id.editFaceButton).visibility = View.GONE
                }
            }
            CameraTextureActivity.cameraFileArray.clear()
            CameraTextureActivity.cameraBitmapArray.clear()
        }
    }

    /**
     * Each picked image is decoded, turned upright from its EXIF data and saved as a new JPEG, and
     * that saved copy, not the gallery original, becomes the upload file. With the picker limited
     * to one image, the loop runs at most once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val images: List<Image> = ImagePicker.getImages(data)
            for (x in images.indices) {
                val imagePath = images[x].path
                val imageFile = File(imagePath)
                val imageFileName = UUID.randomUUID().toString()
                val myBitmap = BitmapFactory.decodeFile(images[x].path)
                val photoPath = setupImage(myBitmap, imageFile.absolutePath)
                val photoName = savePhoto(photoPath)
                getCameraFile = File(photoName)
                getCameraBitmap = photoPath
                findViewById<LinearLayout>(R.id.buttonLinearLayout).visibility = View.VISIBLE
                if (getCameraBitmap != null) {
                    Glide.with(this)
                        .load(getCameraBitmap)
                        .into(findViewById<ImageView>(R.id.profileImageView))
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Draws the source onto a new bitmap of the same size and config, then rotates that copy by
     * the EXIF orientation read from the file at getPath. If the EXIF data cannot be read, the
     * exception is swallowed and the unrotated copy is used. For example, ROTATE_90 on a 4000x3000
     * image yields a 3000x4000 bitmap. Mirror orientations map to 0 degrees, so they are left as
     * they are.
     */
    private fun setupImage(src: Bitmap, getPath: String): Bitmap {
        var myBitmap = Bitmap.createBitmap(src.width, src.height, src.config)
        val canvas = Canvas(myBitmap)
        canvas.drawBitmap(src, 0f, 0f, null)

        try {
            val exif: ExifInterface

            exif = ExifInterface(getPath)
            val exifOrientation =
                exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val rotationAmount = exifToDegrees(exifOrientation)

            val matrix = Matrix()
            // For UNDEFINED the matrix stays the identity, and createBitmap still produces a
            // same-size copy.
            if (exifOrientation != ExifInterface.ORIENTATION_UNDEFINED) {
                matrix.preRotate(rotationAmount.toFloat())
            }
            myBitmap = Bitmap.createBitmap(
                myBitmap,
                0,
                0,
                myBitmap.width,
                myBitmap.height,
                matrix,
                true
            )

        } catch (ignored: Exception) {
        }
        val cameraBitmapWaterMark = addWaterMark(myBitmap)
        return cameraBitmapWaterMark
    }

    /**
     * Returns the bitmap unchanged, so setupImage returns the rotated copy as is.
     */
    private fun addWaterMark(src: Bitmap): Bitmap {
        return src
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to external storage under a folder named after
     * app_name, inside an Upload subfolder, and returns the file path. The mkdir results are not
     * checked. A failed write is only logged and the path is still returned, while an IOException
     * on the final close returns an empty string instead.
     */
    private fun savePhoto(bitmap: Bitmap): String {
        var outStream: FileOutputStream? = null
        var myPath: File? = null
        try {
            val root = Environment.getExternalStorageDirectory().toString()
            val myDir = File(root, resources.getString(R.string.app_name))
            myDir.mkdir()
            val myDir1 = File(myDir, "Upload")
            myDir1.mkdir()
            // The random UUID name makes every save create a new file, so earlier uploads are
            // never overwritten.
            val fname = UUID.randomUUID().toString() + ".jpg"
            myPath = File(myDir1, fname)
            outStream = FileOutputStream(myPath)
            val bos = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            outStream.write(bos.toByteArray())
            outStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (outStream != null) {
                try {
                    outStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                    return ""
                }
            }
        }
        assert(myPath != null)
        return myPath!!.toString()
    }

    /**
     * Maps only the three rotation tags to 90, 180 or 270 degrees; every other value, including
     * NORMAL, UNDEFINED and the flip and transpose tags, gives 0.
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

    /**
     * Spinner shown while a face or follow-up request is in flight; each reply path in
     * onResponseAPI and openAlertFaceID dismisses it if it is still showing.
     */
    private var progressDialog: PageProgressDialog? = null
    /**
     * Fills defaults for missing companion values, picks the role string and sends the enrollment
     * with the photo file. The role is parent when the school flag is set and the selected unit
     * UUID is no_unit_uuid, otherwise staff, and the residence flag overrides both with resident.
     * For example, both flags set with no_unit_uuid gives resident.
     */
    private fun uploadMedia() {
        SetupActivity.refreshUUID(this)

        val residenceUUID = HomeFragment.selectedResidenceUUID
        val unitUUID = HomeFragment.selectedUnitUUID
        val dhomeName = DHomeAccountController.profile.name
        val controllerPhone = DHomeAccountController.profile.phone
        val controllerEmail = DHomeAccountController.profile.email
        val controllerUUID = DHomeAccountController.profile.uuid.toString()

        RetrofitListAPI.showErrorMessage = true
        RetrofitClient.fr_upload = true
        // A UUID generated here is stored in the companion, so later saves reuse it; the same
        // value fills two arguments of the request.
        if (settingUUID == null) {
            settingUUID = UUID.randomUUID().toString()
        }
        if (settingStaffID == null) {
            settingStaffID = ""
        }
        // settingICNumber defaults to an empty string so that the not-null assertion in the
        // request cannot fail on it.
        val tempIC = settingICNumber
        if (tempIC == null) {
            settingICNumber = ""
        }
        // A null or empty profile email is sent as an empty string.
        val tempEmail = if (controllerEmail != null && controllerEmail.isNotEmpty()) {
            controllerEmail
        } else {
            ""
        }
        // An existing face record is updated instead of enrolled again
        if (settingFRID != null) {
            // Only a non-empty face ID diverts to the update; an empty string falls through to a
            // fresh enrollment.
            if (settingFRID != null && settingFRID!!.isNotEmpty() && settingFRID!!.length > 0) {
                uploadMediaUpdate(settingFRID!!)
                return
            }
        }
        val tempMember = if (HomeFragment.kipleSchoolEnabled && HomeFragment.selectedUnitUUID == "no_unit_uuid") {
            "parent"
        } else {
            "staff"
        }

        val tempResident = if (HomeFragment.kipleResidenceEnabled) {
            "resident"
        } else {
            tempMember
        }

        // The spinner is shown before the request, so any reply path has a dialog to dismiss.
        progressDialog = PageProgressDialog.show(this)
        // The profile name and the selected residence UUID are unwrapped with not-null assertions,
        // so if either is missing, the method throws before any request is sent.
        RetrofitListAPI.microServiceUserFaceAPI(
            this, this, dhomeName!!, "", "", tempEmail,
            "",

            settingUUID!!, settingICNumber!!, RetrofitClient.fr_server_uuid, residenceUUID!!,
            controllerUUID, tempResident, settingUUID!!, getCameraFile!!
        )
    }

    /**
     * Applies the same defaults and role choice as uploadMedia, but sends an update for the face
     * record identified by uuid, and passes no controller UUID.
     */
    private fun uploadMediaUpdate(uuid: String) {
        SetupActivity.refreshUUID(this)

        val residenceUUID = HomeFragment.selectedResidenceUUID
        val unitUUID = HomeFragment.selectedUnitUUID
        val dhomeName = DHomeAccountController.profile.name
        val controllerPhone = DHomeAccountController.profile.phone
        val controllerEmail = DHomeAccountController.profile.email

        progressDialog = PageProgressDialog.show(this)
        RetrofitListAPI.showErrorMessage = true
        RetrofitClient.fr_upload = true
        if (settingUUID == null) {
            settingUUID = UUID.randomUUID().toString()
        }
        if (settingStaffID == null) {
            settingStaffID = ""
        }
        val tempIC = settingICNumber
        if (tempIC == null) {
            settingICNumber = ""
        }
        val tempEmail = if (controllerEmail != null && controllerEmail.isNotEmpty()) {
            controllerEmail
        } else {
            ""
        }

        val tempMember = if (HomeFragment.kipleSchoolEnabled && HomeFragment.selectedUnitUUID == "no_unit_uuid") {
            "parent"
        } else {
            "staff"
        }
        val tempResident = if (HomeFragment.kipleResidenceEnabled) {
            "resident"
        } else {
            tempMember
        }

        RetrofitListAPI.microServiceUserFaceAPIUpdate(
            this, this, uuid, dhomeName!!, "", "", tempEmail,
           "",
            settingUUID!!, settingICNumber!!, RetrofitClient.fr_server_uuid, residenceUUID!!,
            tempResident, settingUUID!!, getCameraFile!!
        )
    }

    /**
     * On success, reads the body once and branches on the API name. A face enroll or update with
     * code 200 and a data id stores the new face ID and photo URL, then starts one follow-up call.
     * Only the follow-up reply closes the flow. On failure, the spinner is dismissed and each API
     * name gets its own message.
     */
    override fun onResponseAPI(
        response: Response<ResponseBody>?,
        api: String,
        success: Boolean
    ) {
        if (success) {
            var gson: Gson = GsonBuilder().create()
            // The body is read once into a string for Gson, because a ResponseBody stream cannot
            // be read a second time; a null body throws here.
            var resultResponse = response?.body()!!.string()
            when (api) {
                "UserEnrollFace" -> {
                    if (progressDialog != null) {
                        if (progressDialog!!.isShowing)
                            progressDialog!!.dismiss()
                    }
                    val pojoMembers =
                        gson.fromJson(resultResponse, RetrofitPOJO::class.java)
                    var code = pojoMembers.code
                    var desc = pojoMembers.desc
                    var message = pojoMembers.message
                    // A missing code and a non-200 code both open the failure dialog with the
                    // server message or a fallback; a 200 reply without a data id only dismisses
                    // the spinner and shows nothing.
                    if (pojoMembers.code != null) {
                        if (code != null && code == 200) {
                            if (pojoMembers.data?.id != null) {
                                SetupActivity.refreshUUID(this)

                                val residenceUUID = HomeFragment.selectedResidenceUUID
                                val unitUUID = HomeFragment.selectedUnitUUID

                                // This local name shadows the companion field, which is why the
                                // stores below use the Companion prefix.
                                val settingFRID = pojoMembers.data!!.id.toString()
                                val photoUUID = pojoMembers.photoUuid.toString()
                                val photoURL = pojoMembers.photoUrl.toString()

                                // Stores the new photo URL so that the next opening of this screen
                                // shows it.
                                settingProfileimage = photoURL

                                Companion.settingFRID = settingFRID
                                // Removes the text .0 from the ID, so an id that arrives as a
                                // floating value such as 123.0 becomes 123.
                                Companion.settingFRID = Companion.settingFRID!!.replace(".0", "")

                                // The follow-up call matches the role: parent update keyed by
                                // HomeFragment.selectedUUID for school parents, member update
                                // carrying settingMemberType when the residence flag is set, and
                                // otherwise a unit update on the selected unit.
                                if (HomeFragment.kipleSchoolEnabled && HomeFragment.selectedUnitUUID == "no_unit_uuid") {
                                    RetrofitListAPI.parentUpdateAPI(
                                        this,
                                        this,
                                        HomeFragment.selectedUUID!!,
                                        Companion.settingFRID!!,
                                        photoUUID,
                                        photoURL
                                    )
                                } else if (HomeFragment.kipleResidenceEnabled) {
                                    RetrofitListAPI.memberUpdateAPI(
                                        this, this,
                                        unitUUID!!,
                                        Companion.settingFRID!!,
                                        photoUUID,
                                        photoURL,
                                        settingMemberType!!
                                    )
                                } else {
                                    RetrofitListAPI.residenceUnitUpdateAPI(
                                        this, this,
                                        unitUUID!!,
                                        Companion.settingFRID!!,
                                        photoUUID,
                                        photoURL
                                    )
                                }
                            }
                        } else {
                            if (message == null) {
                                message = getString(R.string.something_wrong2)
                            }
                            openAlertFaceID(false, message!!, code, desc)
                        }
                    } else {
                        if (message == null) {
                            message = getString(R.string.something_wrong2)
                        }
                        openAlertFaceID(false, message!!, code, desc)
                    }
                }
                "UserUpdateFace" -> {
                    // Handled exactly like enrollment, so an update also rewrites the face ID and
                    // photo on the linked parent, member or unit record.
                    if (progressDialog != null) {
                        if (progressDialog!!.isShowing)
                            progressDialog!!.dismiss()
                    }
                    val pojoMembers =
                        gson.fromJson(resultResponse, RetrofitPOJO::class.java)
                    var code = pojoMembers.code
                    var desc = pojoMembers.desc
                    var message = pojoMembers.message
                    if (pojoMembers.code != null) {
                        if (code != null && code == 200) {
                            if (pojoMembers.data?.id != null) {
                                SetupActivity.refreshUUID(this)

                                val residenceUUID = HomeFragment.selectedResidenceUUID
                                val unitUUID = HomeFragment.selectedUnitUUID

                                val settingFRID = pojoMembers.data!!.id.toString()
                                val photoUUID = pojoMembers.photoUuid.toString()
                                val photoURL = pojoMembers.photoUrl.toString()

                                settingProfileimage = photoURL

                                Companion.settingFRID = settingFRID
                                Companion.settingFRID = Companion.settingFRID!!.replace(".0", "")

                                if (HomeFragment.kipleSchoolEnabled && HomeFragment.selectedUnitUUID == "no_unit_uuid") {
                                    RetrofitListAPI.parentUpdateAPI(
                                        this,
                                        this,
                                        HomeFragment.selectedUUID!!,
                                        Companion.settingFRID!!,
                                        photoUUID,
                                        photoURL
                                    )
                                } else if (HomeFragment.kipleResidenceEnabled) {
                                    RetrofitListAPI.memberUpdateAPI(
                                        this, this,
                                        unitUUID!!,
                                        Companion.settingFRID!!,
                                        photoUUID,
                                        photoURL,
                                        settingMemberType!!
                                    )
                                } else {
                                    RetrofitListAPI.residenceUnitUpdateAPI(
                                        this, this,
                                        unitUUID!!,
                                        Companion.settingFRID!!,
                                        photoUUID,
                                        photoURL
                                    )
                                }
                            }
                        } else {
                            if (message == null) {
                                message = getString(R.string.something_wrong2)
                            }
                            openAlertFaceID(false, message!!, code, desc)
                        }
                    } else {
                        if (message == null) {
                            message = getString(R.string.something_wrong2)
                        }
                        openAlertFaceID(false, message!!, code, desc)
                    }
                }
                "ResidentUnitUpdate", "ParentUpdate" -> {
                    if (progressDialog != null) {
                        if (progressDialog!!.isShowing)
                            progressDialog!!.dismiss()
                    }
                    // In the skip flow, success opens the success dialog, whose button leaves the
                    // screen; otherwise a toast is shown and the screen closes at once.
                    if (skipButton) {
                        openAlertFaceID(true, getString(R.string.its_success2), null, null)
                    } else {
                        showToastMessage(getString(R.string.face_id_updated))
                        onBackPressed()
                    }
                }

                "MemberUpdate" -> {
                    if (progressDialog != null) {
                        if (progressDialog!!.isShowing)
                            progressDialog!!.dismiss()
                    }
                    val lists: RetrofitDataPOJOStatus =
                        gson.fromJson(
                            resultResponse,
                            RetrofitDataPOJOStatus::class.java
                        )
                    // BaseMarketplace.errorMessage judges the parsed status; a false result opens
                    // the failure dialog instead of finishing.
                    if (BaseMarketplace.errorMessage(this, lists)) {
                        if (skipButton) {
                            openAlertFaceID(true, getString(R.string.its_success2), null, null)
                        } else {
                            showToastMessage(getString(R.string.face_id_updated))
                            onBackPressed()
                        }
                    } else {
                        openAlertFaceID(false, getString(R.string.something_wrong3), null, null)
                    }
                }
            }
        } else {
            // Follow-up failures get fixed messages, while any other failed API is also passed to
            // onErrorResponseAPI before the generic failure dialog opens.
            if (progressDialog != null) {
                if (progressDialog!!.isShowing)
                    progressDialog!!.dismiss()
            }
            when (api) {
                "ResidentUnitUpdate", "MemberUpdate" -> {
                    openAlertFaceID(false, getString(R.string.something_wrong3), null, null)
                }

                "ParentUpdate" -> {
                    openAlertFaceID(false, getString(R.string.something_wrong5), null, null)
                }

                else -> {
                    RetrofitListAPI.onErrorResponseAPI(this, this, response)
                    openAlertFaceID(false, getString(R.string.something_wrong2), null, null)
                }
            }
        }
    }

    /**
     * Builds the result dialog. On success it shows the success image and start text and hides
     * cancel, and its button leaves the screen. On failure it shows the message, with the code
     * appended when present; its button reopens the camera with the usual reset, and cancel
     * records skip and leaves.
     */
    private fun openAlertFaceID(success: Boolean, message: String, code: Int?, desc: String?) {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing)
                progressDialog!!.dismiss()
        }
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.dialog_face_id, findViewById<ViewGroup>(R.id.custom))
        Calligrapher(this).setViewFont(view)

        val alertTitle = view.findViewById<TextView>(R.id.alertTitle)
        val alertImage = view.findViewById<ImageView>(R.id.alertImage)
        val detailsTitle = view.findViewById<TextView>(io.dhome.android.R.id.detailsTitle)
        val alertButton = view.findViewById<AppCompatButton>(R.id.alertButton)
        val cancelButton = view.findViewById<AppCompatButton>(io.dhome.android.R.id.cancelButton)

        if (success) {
            alertImage.setImageResource(R.drawable.v2_bg_success)
            alertTitle.text = getString(R.string.its_success)
            detailsTitle.text = message
            alertButton.text = getString(R.string.lets_start)
            cancelButton.visibility = View.INVISIBLE
        } else {
            alertImage.setImageResource(R.drawable.v2_bg_failed)
            alertTitle.text = getString(R.string.something_wrong)
            detailsTitle.text = message
            alertButton.text = getString(R.string.lets_try_again)
            cancelButton.visibility = View.INVISIBLE
            cancelButton.visibility = View.VISIBLE
            if (code != null) {
                if (code.toString().isNotEmpty() && code.toString().length > 0) {
                    if (desc != null && desc.isNotEmpty() && desc.length > 0) {
                        capitalize(desc.replace(".", " ").replace("-", " "))
                    }

                    // For example, the message Face not found with code 400 is shown as Face not
                    // found (400).
                    detailsTitle.text = "$message ($code)"
                }
            }
        }

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setView(view)
        builder.setCancelable(true)

        val session = builder.create()
        session.show()
        // Throws if the dialog has no window. The decor background is cast to InsetDrawable and
        // its alpha set to 0, so only the custom layout's own background is visible; a decor
        // background of any other type would throw at the cast.
        val window: Window = Objects.requireNonNull<Window>(session.window)
        val view1 = window.decorView
        val background = view1.background as InsetDrawable
        background.alpha = 0

        alertButton.setOnClickListener {
            session.dismiss()
            if (success) {
                onBackPressed()
            } else {
                // Retrying clears the shared lists and resets the flags exactly as the upload
                // button does, so onResume afterwards picks up only the new capture.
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

        // Cancel stores the same skip marker as the set-later link, then leaves the screen.
        cancelButton.setOnClickListener {
            session.dismiss()
            val dbOthers = DBOthers(this)
            dbOthers.deleteRecord("profileFRPhoto")
            dbOthers.insertRecord("profileFRPhoto", "skip")
            dbOthers.close()
            onBackPressed()
        }
    }

    /**
     * Title-cases every run of letters, upper-casing the first and lower-casing the rest in the
     * default locale, and keeps every other character as it is. For example, FACE not-found
     * becomes Face Not-Found, while null or empty input gives an empty string. Without
     * UNICODE_CASE, the case-insensitive [a-z] matches only ASCII letters, so accented letters and
     * digits pass through unchanged.
     */
    private fun capitalize(capString: String?): String {
        if (capString == null || capString.length == 0) {
            return ""
        }
        val capBuffer = StringBuffer()
        val capMatcher: Matcher = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE)
            .matcher(capString)
        while (capMatcher.find()) {
            capMatcher.appendReplacement(
                capBuffer,
                capMatcher.group(1).uppercase(Locale.getDefault()) + capMatcher.group(2).lowercase(Locale.getDefault())
            )
        }
        var result = capMatcher.appendTail(capBuffer).toString()
        return result
    }

    /**
     * State shared with callers: they set these fields before starting the screen, and the screen
     * writes the new face ID and photo URL back into them.
     */
    companion object {
        /**
         * Generated on the first upload if it is null, then reused by every later upload in the
         * process.
         */
        var settingUUID: String? = null
        var settingStaffID: String? = null
        /**
         * A non-empty value makes save update this face record rather than enroll a new one.
         */
        var settingFRID: String? = null
        var settingICNumber: String? = null
        /**
         * Must be set when the residence flag is on, because the member update path unwraps it
         * with a not-null assertion.
         */
        var settingMemberType: String? = null
        var settingProfileimage: String? = null
        /**
         * Switches on the skip flow: back controls are hidden, the set-later link is shown, and
         * success ends in a dialog rather than a toast.
         */
        var skipButton: Boolean = false
    }
}
