/*
 * Lets the signed-in user change their name, email, mobile number and profile photo, starting from
 * the values on DHomeAccountController.profile. onCreate shows the current values as hints and
 * wires the save button. A change to the name alone is sent straight to editProfileAPI. A changed
 * email or mobile number first goes to EditUserProfileVerifyActivity, and onResume sends the edit
 * once that screen sets verify_success to true. Photos from the camera screen or the gallery
 * picker are uploaded by uploadImage and held in imageProfileRemoteFile and imageProfileURL until
 * a save copies them onto the profile. Data moves between screens through static fields on other
 * classes (country code, verify flags, camera arrays), so each screen must write them before this
 * one reads them in onResume.
 */
package com.melvonix.dhome.v2.edit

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
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.dhome.data.model.RemoteFile
import com.melvonix.android.dhome.data.model.UploadFile
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.orchestra.OrchestraRestClient
import com.melvonix.android.framework.volley.JsonRequestError
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.dashboard.AccountFragment
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.faceid.SettingUpActivity
import com.melvonix.dhome.v2.listcountry.ListCountryActivity
import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.camera.CameraTextureActivity
import com.bumptech.glide.Glide
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.StringTokenizer
import java.util.UUID

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Response

/**
 * Acts as the RetrofitCallAPI.CallBack for the RetrofitListAPI calls it starts, so their results
 * come back through onResponseAPI.
 */
class EditUserProfileActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Profile values as loaded in onCreate or after the last successful edit; the save handler
     * compares the entered values against them to choose which path to take.
     */
    private var name: String? = null
    private var email: String? = null
    private var phone: String? = null

    /**
     * Values put together by the last save tap. They are fields rather than locals because
     * onResume sends them again after verification and onResponseAPI copies them onto the profile.
     */
    private var getName: String = ""
    private var getEmail: String = ""
    private var getMobile: String = ""

    /**
     * Result of the latest successful upload. Both stay null until then and are cleared once they
     * have been copied onto the profile.
     */
    private var imageProfileURL: String? = null
    private var imageProfileRemoteFile: RemoteFile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.v2_activity_editprofile)

        StatusBarUtil.setTransparent(this)
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR only exists from API 23, so older versions keep the
        // default status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        val calligrapher = Calligrapher(this)
        calligrapher.setFont(this)

        changeIconColor(this, findViewById<ImageView>(R.id.leftIcon), R.color.blackColor)

        findViewById<ImageView>(R.id.leftIcon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        findViewById<TextView>(R.id.backTextView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })

        findViewById<TextView>(R.id.titleTextView).text = getString(R.string.edit_profile)

        name = DHomeAccountController.profile.name
        email = DHomeAccountController.profile.email
        phone = DHomeAccountController.profile.phone

        // Current values are shown as hints, not text, so an untouched field reads as empty and
        // the save handler can recognise it by comparing its hint.
        findViewById<EditText>(R.id.nameValue).hint = name
        findViewById<TextView>(R.id.nameValue2).hint = name
        findViewById<EditText>(R.id.emailValue).hint = email
        findViewById<EditText>(R.id.mobileValue).hint = phone

        // The country code picker stays hidden until the mobile field has text; the TextWatcher at
        // the end of onCreate toggles it.
        findViewById<FrameLayout>(R.id.countryCodeFrameLayout).visibility = View.GONE

        findViewById<EditText>(R.id.nameValue).visibility = View.VISIBLE
        findViewById<TextView>(R.id.nameValue2).visibility = View.INVISIBLE
        findViewById<View>(R.id.nameValue2Line).visibility = View.INVISIBLE

        // With a null or empty email the hint becomes "N/A", which no longer equals email, so an
        // untouched field is not filled in on save. It then reaches validateEmail as "" and gets
        // the email error toast.
        if (email == null || email!!.isEmpty()) {
            findViewById<EditText>(R.id.emailValue).hint = "N/A"
        }

        // The face ID title is shown only when face recognition is enabled for this user.
        if (HomeFragment.user_fr_enabled) {
            findViewById<TextView>(R.id.faceIDTitle).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.saveButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Reads the raw text; an untouched field gives "" here and is resolved by the
                // checks below.
                getName = findViewById<EditText>(R.id.nameValue).text.toString()
                getEmail = findViewById<EditText>(R.id.emailValue).text.toString()
                getMobile = findViewById<EditText>(R.id.mobileValue).text.toString()

                // Empty fields that still show the current value as hint keep that value
                if (getName.isEmpty() && name != null) {
                    if (findViewById<EditText>(R.id.nameValue).hint == name) {
                        getName = name!!
                    }
                }

                if (getEmail.isEmpty() && email != null) {
                    if (findViewById<EditText>(R.id.emailValue).hint == email) {
                        getEmail = email!!
                    }
                }

                // An untouched mobile field keeps the stored phone exactly as it is, with no
                // prefix added. Anything else gets the selected country code in front: code "60"
                // and input "123456789" give "60123456789".
                if (getMobile.isEmpty() && phone != null) {
                    if (findViewById<EditText>(R.id.mobileValue).hint == phone) {
                        getMobile = phone!!
                    } else {
                        getMobile = ListCountryActivity.getCountryCode + getMobile
                    }
                } else {
                    getMobile = ListCountryActivity.getCountryCode + getMobile
                }

                // The flags are chained, so mobileBool is true only when name, email and mobile
                // are all non-empty.
                val nameBool = getName.isNotEmpty()
                val emailBool = getEmail.isNotEmpty() && nameBool
                val mobileBool = getMobile.isNotEmpty() && emailBool

                // An invalid email is reported first; otherwise the failure was a blank field.
                if (validateEmail(getEmail) && mobileBool) {

                    // Neither email nor mobile changed, so no verification step is needed.
                    if (getEmail == email && getMobile == phone) {

                        if (getName != name) {

                            // Cleared so that a later onResume does not send this edit a second
                            // time.
                            EditUserProfileVerifyActivity.verify_success = false

                            RetrofitListAPI.showErrorMessage = true
                            RetrofitListAPI.editProfileAPI(this@EditUserProfileActivity, this@EditUserProfileActivity, getName, getEmail, getMobile, true)
                        } else {

                            // Only the photo changed: the pending upload is applied to the profile
                            // and saved. The pending fields are then cleared, so a second tap with
                            // no new upload does nothing.
                            if (imageProfileRemoteFile != null && imageProfileURL != null) {
                                if (imageProfileURL!!.isNotEmpty()) {

                                    val dialog = PageProgressDialog.show(this@EditUserProfileActivity)

                                    DHomeAccountController.profile.photo = imageProfileRemoteFile
                                    DHomeAccountController.profile.photoUrl = imageProfileURL
                                    imageProfileRemoteFile = null
                                    imageProfileURL = null
                                    // On error the dialog shows the "error" field of the JSON
                                    // response if there is one; on success a toast confirms the
                                    // update.
                                    DHomeAccountController.profile.save(this@EditUserProfileActivity, object : OrchestraRestClient.SimpleRequestListener {
                                        override fun onComplete(error: JsonRequestError?) {
                                            dialog?.dismiss()
                                            if (error != null) {
                                                var errorMessage: String? = null
                                                val responseObject = error.responseObject
                                                if (responseObject != null && responseObject is JSONObject) {
                                                    errorMessage = responseObject.optNullableString("error")
                                                }
                                                showErrorDialog(Error(errorMessage))
                                                return
                                            }
                                            DHomeAccountController.profile = DHomeAccountController.profile
                                            showToastMessage(getString(R.string.profile_updated))
                                        }
                                    })

                                    // Sends the user id, the new photo id and the photo URL to
                                    // singleFaceUpdateAPI. Its reply comes to onResponseAPI, which
                                    // only acts on the "EditProfile" api name.
                                    val user_id = DHomeAccountController.profile.uuid.toString()
                                    val photo_id = DHomeAccountController.profile.photo?.uuid.toString()
                                    var photoURL = DHomeAccountController.profile.photoUrl
                                    if (photo_id != null && photoURL != null) {
                                        RetrofitListAPI.singleFaceUpdateAPI(this@EditUserProfileActivity, this@EditUserProfileActivity, user_id, null, photo_id, photoURL, false)
                                    }
                                }
                            }
                        }

                    } else {

                        // The combined number, country code included, must be 11 to 15 characters
                        // long. "60"+"123456789" (11) passes, while "60"+"12345678" (10) gets the
                        // phone error toast.
                        if (getMobile.isNotEmpty() && getMobile.length >= 11 && getMobile.length <= 15) {

                            // The verify screen reads the number from this static field. The edit
                            // itself is sent later from onResume, using the getName, getEmail and
                            // getMobile values kept from this tap.
                            EditUserProfileVerifyActivity.verify_phone = getMobile

                            val intent = Intent(this@EditUserProfileActivity, EditUserProfileVerifyActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            startActivity(intent)
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

                        } else {
                            showToastMessage(getString(R.string.error_phone))
                        }
                    }
                } else {
                    if (!validateEmail(getEmail)) {
                        showToastMessage(getString(R.string.error_email))
                    } else {
                        showToastMessage(getString(R.string.error_blank))
                    }
                }
            }
        })

        findViewById<Button>(R.id.changePasswordButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@EditUserProfileActivity, EditPasswordActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })

        findViewById<FrameLayout>(R.id.profileFrameLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // With face recognition enabled the photo comes from SettingUpActivity instead.
                // That screen opens only while no setting image exists, so once an image is set a
                // tap does nothing.
                if (HomeFragment.user_fr_enabled) {

                    val settingProfileimage = SettingUpActivity.settingProfileimage
                    if (settingProfileimage == null || settingProfileimage.isEmpty()) {

                        // Set before launch so SettingUpActivity starts without its skip option.
                        SettingUpActivity.skipButton = false

                        val intent = Intent(this@EditUserProfileActivity, SettingUpActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }

                } else {

                    addPhoto()
                }
            }
        })

        changeIconColor(this, findViewById<ImageView>(R.id.downArrow), R.color.darkgreyColor)

        findViewById<FrameLayout>(R.id.countryCodeFrameLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@EditUserProfileActivity, ListCountryActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })

        // Shows the country code picker while the field has text and hides it again when the field
        // is cleared.
        findViewById<EditText>(R.id.mobileValue).addTextChangedListener(object : TextWatcher {

            override fun onTextChanged(searchString: CharSequence, start: Int, before: Int, count: Int) {
                val insearchString = searchString.toString().lowercase()

                if (insearchString.isNotEmpty()) {
                    findViewById<FrameLayout>(R.id.countryCodeFrameLayout).visibility = View.VISIBLE
                } else {
                    findViewById<FrameLayout>(R.id.countryCodeFrameLayout).visibility = View.GONE
                }
            }

            override fun beforeTextChanged(searchString: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(searchString: Editable) {
            }
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Runs each time this screen returns to the front, including after the camera, country list
     * and verify screens, and takes up the static results they left behind.
     */
    override fun onResume() {
        super.onResume()

        var imageURL = DHomeAccountController.profile.photo?.url

        // With face recognition enabled, the setting image replaces the profile photo URL, and the
        // camera icon appears only while no such image exists.
        if (HomeFragment.user_fr_enabled) {

            imageURL = SettingUpActivity.settingProfileimage

            findViewById<ImageView>(R.id.cameraIcon).visibility = View.INVISIBLE

            if (imageURL == null || imageURL.isEmpty()) {
                findViewById<ImageView>(R.id.cameraIcon).visibility = View.VISIBLE
            }
        }

        // Nothing is loaded when there is no URL, so the image view keeps whatever it showed
        // before.
        imageURL?.let {
            Glide.with(this).load(imageURL).into(findViewById<ImageView>(R.id.profileImageView))
        }

        // Uploads any captures CameraTextureActivity left in its static arrays.
        cameraResult()

        // Falls back to "60" when no country has been picked; the label shows it as "+60".
        if (ListCountryActivity.getCountryCode == null) {
            ListCountryActivity.getCountryCode = "60"
        }
        findViewById<TextView>(R.id.countryCodeTextView).text = "+" + ListCountryActivity.getCountryCode

        // Leaves this screen when the account fragment has flagged a logout.
        if (AccountFragment.accountLogout) {
            onBackPressed()
        }

        // verify_success is true only after a successful verification. It is reset to false before
        // the request so that the next onResume does not send the same edit again.
        if (EditUserProfileVerifyActivity.verify_success != null) {
            if (EditUserProfileVerifyActivity.verify_success == true) {

                EditUserProfileVerifyActivity.verify_success = false
                RetrofitListAPI.showErrorMessage = true
                RetrofitListAPI.editProfileAPI(this@EditUserProfileActivity, this@EditUserProfileActivity, getName, getEmail, getMobile, true)
            }
        }
    }

    private fun addPhoto() {
        this@EditUserProfileActivity.optionList(this@EditUserProfileActivity, this@EditUserProfileActivity)
    }

    /**
     * Shows a full-width bottom dialog with camera, gallery and cancel options; each option closes
     * the dialog before it acts.
     */
    private fun optionList(context: Context, activity: Activity) {

        val view: View = LayoutInflater.from(context).inflate(R.layout.v2_dialog_upload_photo, null)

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

        cancelTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.cancel()
            }
        })

        cameraTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.cancel()

                // The static arrays and flags are reset before launch so cameraResult only sees
                // captures from this session.
                CameraTextureActivity.cameraFileArray.clear()
                CameraTextureActivity.cameraBitmapArray.clear()
                CameraTextureActivity.cameraFace = false
                CameraTextureActivity.cameraFront = false
                CameraTextureActivity.cameraWaterMark = false

                val intent = Intent(this@EditUserProfileActivity, CameraTextureActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })

        galleryTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.cancel()

                // Single-image gallery pick without the picker's own camera; the result arrives in
                // onActivityResult.
                ImagePicker.create(this@EditUserProfileActivity)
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
        })
    }

    /**
     * Uploads each captured file path, then clears both arrays so the next onResume does not
     * upload them again. Each upload overwrites the pending photo fields, so the upload that
     * finishes last wins.
     */
    private fun cameraResult() {

        if (CameraTextureActivity.cameraFileArray != null && CameraTextureActivity.cameraFileArray.size > 0) {

            var cameraSize = CameraTextureActivity.cameraFileArray.size

            for (i in 0 until cameraSize) {

                var file = File(CameraTextureActivity.cameraFileArray.get(i))
                var photoName = UUID.randomUUID().toString()

                var photo_bitmap = CameraTextureActivity.cameraBitmapArray.get(i)

                uploadImage(file)
            }

            CameraTextureActivity.cameraFileArray.clear()
            CameraTextureActivity.cameraBitmapArray.clear()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {

        // Each picked image is decoded, rotated to its EXIF orientation, written again as JPEG and
        // then uploaded. Images that fail to decode or save are skipped.
        if (ImagePicker.shouldHandle(requestCode, resultCode, imageReturnedIntent)) {

            // Get a list of picked images
            val images: List<Image> = ImagePicker.getImages(imageReturnedIntent)

            for (i in images.indices) {

                var file = File(images.get(i).path)
                var photoName = UUID.randomUUID().toString()

                var photo_bitmap = BitmapFactory.decodeFile(images.get(i).path)
                if (photo_bitmap == null) continue
                var photo_path = file.absolutePath

                var photo_path2 = savePhoto(setupImage(photo_bitmap, photo_path))
                if (photo_path2.isEmpty()) continue

                uploadImage(File(photo_path2))
            }
        }

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
    }

    /**
     * Copies the bitmap into a new one with the same size and config, then rotates the copy by the
     * EXIF angle of finalPath. With ROTATE_90, for example, a 4000x3000 copy becomes 3000x4000. If
     * the EXIF read throws, the unrotated copy is returned.
     */
    private fun setupImage(bitmap: Bitmap, finalPath: String): Bitmap {

        var orientedBitmap: Bitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)

        val canvas = Canvas(orientedBitmap)
        canvas.drawBitmap(bitmap, 0f, 0f, null)

        try {
            val pictureTaken = ExifInterface(finalPath)
            val pictureTakenOrientation = pictureTaken.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val rotation = exifToDegrees(pictureTakenOrientation)
            val matrix = Matrix()
            if (pictureTakenOrientation != 0) {
                matrix.preRotate(rotation.toFloat())
            }
            orientedBitmap = Bitmap.createBitmap(orientedBitmap, 0, 0, orientedBitmap.width, orientedBitmap.height, matrix, true)

        } catch (ex: java.lang.Exception) {
        }

        return orientedBitmap
    }

    /**
     * Writes the bitmap to <external storage>/<app_name>/Upload/<random UUID>.jpg and returns that
     * path. mkdir results are ignored, so existing folders are fine. A failed write or close
     * returns an empty path instead.
     */
    private fun savePhoto(mbitmap: Bitmap): String {

        // Initialize file stream
        var out: FileOutputStream? = null
        var file: File? = null

        try {

            val strDirectory = Environment.getExternalStorageDirectory().toString()

            val root: File = File(strDirectory, resources.getString(R.string.app_name))
            root.mkdir()

            val path2: File = File(root, "Upload")
            path2.mkdir()

            // Create a name for the saved image
            file = File(path2, "${UUID.randomUUID()}.jpg")

            // Instantiate file output stream and write byte array
            out = FileOutputStream(file)

            val bytearrayoutputstream = ByteArrayOutputStream()
            // JPEG at quality 100; the whole encoded image is held in memory before it is written
            // to the file.
            mbitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytearrayoutputstream)
            var byteArray = bytearrayoutputstream.toByteArray()

            out.write(byteArray)
            out.close()

            return file.toString()

        } catch (e: Exception) {
            e.printStackTrace()
            return ""

        } finally {
            try {
                out?.close()
            } catch (e: IOException) {
                e.printStackTrace()
                return ""
            }
        }

        assert(file != null)
        return file!!.toString()
    }

    /**
     * Shows a progress dialog and uploads the file under "UserProfile". On success the file and
     * its URL become the pending photo and are previewed; nothing reaches the profile until a save
     * tap or a later EditProfile response. On failure the error message is shown as a toast.
     */
    private fun uploadImage(file: File) {

        val dialog = PageProgressDialog.show(this)
        val remoteFile = RemoteFile(file)
        DHomeRestClient.shared(this).saveRemoteFile("UserProfile", remoteFile, object : DHomeRestClient.UploadFileListener {
            override fun onComplete(uploadFile: UploadFile, error: Error?) {
                dialog.dismiss()
                if (error != null) {
                    showToastMessage(error.message!!)
                    return
                }

                imageProfileRemoteFile = remoteFile
                imageProfileURL = uploadFile.url

                Glide.with(applicationContext).load(imageProfileURL).into(findViewById<ImageView>(R.id.profileImageView))
            }
        })
    }

    /**
     * Failures are passed to RetrofitListAPI.onErrorResponseAPI. On success the body is read as a
     * string, and only the "EditProfile" api name leads to further work.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()

            val res = response!!.body()!!.string()

            if (api == "EditProfile") {

                showToastMessage(getString(R.string.profile_updated))

                // Applies the submitted values, plus any pending photo, to the in-memory profile.
                DHomeAccountController.profile.name = getName
                DHomeAccountController.profile.email = getEmail
                DHomeAccountController.profile.phone = getMobile

                if (imageProfileRemoteFile != null && imageProfileURL != null) {
                    if (imageProfileURL!!.isNotEmpty()) {
                        DHomeAccountController.profile.photo = imageProfileRemoteFile
                        DHomeAccountController.profile.photoUrl = imageProfileURL
                        imageProfileRemoteFile = null
                        imageProfileURL = null
                    }
                }

                // Refreshes the comparison values, so the next save compares against what was just
                // stored.
                name = DHomeAccountController.profile.name
                email = DHomeAccountController.profile.email
                phone = DHomeAccountController.profile.phone

                findViewById<EditText>(R.id.nameValue).hint = name
                findViewById<TextView>(R.id.nameValue2).hint = name
                findViewById<EditText>(R.id.emailValue).hint = email
                findViewById<EditText>(R.id.mobileValue).hint = phone

                // Clears the typed text so the fields fall back to hints that now show the new
                // values.
                findViewById<EditText>(R.id.nameValue).setText("")
                findViewById<EditText>(R.id.emailValue).setText("")
                findViewById<EditText>(R.id.mobileValue).setText("")

                if (email == null || email!!.isEmpty()) {
                    findViewById<EditText>(R.id.emailValue).hint = "N/A"
                }

                // Saves the updated profile; on error the dialog shows the "error" field of the
                // JSON response if there is one.
                DHomeAccountController.profile.save(this, object : OrchestraRestClient.SimpleRequestListener {
                    override fun onComplete(error: JsonRequestError?) {
                        if (error != null) {
                            var errorMessage: String? = null
                            val responseObject = error.responseObject
                            if (responseObject != null && responseObject is JSONObject) {
                                errorMessage = responseObject.optNullableString("error")
                            }
                            showErrorDialog(Error(errorMessage))
                            return
                        }
                        DHomeAccountController.profile = DHomeAccountController.profile
                    }
                })

                // Pushes the profile photo to singleFaceUpdateAPI in the same way as the
                // photo-only save path.
                val user_id = DHomeAccountController.profile.uuid.toString()
                val photo_id = DHomeAccountController.profile.photo?.uuid.toString()
                var photoURL = DHomeAccountController.profile.photoUrl
                if (photo_id != null && photoURL != null) {
                    RetrofitListAPI.singleFaceUpdateAPI(this, this@EditUserProfileActivity, user_id, null, photo_id, photoURL, false)
                }
            }

        } else {
            RetrofitListAPI.onErrorResponseAPI(this, this@EditUserProfileActivity, response)
        }
    }

    /**
     * Builds up to two uppercase initials. It starts with the first two characters ("al" gives
     * "AL"); a one-character name makes substring(0, 2) throw, so "a" stays "A". When the name
     * holds a space, the result is the first letter of the first token plus the first letter of
     * the last token: "ann lee marie" gives "AM". A null or empty name gives "".
     */
    private fun getInitialName(name: String?): String {

        if (name != null && name.isNotEmpty()) {

            var getInitial = name.substring(0, 1).uppercase()

            try {
                getInitial = name.substring(0, 2).uppercase()

            } catch (e: Exception) {
            }

            try {

                if (name.contains(" ")) {

                    val iterator = StringTokenizer(name, " ")
                    val first_name = iterator.nextToken()
                    val iteratorSize = iterator.countTokens()
                    // The loop overwrites getInitial on every pass, so only the last token counts;
                    // a name like "jo " has a single token, and its first-two-character form
                    // stays.
                    for (i in 0 until iteratorSize) {
                        val second_name = iterator.nextToken()
                        getInitial = first_name.substring(0, 1).uppercase() + second_name.substring(0, 1).uppercase()
                    }
                }

            } catch (e: Exception) {
            }

            return getInitial

        } else {
            return ""
        }
    }

    /**
     * Matches the whole string against Android's Patterns.EMAIL_ADDRESS, so an empty string fails.
     */
    fun validateEmail(email: String) = Patterns.EMAIL_ADDRESS
            .matcher(email).matches()

    /**
     * Maps the three EXIF rotation tags to 90, 180 and 270 degrees; every other value, flips
     * included, maps to 0.
     */
    private fun exifToDegrees(exifOrientation: Int): Int {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270
        }
        return 0
    }
}
