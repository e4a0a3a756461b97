/*
 * Adds a new student or edits an existing one, covering name, student number, school, year, class
 * and profile photo. The caller sets the companion fields before starting the activity, and
 * childEdit decides whether Save calls the update API or the add API. Tapping the year or class
 * row requests a list, and onResponseAPI turns the reply into a bottom dialog with a NumberPicker.
 * A photo from the camera screen (read in onResume) or from ImagePicker (read in onActivityResult)
 * is uploaded, and the returned url and UUID are sent with the next save. When face recognition is
 * on, a successful add restarts this activity in edit mode and goes straight into face setup.
 */
package com.melvonix.dhome.v2.edit

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.NumberPicker
import android.widget.TextView

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.RemoteFile
import com.melvonix.android.dhome.data.model.UploadFile
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.createqr.CreateQRHealthStudentActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.faceid.SettingUpStudentActivity
import com.melvonix.dhome.v2.retrofitv2.Data
import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJODataArray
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
import java.util.UUID

import kotlinx.android.synthetic.main.v2_activity_editchildprofile.*

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Response

class EditChildProfileActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * URL of the photo sent on save. Edit mode seeds it with the existing photo, and an upload or
     * a face-setup result replaces it.
     */
    private var childNewPhoto: String? = null
    private var childNewPhotoUUID: String? = null
    /**
     * Each list response builds this array again, and the picker's select button searches it by id
     * to find the chosen row.
     */
    private var selectedSchoolList: JSONArray? = null
    private var selectedYearList: JSONArray? = null
    private var selectedClassList: JSONArray? = null
    /**
     * selectClass and selectYear are set when the user taps a row and cleared when the matching
     * response opens its dialog, so a list reply that no tap asked for stores data without showing
     * a picker.
     */
    private var selectClass: Boolean = false
    private var selectSchool: Boolean = false
    private var selectYear: Boolean = false
    /**
     * Working year and class selection sent on save. Edit mode seeds it from the companion values,
     * and the pickers overwrite it.
     */
    private var selectedYearUUID: String? = null
    private var selectedYearName: String? = null
    private var selectedClassUUID: String? = null
    private var selectedClassName: String? = null

    /**
     * Static inputs filled by the caller before the activity starts. They outlive any instance,
     * which lets the add-success path fill them with the new student and restart this screen in
     * edit mode.
     */
    companion object {
        var childEdit: Boolean = false
        /**
         * One-shot flag that the edit branch of onCreate reads and clears, so only the first
         * launch after an add jumps into face setup.
         */
        var uploadChildPhoto: Boolean = false
        var childUUID: String? = null
        var childStudentNumber: String? = null
        var childName: String? = null
        var childPhotoUUID: String? = null
        var childPhotoUrl: String? = null
        var childFRID: String? = null
        var childSchoolUUID: String? = null
        var childSchoolName: String? = null
        var childSchoolYearUUID: String? = null
        var childSchoolYearName: String? = null
        var childClassUUID: String? = null
        var childClassName: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_editchildprofile)

        //Changes status bar color
        StatusBarUtil.setTransparent(this)
        // Dark status bar icons need API 23 or later; older devices keep the default icons on the
        // transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        //Add Font
        val calibrator = Calligrapher(this)
        calibrator.setFont(this)

        // Left Icon and Title
        changeIconColor(this, leftIcon, R.color.blackColor)
        leftIcon.setOnClickListener {
            onBackPressed()
        }
        backTextView.setOnClickListener {
            onBackPressed()
        }
        titleTextView.text = getString(R.string.edit_profile)
        // Save reads the current field texts. The name must be non-empty, and school, year and
        // class each need a non-null, non-empty UUID plus non-empty displayed text. For example, a
        // name "Ali" with a school set but selectedYearUUID still null leaves checked false, and
        // the year_error toast is shown.
        saveButton.setOnClickListener {

            val name: String = nameValue.text.toString()
            val studentnumber: String = studentValue.text.toString()
            val schoolname: String = schoolValue.text.toString()
            val schoolyearname: String = schoolYearValue.text.toString()
            val classroomname: String = classValue.text.toString()
            var checked: Boolean = name.isNotEmpty()

            if (childSchoolUUID != null) {
                if (childSchoolUUID!!.isEmpty() || schoolname.isEmpty()) {
                    checked = false
                }
            } else {
                checked = false
            }
            if (selectedYearUUID != null) {
                if (selectedYearUUID!!.isEmpty() || schoolyearname.isEmpty()) {
                    checked = false
                }
            } else {
                checked = false
            }
            if (selectedClassUUID != null) {
                if (selectedClassUUID!!.isEmpty() || classroomname.isEmpty()) {
                    checked = false
                }
            } else {
                checked = false
            }

            // The student number is checked only here, so when all three selections are valid but
            // the name or number is blank, the error chain below ends at error_blank.
            if (studentnumber.isNotEmpty() && checked)
            {
                if (childEdit)
                {
                    // childUUID must be non-null in edit mode, or !! throws. This activity is
                    // passed as the callback, so the reply arrives in onResponseAPI.
                    RetrofitListAPI.updateStudentHouseHold(this, this, childUUID!!, name, childSchoolUUID, selectedYearUUID, selectedClassUUID, studentnumber, childNewPhoto, childNewPhotoUUID, childFRID, true)
                }
                else
                {
                    // A new student is attached to HomeFragment.selectedUUID, which must be
                    // non-null here.
                    RetrofitListAPI.addStudentHouseHold(this, this, HomeFragment.selectedUUID!!, name, childSchoolUUID, selectedYearUUID, selectedClassUUID, studentnumber, childNewPhoto, childNewPhotoUUID, childFRID, true)
                }
            }
            else
            {
                // Errors are reported one at a time in the order school, year, class, and the
                // conditions mirror the checks above.
                if (childSchoolUUID == null || (childSchoolUUID != null && (childSchoolUUID!!.isEmpty() || schoolname.isEmpty())))
                {
                    showToastMessage(getString(R.string.school_error))
                }
                else if (selectedYearUUID == null || (selectedYearUUID != null && (selectedYearUUID!!.isEmpty() || schoolyearname.isEmpty())))
                {
                    showToastMessage(getString(R.string.year_error))
                }
                else if (selectedClassUUID == null || (selectedClassUUID != null && (selectedClassUUID!!.isEmpty() || classroomname.isEmpty())))
                {
                    showToastMessage(getString(R.string.class_error))
                }
                else
                {
                    showToastMessage(getString(R.string.error_blank))
                }
            }
        }
        // With face recognition on, a tap does something only when the student has no photo URL
        // yet. It then needs a saved student (childUUID) whose school matches the residence
        // selected on the dashboard. With face recognition off, it opens the camera or gallery
        // choice.
        profileFrameLayout.setOnClickListener {
            if (HomeFragment.user_fr_enabled)
            {
                if (childPhotoUrl == null || childPhotoUrl!!.isEmpty())
                {
                    if (childUUID != null)
                    {
                        if (childSchoolUUID == HomeFragment.selectedResidenceUUID)
                        {
                            // Student data reaches the face setup screen through
                            // SettingUpStudentActivity's static fields rather than intent extras,
                            // so they must be set before startActivity.
                            SettingUpStudentActivity.studentskipButton = false
                            SettingUpStudentActivity.studentsettingName = childName
                            SettingUpStudentActivity.studentsettingUUID = childUUID
                            SettingUpStudentActivity.studentsettingStaffID = childStudentNumber
                            SettingUpStudentActivity.studentsettingICNumber = ""
                            SettingUpStudentActivity.studentsettingProfileimage = childPhotoUrl
                            SettingUpStudentActivity.studentsettingFRID = childFRID
                            val intent = Intent(this, SettingUpStudentActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        }
                        else
                        {
                            showToastMessage("This student don't belong to this school")
                        }
                    }
                    else
                    {
                        showToastMessage("Please save the changes first")
                    }
                }
            }
            else
            {
                addPhoto()
            }
        }
        viewQRButton.setOnClickListener {
            val intent = Intent(this, CreateQRHealthStudentActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        // The school cannot be changed from this screen
        schoolFrameLayout.setOnClickListener {
        }
        schoolYearFrameLayout.setOnClickListener {
            // The year list is requested for the student's school, and setting selectYear first
            // lets the YearList response open the picker.
            if (childSchoolUUID != null)
            {
                selectYear = true
                RetrofitListAPI.yearListAPI(this, this, true, childSchoolUUID!!)
            }
            else
            {
                showToastMessage("Failed to retrieve year list")
            }
        }
        classFrameLayout.setOnClickListener {
            if (childSchoolUUID != null)
            {
                // Same request pattern as the year row, using selectClass and the ClassList
                // response.
                selectClass = true
                RetrofitListAPI.classListAPI(this, this, true, childSchoolUUID!!)
            }
            else
            {
                showToastMessage("Failed to retrieve class list")
            }
        }

        // Edit mode fills the form from the companion values. childNewPhoto and childNewPhotoUUID
        // start as the existing photo, so saving without a new photo sends the current one back.
        if (childEdit)
        {
            qrLinearLayout.visibility = View.VISIBLE
            nameValue.setText(childName)
            studentValue.setText(childStudentNumber)
            childNewPhoto = childPhotoUrl
            childNewPhotoUUID = childPhotoUUID
            schoolValue.setText(childSchoolName)
            selectedYearUUID = childSchoolYearUUID
            selectedYearName = childSchoolYearName
            schoolYearValue.setText(selectedYearName)
            selectedClassUUID = childClassUUID
            selectedClassName = childClassName
            classValue.setText(selectedClassName)
            // With face recognition on, the camera icon shows only while the student has no photo,
            // which is the same condition the profile click checks.
            if (HomeFragment.user_fr_enabled)
            {
                cameraIcon.visibility = View.GONE
                if (childPhotoUrl == null || childPhotoUrl!!.isEmpty())
                {
                    cameraIcon.visibility = View.VISIBLE
                }
            }
            // Set only by the add-success relaunch. performClick runs the profile listener
            // registered above, and because that path leaves childPhotoUrl empty, it opens face
            // setup at once. This call must come after the listener is attached and the fields are
            // filled.
            if (uploadChildPhoto)
            {
                uploadChildPhoto = false
                profileFrameLayout.performClick()
            }
        }
        else
        {
            // A new student always belongs to the residence currently selected on the dashboard;
            // the school row's click handler does nothing.
            childSchoolUUID = HomeFragment.selectedResidenceUUID
            childSchoolName = HomeFragment.selectedResidenceName
            schoolValue.setText(childSchoolName)
            qrLinearLayout.visibility = View.GONE
            cameraIcon.visibility = View.VISIBLE
            if (HomeFragment.user_fr_enabled)
            {
                cameraIcon.visibility = View.GONE
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Runs again after returning from face setup or the camera screen. The face-setup photo is
     * taken once and its static is cleared so it is not applied twice, then the current photo is
     * shown and any camera captures are uploaded.
     */
    override fun onResume() {
        super.onResume()
        if (SettingUpStudentActivity.updatedFRPhoto != null)
        {
            childNewPhoto = SettingUpStudentActivity.updatedFRPhoto
            SettingUpStudentActivity.updatedFRPhoto = null
        }
        if (childNewPhoto != null)
        {
            Glide.with(this)
                    .load(childNewPhoto!!)
                    .into(profileImageView)
        }
        // Upload any photos taken with the camera
        cameraResult()
    }

    /**
     * Opens the camera or gallery choice.
     */
    private fun addPhoto() {
        optionList(this, this)
    }

    @SuppressLint("InflateParams")
    private fun optionList(context: Context, parentActivity: Activity) {

        // Bottom sheet that fills the screen width and wraps its content height, with a camera
        // option, a gallery option and a cancel option.
        val customView = LayoutInflater.from(context).inflate(R.layout.v2_dialog_upload_photo, null)

        val dialog = Dialog(context, R.style.DialogTheme2)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(customView)
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()

        //Change Font
        val calibrator = Calligrapher(context)
        calibrator.setViewFont(customView)

        val cameraTextView = dialog.findViewById<TextView>(R.id.cameraTextView)
        val galleryTextView = dialog.findViewById<TextView>(R.id.galleryTextView)
        val cancelTextView = dialog.findViewById<TextView>(io.dhome.android.R.id.cancelTextView)

        cancelTextView.setOnClickListener {
            dialog.cancel()
        }
        cameraTextView.setOnClickListener {
            dialog.cancel()
            // The shared capture lists and flags are reset before the camera screen opens, so
            // cameraResult in onResume sees only the new captures.
            CameraTextureActivity.cameraFileArray.clear()
            CameraTextureActivity.cameraBitmapArray.clear()
            CameraTextureActivity.cameraFace = false
            CameraTextureActivity.cameraFront = false
            CameraTextureActivity.cameraWaterMark = false
            val intent = Intent(this, CameraTextureActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        galleryTextView.setOnClickListener {
            dialog.cancel()
            // ImagePicker is started in multi mode with a limit of one, and its result comes back
            // through onActivityResult.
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
     * Uploads every path that the camera screen left in its static list as it is, with no EXIF
     * rotation or re-encoding, unlike the gallery path. Each upload opens its own progress dialog,
     * and the last callback to finish sets childNewPhoto. Both lists are cleared afterwards so the
     * next onResume does not upload them again.
     */
    private fun cameraResult() {
        if (CameraTextureActivity.cameraFileArray != null) {
            if (CameraTextureActivity.cameraFileArray.size > 0) {
                for (i in 0..(CameraTextureActivity.cameraFileArray.size - 1)) {
                    val fileFromPath = File(CameraTextureActivity.cameraFileArray.get(i))
                    val fileNameFromPath = UUID.randomUUID().toString()
                    val bitmapFromPath = CameraTextureActivity.cameraBitmapArray.get(i)
                    uploadImage(fileFromPath)
                }
                CameraTextureActivity.cameraFileArray.clear()
                CameraTextureActivity.cameraBitmapArray.clear()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only ImagePicker results are handled here, and all other requests go to the superclass.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val images = ImagePicker.getImages(data)
            for (i in 0 until images.size)
            {
                val fileFromPath = File(images[i].path)
                val fileNameFromPath = UUID.randomUUID().toString()
                // A file that BitmapFactory cannot decode is skipped without any message.
                val bitmapFromPath = BitmapFactory.decodeFile(images[i].path) ?: continue
                val fileRotated = setupImage(bitmapFromPath, fileFromPath.absolutePath)
                // savePhoto returns an empty string on failure, and in that case nothing is
                // uploaded for this image.
                val fileUploaded = savePhoto(fileRotated)
                if (fileUploaded.isNotEmpty()) {
                    uploadImage(File(fileUploaded))
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Copies src into a new bitmap and then turns it upright using the EXIF orientation read from
     * the original file. For ORIENTATION_ROTATE_90 the matrix rotates 90 degrees, so a 4000x3000
     * image becomes 3000x4000. If reading EXIF or rotating throws, the unrotated copy is returned.
     */
    private fun setupImage(src: Bitmap, path: String): Bitmap {
        var outputBitmap = Bitmap.createBitmap(src.width, src.height, src.config)
        Canvas(outputBitmap).drawBitmap(src, 0f, 0f, null)
        try {
            val exif = ExifInterface(path)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val degree = exifToDegrees(orientation)
            val matrix = Matrix()
            // Orientations that need no rotation get 0 degrees from exifToDegrees, so the matrix
            // stays the identity and createBitmap returns the same pixels.
            if (orientation != 0) {
                matrix.preRotate(degree.toFloat())
            }
            outputBitmap = Bitmap.createBitmap(outputBitmap, 0, 0, outputBitmap.width, outputBitmap.height, matrix, true)
        } catch (ex: Exception) {
        }
        return outputBitmap
    }

    /**
     * Maps EXIF orientation to degrees. Any value other than the three rotations, including the
     * mirrored ones, gives 0.
     */
    private fun exifToDegrees(exifOrientation: Int): Int {
        return when (exifOrientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to the app's Upload folder under external storage,
     * using a random UUID as the file name. It returns the file path, or an empty string when any
     * step throws. mkdir is called for each level and its result is ignored, so existing folders
     * are used as they are.
     */
    private fun savePhoto(bitmap: Bitmap): String {
        var outStream: FileOutputStream? = null
        var imageFile: File? = null
        try {
            val sdCard = Environment.getExternalStorageDirectory().toString()
            val dir = File(sdCard, resources.getString(R.string.app_name))
            dir.mkdir()
            val destinyDirectory = File(dir, "Upload")
            destinyDirectory.mkdir()
            imageFile = File(destinyDirectory, UUID.randomUUID().toString() + ".jpg")
            outStream = FileOutputStream(imageFile)
            val stream = ByteArrayOutputStream()
            // The JPEG is built in memory first and then written to the file in a single call.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            outStream.write(stream.toByteArray())
            outStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
            imageFile = null
        }
        // Closes the stream again for the case where an exception skipped the first close; a
        // FileOutputStream that is already closed ignores a second close.
        try {
            outStream?.close()
            return imageFile?.toString() ?: ""
        } catch (ex: IOException) {
            ex.printStackTrace()
            return ""
        }
    }

    /**
     * Uploads the file to the "UserProfile" category while a progress dialog is shown. On success,
     * the returned url and uuid become the photo sent on the next save and are shown at once. The
     * student record itself changes only when Save is pressed.
     */
    private fun uploadImage(fileNeedToUpload: File) {

        val progressDialog: PageProgressDialog = PageProgressDialog.show(this)
        val remoteFile = RemoteFile(fileNeedToUpload)
        DHomeRestClient.shared(this).saveRemoteFile("UserProfile", remoteFile, object : DHomeRestClient.UploadFileListener {
            override fun onComplete(uploadFile: UploadFile, error: Error?) {
                progressDialog.dismiss()
                if (error != null) {
                    // error.message must be non-null here, or !! throws.
                    showToastMessage(error.message!!)
                } else {
                    childNewPhoto = uploadFile.url
                    childNewPhotoUUID = uploadFile.uuid.toString()
                    // applicationContext is used here because this callback may run after the
                    // activity is gone.
                    Glide.with(applicationContext)
                            .load(childNewPhoto)
                            .into(profileImageView)
                }
            }
        })
    }

    /**
     * Sends each successful reply to a branch chosen by the api tag. The body is read into a
     * string once, since an OkHttp ResponseBody can be read only one time. Failed calls go to
     * RetrofitListAPI.onErrorResponseAPI.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val builder = GsonBuilder()
            val gson = builder.create()
            val responseBody = response!!.body()!!.string()
            if (api.equals("AddStudent")) {
                val errorResponse = gson.fromJson(responseBody, RetrofitDataPOJOStatus::class.java)
                // When BaseMarketplace.errorMessage returns false, handling of the add result
                // stops here.
                val errorStatus = BaseMarketplace.errorMessage(this, errorResponse)
                if (!errorStatus) {
                    return
                }
                if (HomeFragment.user_fr_enabled)
                {
                    var student_uuid: String? = null
                    // The loop keeps the student_uuid of the last element, so with two entries the
                    // second one's UUID is used. success becomes true only if the array has at
                    // least one entry.
                    val data = gson.fromJson(responseBody, RetrofitPOJODataArray::class.java)
                    var success = false
                    for (i in data!!.data!!.indices) {
                        student_uuid = data.data!![i].student_uuid
                        success = true
                    }
                    if (success && student_uuid != null) {
                        showToastMessage(getString(R.string.profile_added2))
                        // Fills the static inputs with the student just created and restarts this
                        // screen in edit mode. An empty childPhotoUrl together with
                        // uploadChildPhoto makes the new instance go straight into face setup, and
                        // finish removes this instance from the back stack.
                        uploadChildPhoto = true
                        val name: String = nameValue.text.toString()
                        childUUID = student_uuid
                        childName = name
                        childSchoolUUID = childSchoolUUID
                        childSchoolName = schoolValue.text.toString()
                        childSchoolYearUUID = selectedYearUUID
                        childSchoolYearName = schoolYearValue.text.toString()
                        childClassUUID = selectedClassUUID
                        childClassName = classValue.text.toString()
                        childStudentNumber = studentValue.text.toString()
                        childPhotoUUID = null
                        childFRID = null
                        childPhotoUrl = ""
                        childEdit = true
                        val intent = Intent(this, EditChildProfileActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }
                    else
                    {
                        showToastMessage(getString(R.string.profile_added))
                        onBackPressed()
                    }
                }
                else
                {
                    showToastMessage(getString(R.string.profile_added))
                    onBackPressed()
                }
            }
            // A successful update shows a message and closes the screen.
            if (api.equals("UpdateStudent")) {
                showToastMessage(getString(R.string.profile_updated))
                onBackPressed()
            }
            // Builds a school picker from the units list and skips entries without a
            // residence_name. Choosing a school clears the year and class.
            if (api.equals("AllUnits")) {
                // All units list
                val dataPOJO = gson.fromJson(responseBody, RetrofitPOJO::class.java)
                selectedSchoolList = JSONArray()
                for (i in 0..(dataPOJO.data!!.schools!!.size - 1)) {
                    val units = dataPOJO!!.data!!.schools!!.get(i)
                    val schoolUUID = units.school_uuid
                    val residence_name = units.residence_name
                    if (residence_name != null) {
                        val jsonObject = JSONObject()
                        jsonObject.put("school_uuid", schoolUUID)
                        jsonObject.put("school_name", residence_name)
                        selectedSchoolList!!.put(jsonObject)
                    }
                }
                var selectedUUID: String? = null
                // versionName holds ids and dialogValues holds labels at the same indexes, so a
                // picker index maps straight to an id. selectedUUID starts at the first entry, so
                // pressing select without scrolling picks the first school.
                val versionName: Array<String?> = arrayOfNulls<String>(selectedSchoolList!!.length())
                val dialogValues: Array<String?> = arrayOfNulls<String>(selectedSchoolList!!.length())
                val gson = GsonBuilder().create()
                for (i in 0 until selectedSchoolList!!.length()) {
                    val jo_inside = selectedSchoolList!!.getString(i)
                    val household = gson.fromJson(jo_inside, Data::class.java)
                    versionName[i] = household.school_uuid
                    dialogValues[i] = household.school_name
                    if (selectedUUID == null || selectedUUID!!.isEmpty()) {
                        selectedUUID = household.school_uuid
                    }
                }
                // With no entries, a toast is shown and no dialog opens.
                if (versionName.isEmpty()) {
                    showToastMessage(getString(R.string.empty_year))
                    return
                }

                @SuppressLint("InflateParams")
                val customView = LayoutInflater.from(this).inflate(R.layout.v2_dialog_dropdown, null)
                val dialog = Dialog(this, R.style.DialogTheme2)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(customView)
                dialog.window!!.setGravity(Gravity.BOTTOM)
                dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                dialog.show()

                //Change Font
                val calligrapher: Calligrapher = Calligrapher(this)
                calligrapher.setViewFont(customView)

                val numberPicker = dialog.findViewById<NumberPicker>(R.id.numberPicker)
                val selectView = dialog.findViewById<View>(io.dhome.android.R.id.selectView)
                val cancelTextView = dialog.findViewById<TextView>(io.dhome.android.R.id.cancelTextView)
                cancelTextView.setOnClickListener {
                    dialog.dismiss()
                }
                numberPicker.minValue = 0
                numberPicker.maxValue = dialogValues.size - 1
                numberPicker.displayedValues = dialogValues
                // Scrolling only records the id at the new index. The select button then looks up
                // the matching row in the stored list.
                numberPicker.setOnValueChangedListener { picker, oldVal, newVal -> selectedUUID = versionName[newVal]!! }
                selectView.setOnClickListener {
                    for (i in 0 until selectedSchoolList!!.length()) {
                        val jo_inside = selectedSchoolList!!.getString(i)
                        val household = gson.fromJson(jo_inside, Data::class.java)
                        if (selectedUUID == household.school_uuid) {
                            childSchoolUUID = household.school_uuid
                            childSchoolName = household.school_name
                            schoolValue.setText(childSchoolName)
                            dialog.dismiss()
                            // Year and class are cleared because they were chosen for the previous
                            // school and must be picked again before Save passes validation.
                            selectedYearUUID = null
                            selectedYearName = ""
                            selectedClassUUID = null
                            selectedClassName = ""
                            schoolYearValue.setText(selectedYearName)
                            classValue.setText(selectedClassName)
                            break
                        }
                    }
                }
            }
            // Year ids are turned into strings with ".0" removed, so a number that Gson parsed as
            // 12.0 is stored as "12". The same conversion is used when matching, so the stored and
            // compared ids agree.
            if (api.equals("YearList")) {
                selectedYearList = JSONArray()
                val dataPOJO = gson.fromJson(responseBody, RetrofitPOJODataArray::class.java)
                for (i in 0..(dataPOJO!!.data!!.size - 1)) {
                    val units = dataPOJO.data!!.get(i)
                    val jsonObject = JSONObject()
                    jsonObject.put("id", units.id.toString().replace(".0", ""))
                    jsonObject.put("year_name", units.year_name)
                    selectedYearList!!.put(jsonObject)
                }
                // The list is stored on every reply, but the picker opens only if the year row was
                // tapped, and the flag is cleared first.
                if (selectYear) {
                    selectYear = false
                    var selectedUUID: String? = null
                    val versionName: Array<String?> = arrayOfNulls<String>(selectedYearList!!.length())
                    val dialogValues: Array<String?> = arrayOfNulls<String>(selectedYearList!!.length())
                    val gson = GsonBuilder().create()
                    for (i in 0 until selectedYearList!!.length()) {
                        val jo_inside = selectedYearList!!.getString(i)
                        val household = gson.fromJson(jo_inside, Data::class.java)
                        versionName[i] = household.id.toString().replace(".0", "")
                        dialogValues[i] = household.year_name
                        if (selectedUUID == null || selectedUUID!!.isEmpty()) {
                            selectedUUID = household.id.toString().replace(".0", "")
                        }
                    }
                    // An empty year list shows a toast instead of a dialog.
                    if (versionName.isEmpty()) {
                        showToastMessage(getString(R.string.empty_year))
                        return
                    }

                    @SuppressLint("InflateParams")
                    val customView = LayoutInflater.from(this).inflate(R.layout.v2_dialog_dropdown, null)
                    val dialog = Dialog(this, R.style.DialogTheme2)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setContentView(customView)
                    dialog.window!!.setGravity(Gravity.BOTTOM)
                    dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                    dialog.show()

                    //Change Font
                    val calligrapher: Calligrapher = Calligrapher(this)
                    calligrapher.setViewFont(customView)

                    val numberPicker = dialog.findViewById<NumberPicker>(R.id.numberPicker)
                    val selectView = dialog.findViewById<View>(io.dhome.android.R.id.selectView)
                    val cancelTextView = dialog.findViewById<TextView>(io.dhome.android.R.id.cancelTextView)
                    cancelTextView.setOnClickListener {
                        dialog.dismiss()
                    }
                    numberPicker.minValue = 0
                    numberPicker.maxValue = dialogValues.size - 1
                    numberPicker.displayedValues = dialogValues
                    numberPicker.setOnValueChangedListener { picker, oldVal, newVal -> selectedUUID = versionName[newVal]!! }
                    selectView.setOnClickListener {
                        for (i in 0 until selectedYearList!!.length()) {
                            val jo_inside = selectedYearList!!.getString(i)
                            val household = gson.fromJson(jo_inside, Data::class.java)
                            // The chosen id becomes selectedYearUUID, which Save sends.
                            if (selectedUUID == household.id.toString().replace(".0", "")) {
                                selectedYearUUID = household.id.toString().replace(".0", "")
                                selectedYearName = household.year_name
                                schoolYearValue.setText(selectedYearName)
                                dialog.dismiss()
                                break
                            }
                        }
                    }
                }
            }
            // Same flow as the year list, but classes are keyed by uuid and labelled by name.
            if (api.equals("ClassList")) {
                selectedClassList = JSONArray()
                val dataPOJO = gson.fromJson(responseBody, RetrofitPOJODataArray::class.java)
                for (i in 0..(dataPOJO!!.data!!.size - 1)) {
                    val units = dataPOJO.data!!.get(i)
                    val jsonObject = JSONObject()
                    jsonObject.put("uuid", units.uuid)
                    jsonObject.put("name", units.name)
                    selectedClassList!!.put(jsonObject)
                }
                if (selectClass) {
                    selectClass = false
                    var selectedUUID: String? = null
                    val versionName: Array<String?> = arrayOfNulls<String>(selectedClassList!!.length())
                    val dialogValues: Array<String?> = arrayOfNulls<String>(selectedClassList!!.length())
                    val gson = GsonBuilder().create()
                    for (i in 0 until selectedClassList!!.length()) {
                        val jo_inside = selectedClassList!!.getString(i)
                        val household = gson.fromJson(jo_inside, Data::class.java)
                        versionName[i] = household.uuid
                        dialogValues[i] = household.name
                        if (selectedUUID == null || selectedUUID!!.isEmpty()) {
                            selectedUUID = household.uuid
                        }
                    }
                    // An empty class list shows the empty_class toast, not the year message.
                    if (versionName.isEmpty()) {
                        showToastMessage(getString(R.string.empty_class))
                        return
                    }

                    @SuppressLint("InflateParams")
                    val customView = LayoutInflater.from(this).inflate(R.layout.v2_dialog_dropdown, null)
                    val dialog = Dialog(this, R.style.DialogTheme2)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    dialog.setContentView(customView)
                    dialog.window!!.setGravity(Gravity.BOTTOM)
                    dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                    dialog.show()

                    //Change Font
                    val calligrapher: Calligrapher = Calligrapher(this)
                    calligrapher.setViewFont(customView)

                    val numberPicker = dialog.findViewById<NumberPicker>(R.id.numberPicker)
                    val selectView = dialog.findViewById<View>(io.dhome.android.R.id.selectView)
                    val cancelTextView = dialog.findViewById<TextView>(io.dhome.android.R.id.cancelTextView)
                    cancelTextView.setOnClickListener {
                        dialog.dismiss()
                    }
                    numberPicker.minValue = 0
                    numberPicker.maxValue = dialogValues.size - 1
                    numberPicker.displayedValues = dialogValues
                    numberPicker.setOnValueChangedListener { picker, oldVal, newVal -> selectedUUID = versionName[newVal]!! }
                    selectView.setOnClickListener {
                        for (i in 0 until selectedClassList!!.length()) {
                            val jo_inside = selectedClassList!!.getString(i)
                            val household = gson.fromJson(jo_inside, Data::class.java)
                            if (selectedUUID == household.uuid) {
                                // The chosen class becomes selectedClassUUID and
                                // selectedClassName, which Save checks and sends.
                                selectedClassUUID = household.uuid
                                selectedClassName = household.name
                                classValue.setText(selectedClassName)
                                dialog.dismiss()
                                break
                            }
                        }
                    }
                }
            }
        } else {
            // Unsuccessful calls are passed to RetrofitListAPI.onErrorResponseAPI together with
            // the raw response.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }

}
