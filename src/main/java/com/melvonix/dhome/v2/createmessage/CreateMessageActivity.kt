/*
 * Lets a user compose a message with a category, title, description and media attachments, then
 * submits it through RetrofitListAPI. On start it requests the category list, and the
 * onResponseAPI callback fills createMessageObject and can preselect a category and title from the
 * companion fields. Attachments come from the camera screen, the gallery picker or a system video
 * recording, and each file goes through uploadMedia. Each upload response appends one entry to
 * four parallel lists, which refreshAttachment redraws. Videos longer than 30 seconds go to
 * TrimVideo, and its result is picked up again in onResume through shared static paths.
 */
package com.melvonix.dhome.v2.createmessage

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
import android.media.ExifInterface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.melvonix.android.framework.util.DateUtils
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.camera.CameraTextureActivity
import com.melvonix.dhome.v2.utils.camera.ViewImageActivity
import com.melvonix.dhome.v2.utils.video.MediaPath
import com.melvonix.dhome.v2.utils.video.TrimVideo
import com.melvonix.dhome.v2.utils.video.ViewVideoActivity
import com.bumptech.glide.Glide
import com.esafirm.imagepicker.features.ImagePicker
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.UUID

import kotlinx.android.synthetic.main.v2_activity_createmessage.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import org.json.JSONArray

import retrofit2.Response

/**
 * Acts as the callback for every API call it starts; onResponseAPI tells them apart by the api
 * string.
 */
class CreateMessageActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * These are static, so values set before this activity starts are visible to it. messageType
     * and messageTitle are read when the category list arrives and are then reset to null.
     */
    companion object {
        var messageType: String? = null
        var messageTitle: String? = null
        var messageAttachment: String? = null
    }

    /**
     * Content URI passed to the video recorder as its output; it is the fallback source in
     * onActivityResult when the result carries no data URI.
     */
    private var fileUri: Uri? = null
    /**
     * Absolute path of the same temp file, set by createImageVideo; it is uploaded directly when
     * the recording result has no data URI.
     */
    private var mCurrentVideoPath: String? = null

    /**
     * Index into createMessageObject of the picker's current row; it is reset to 0 each time the
     * picker opens, matching the picker's minValue.
     */
    private var selectedCategory = 0
    /**
     * Server id of the chosen category; it stays null until one is chosen, and submit refuses to
     * send while it is null.
     */
    private var selectedCategoryID: Long? = null
    /**
     * Categories from the last CategoryList response, in server order; each response clears and
     * refills it.
     */
    private val createMessageObject = arrayListOf<CreateMessageObject>()

    /**
     * Four parallel lists in which index i of each describes the same uploaded attachment. They
     * must be appended to and removed from together, or refreshAttachment reads mismatched
     * entries. Only attachmentUUID is submitted.
     */
    val attachmentUUID = ArrayList<String?>()
    val attachmentURL = ArrayList<String?>()
    val attachmentThumbnail = ArrayList<String?>()
    val attachmentType = ArrayList<String?>()

    /**
     * Request codes that let the permission callback and the recording result recognise their own
     * requests.
     */
    private val CAMERA_REQUEST = 10
    private val CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 4

    /**
     * Sets up the screen, requests categories, draws the attachment row and wires the submit
     * check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_createmessage)

        val activity = this@CreateMessageActivity
        val context = this@CreateMessageActivity

        StatusBarUtil.setTransparent(activity)
        // The light-status-bar flag (API 23+) makes the status bar icons dark on the transparent
        // bar set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(context).setFont(activity)

        changeIconColor(context, leftIcon, R.color.blackColor)
        leftIcon.setOnClickListener {
            onBackPressed()
        }
        backTextView.setOnClickListener {
            onBackPressed()
        }
        titleTextView.text = getString(R.string.new_message)

        // Starts the category request; its result arrives in onResponseAPI as CategoryList.
        refreshCategory()
        refreshAttachment()

        categoryValue.setOnClickListener {
            selectCategory()
        }

        // Labels are reset to black first, so a field that was fixed since the last failed attempt
        // loses its red mark.
        submitButton.setOnClickListener {
            categoryLabel.setTextColor(resources.getColor(R.color.blackColor))
            titleLabel.setTextColor(resources.getColor(R.color.blackColor))
            descLabel.setTextColor(resources.getColor(R.color.blackColor))

            val categoryValue = selectedCategoryID
            val titleValue = titleValue.text.toString()
            val descValue = descValue.text.toString()
            // Only the attachment UUIDs are sent, as a JSON array; two uploads give a two-element
            // array of their UUID strings.
            val attachValue = JSONArray(attachmentUUID)

            // Title and description must be non-empty and a category must be chosen;
            // whitespace-only text counts as filled. Attachments are optional.
            if (titleValue.isNotEmpty() && descValue.isNotEmpty() && categoryValue != null) {
                SetupActivity.logEvent(applicationContext, "messages_submit")
                RetrofitListAPI.showErrorMessage = true
                RetrofitListAPI.createMessageAPI(this@CreateMessageActivity, this, categoryValue, titleValue, descValue, attachValue, true)
            } else {
                showToastMessage(getString(R.string.error_blank))
                // Each missing field is marked on its own: with a category chosen and an empty
                // title, only titleLabel (plus descLabel if that is empty too) turns red.
                if (categoryValue == null) {
                    categoryLabel.setTextColor(resources.getColor(R.color.redColor))
                }
                if (titleValue.isEmpty()) {
                    titleLabel.setTextColor(resources.getColor(R.color.redColor))
                }
                if (descValue.isEmpty()) {
                    descLabel.setTextColor(resources.getColor(R.color.redColor))
                }
            }
        }

        SetupActivity.logEvent(applicationContext, "messages_listing_add")
    }

    /**
     * Runs on every return to this screen. This is how photos from the camera screen and trimmed
     * videos from TrimVideo get uploaded, since those screens are started without a result.
     */
    override fun onResume() {
        super.onResume()

        cameraResult()
    }

    /**
     * Also runs after a successful submit, so the fade applies there too.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun refreshCategory() {
        RetrofitListAPI.messageCategoryListAPI(this, this, "", true)
    }

    /**
     * Opens a bottom dialog with a NumberPicker that lists category names. With no categories
     * loaded, it shows a toast and requests the list again instead, and the user must tap again
     * once the list arrives.
     */
    private fun selectCategory() {
        selectedCategory = 0
        // display[i] is the name of createMessageObject[i], so the picker's value also serves as
        // an index into that list.
        val length = createMessageObject.size
        val display = arrayOfNulls<String>(length)

        repeat(length) { i ->
            display[i] = createMessageObject[i].name
        }

        if (display.isNotEmpty()) {

            val context = this@CreateMessageActivity
            val inflater = LayoutInflater.from(context).inflate(R.layout.v2_dialog_dropdown, null)

            val dialog = Dialog(context, R.style.DialogTheme2)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(inflater)
            dialog.window!!.setGravity(Gravity.BOTTOM)
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            dialog.show()

            Calligrapher(context).setViewFont(inflater)

            val number = dialog.findViewById<View>(R.id.numberPicker) as NumberPicker

            val select = dialog.findViewById<View>(io.dhome.android.R.id.selectView)
            val cancel = dialog.findViewById<View>(io.dhome.android.R.id.cancelTextView) as TextView

            cancel.setOnClickListener {
                dialog.dismiss()
            }

            number.minValue = 0
            // With 3 categories the picker shows values 0..2. display is non-empty here, so
            // maxValue is at least 0.
            number.maxValue = display.size - 1

            number.displayedValues = display

            // Only scrolling updates the index, so tapping select without scrolling keeps the 0
            // set at the start, which is the first category.
            number.setOnValueChangedListener { _: NumberPicker, _: Int, i1: Int -> selectedCategory = i1 }

            select.setOnClickListener {
                // A category whose id is null makes id!! throw here.
                val getDetails = createMessageObject[selectedCategory]

                val categoryID = getDetails.id!!
                val category = getDetails.name

                selectedCategoryID = categoryID
                categoryValue.setText(category)

                dialog.dismiss()
            }
        } else {
            showToastMessage(getString(R.string.empty_category))
            refreshCategory()
        }
    }


    /**
     * Rebuilds the attachment row from scratch: the upload button first, then one tile per entry
     * of the parallel lists. It is called after each upload and each deletion, so the row mirrors
     * the lists.
     */
    fun refreshAttachment() {

        addPhotoLinearLayout.removeAllViews()

        addUploadButton()

        repeat(attachmentUUID.size) { i ->
            val getUUID = attachmentUUID[i]
            val getUrl = attachmentURL[i]
            val getThumbnail = attachmentThumbnail[i]
            val getType = attachmentType[i]

            val inflater = getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.v2_add_attachment, addPhotoLinearLayout, false)

            val uploadImageView = view.findViewById<View>(R.id.uploadImageView) as ImageView
            val uploadDelete = view.findViewById<View>(R.id.uploadDelete) as ImageView

            val playImageView = view.findViewById<View>(io.dhome.android.R.id.playImageView) as ImageView

            // The thumbnail is used when it is present and non-empty; otherwise the file URL
            // itself is loaded.
            if (getThumbnail != null && getThumbnail.isNotEmpty()) {
                Glide.with(this).load(getThumbnail).into(uploadImageView)
            } else {
                Glide.with(this).load(getUrl).into(uploadImageView)
            }

            playImageView.visibility = View.GONE
            // getType!! throws for an entry whose type is null. A type containing "video" in any
            // letter case shows the play overlay.
            if (getType!!.toLowerCase().contains("video")) {
                playImageView.visibility = View.VISIBLE
            }

            addPhotoLinearLayout.addView(view)
            Calligrapher(this).setViewFont(view)

            // Removes the entry whose UUID matches from all four lists at the same index, then
            // rebuilds the row. Returning right after the first match stops the loop before its
            // indices run past the now shorter lists.
            uploadDelete.setOnClickListener {
                addPhotoLinearLayout.removeView(view)

                repeat(attachmentUUID.size) { j ->
                    if (attachmentUUID[j] == getUUID) {
                        attachmentUUID.removeAt(j)
                        attachmentURL.removeAt(j)
                        attachmentThumbnail.removeAt(j)
                        attachmentType.removeAt(j)

                        refreshAttachment()
                        return@setOnClickListener
                    }
                }
            }

            // Opens a viewer chosen by type; a type that matches neither "image" nor "video" does
            // nothing.
            uploadImageView.setOnClickListener {
                if (getType.toLowerCase().contains("image")) {
                    val intent = Intent(this, ViewImageActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("getImageUrl", getUrl)
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }

                if (getType.toLowerCase().contains("video")) {
                    val intent = Intent(this, ViewVideoActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("getVideoUrl", getUrl)
                    intent.putExtra("getVideoUUID", getUUID)
                    intent.putExtra("getClear", "true")
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            }
        }
    }

    /**
     * Adds the tile that opens the source chooser. refreshAttachment calls this right after
     * clearing the row, so the tile is always first.
     */
    private fun addUploadButton() {
        val inflater = getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.v2_add_upload, addPhotoLinearLayout, false)

        val uploadButtonFrameLayout = view.findViewById<View>(R.id.uploadButtonFrameLayout) as FrameLayout

        addPhotoLinearLayout.addView(view)
        Calligrapher(this).setViewFont(view)

        uploadButtonFrameLayout.setOnClickListener {
            optionList(this, this)
        }
    }

    /**
     * Bottom dialog that offers three sources; each option closes the dialog before starting its
     * flow.
     */
    private fun optionList(context: Context, activity: Activity) {
        val inflater = LayoutInflater.from(context).inflate(R.layout.v2_dialog_upload, null)

        val dialog = Dialog(context, R.style.DialogTheme2)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(inflater)
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()

        Calligrapher(context).setViewFont(inflater)

        val cameraText = dialog.findViewById<View>(R.id.cameraTextView) as TextView
        val galleryText = dialog.findViewById<View>(R.id.galleryTextView) as TextView
        val videoText = dialog.findViewById<View>(R.id.videoTextView) as TextView
        val cancelText = dialog.findViewById<View>(io.dhome.android.R.id.cancelTextView) as TextView

        cancelText.setOnClickListener {
            dialog.cancel()
        }

        cameraText.setOnClickListener {
            dialog.cancel()

            // The camera screen reports back through these static lists, which cameraResult reads
            // on resume. Clearing them first keeps earlier shots from being uploaded again.
            CameraTextureActivity.cameraFileArray.clear()
            CameraTextureActivity.cameraBitmapArray.clear()

            CameraTextureActivity.cameraFace = false
            CameraTextureActivity.cameraFront = false
            CameraTextureActivity.cameraWaterMark = true

            val intent = Intent(this, CameraTextureActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        galleryText.setOnClickListener {
            dialog.cancel()

            // Gallery picks come back through onActivityResult, where ImagePicker.shouldHandle
            // recognises them. At most one item, image or video, can be picked.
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
                    .includeVideo(true)
                    .start()

        }

        videoText.setOnClickListener {
            dialog.cancel()

            // Recording starts only after the permission result; onRequestPermissionsResult
            // launches the recorder.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                    CAMERA_REQUEST)

        }

    }

    /**
     * Rechecks all three permissions instead of reading grantResults, so permissions granted
     * earlier also count. On success it creates the output file and launches the system recorder
     * with a 30-second duration limit.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == CAMERA_REQUEST) {
            val context = this@CreateMessageActivity
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                // The authority must match a FileProvider declared as packageName +
                // ".fileprovider". createImageVideo also sets mCurrentVideoPath as a side effect.
                fileUri = FileProvider.getUriForFile(context, packageName + ".fileprovider", createImageVideo())

                val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30)
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                startActivityForResult(intent, CAMERA_CAPTURE_VIDEO_REQUEST_CODE)
            } else {
                showToastMessage("Permission is denied")
            }
        }
    }

    /**
     * Single callback for the three request kinds started here, told apart by api. Failures are
     * passed to RetrofitListAPI.onErrorResponseAPI.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            // The body is read once as a string before branching; a successful response with a
            // null body makes this throw.
            val getResponse = response!!.body()!!.string()

            if (api == "CreateMessage") {
                val createComment = getString(R.string.message_created)

                showToastMessage(createComment)
                // After the toast, the screen closes and returns the user to the previous one.
                onBackPressed()
            }

            if (api == "CategoryList") {
                createMessageObject.clear()

                val getPOJO = gson.fromJson(getResponse, RetrofitPOJO::class.java)

                val resources = getPOJO!!.resource!!

                repeat(resources.size) {
                    val getResource = resources[it]

                    val categoryID = getResource.id
                    val categoryName = getResource.name

                    createMessageObject.add(CreateMessageObject(categoryID, categoryName))

                    // A category whose name contains messageType is preselected. If several match,
                    // the last one wins, because the loop keeps overwriting.
                    if (messageType != null) {
                        if (categoryName!!.contains(messageType!!)) {
                            selectedCategoryID = categoryID
                            categoryValue.setText(categoryName)
                        }
                    }

                    // The title prefill happens here, on the category response, because this is
                    // where the companion values are read.
                    if (messageTitle != null) {
                        titleValue.setText(messageTitle)
                    }

                }

                // Cleared after one use, so a later opening of this screen starts blank unless the
                // values are set again.
                messageType = null
                messageTitle = null
            }

            // Each successful upload appends one attachment to all four lists at once, which keeps
            // their indices aligned, and then redraws the row.
            if (api == "UploadFile") {
                val getPOJO = gson.fromJson(getResponse, RetrofitPOJO::class.java)

                val getUUID = getPOJO.uuid
                val getURL = getPOJO.url
                val getThumbnail = getPOJO.thumbnail
                val getType = getPOJO.type

                attachmentUUID.add(getUUID)
                attachmentURL.add(getURL)
                attachmentThumbnail.add(getThumbnail)
                attachmentType.add(getType)

                refreshAttachment()
            }
        } else {
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }

    /**
     * Wraps the file as a multipart part named "file" and uploads it. For "Video", a clip over 30
     * seconds is not uploaded; it is handed to TrimVideo, and the trimmed output comes back
     * through cameraResult.
     */
    private fun uploadMedia(file: File, fileName: String, getType: String) {
        var requestFile = RequestBody.create(MediaType.parse("image/*"), file)
        var body = MultipartBody.Part.createFormData("file", file.name, requestFile)

        if (getType == "Video") {
            requestFile = RequestBody.create(MediaType.parse("Video/mp4"), file)
            body = MultipartBody.Part.createFormData("file", file.name, requestFile)

            try {
                val mp = MediaPlayer.create(this, Uri.parse(file.absolutePath))
                val duration = mp.duration
                mp.release()
                // Integer division truncates: 30.9 s gives 30 and passes, while 31.0 s gives 31
                // and is sent for trimming.
                if (duration / 1000 > 30) {
                    showToastMessage(getString(R.string.error_video_30_second))

                    TrimVideo.inputPath = file.absolutePath
                    val intent = Intent(this, TrimVideo::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)

                    return
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        RetrofitListAPI.messageuploadFileAPI(this@CreateMessageActivity, this, fileName, body, true)
    }

    /**
     * Checks the static outputs of the camera screen and of TrimVideo. Photos are uploaded as
     * images, and the lists are cleared so a later resume does not upload them again.
     */
    private fun cameraResult() {

        if (CameraTextureActivity.cameraFileArray != null && CameraTextureActivity.cameraFileArray.size > 0) {
            repeat(CameraTextureActivity.cameraFileArray.size) {
                val fileImage = File(CameraTextureActivity.cameraFileArray[it])
                val fileName = UUID.randomUUID().toString()
                val fileBitmap = CameraTextureActivity.cameraBitmapArray[it]

                uploadMedia(fileImage, fileName, "Image")
            }

            CameraTextureActivity.cameraFileArray.clear()
            CameraTextureActivity.cameraBitmapArray.clear()
        }

        // When outputPath is null, !! throws and the catch sets it to "", so the next resume
        // checks an empty string.
        try {
            if (TrimVideo.outputPath!!.isNotEmpty()) {
                val mp = MediaPlayer.create(this, Uri.parse(TrimVideo.outputPath))
                val duration = mp.duration
                mp.release()
                // A result that is still too long goes back to TrimVideo as its own input. This
                // repeats until a clip of 30 s or less comes back.
                if (duration / 1000 > 30) {
                    showToastMessage(getString(R.string.error_video_30_second2))

                    TrimVideo.inputPath = TrimVideo.outputPath
                    val intent = Intent(this, TrimVideo::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                } else {
                    val fileName = UUID.randomUUID().toString()
                    uploadMedia(File(TrimVideo.outputPath!!), fileName, "Video")
                }
            }
            // Reset after handling, so the same trimmed file is not uploaded on every resume.
            TrimVideo.outputPath = ""
        } catch (e: Exception) {
            e.printStackTrace()
            TrimVideo.outputPath = ""
        }

    }

    /**
     * Handles the recorder result and gallery picks; other request codes only reach super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == CAMERA_CAPTURE_VIDEO_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The returned data URI is preferred. Without a returned URI, the file set up
                    // in createImageVideo is used.
                    var fileVideo: Uri? = fileUri

                    if (data?.data != null) {
                        fileVideo = data.data
                    }

                    // MediaPlayer.create returns null when it cannot open the source. The
                    // exception that follows lands in the catch, which shows error_video.
                    val mp = MediaPlayer.create(this, fileVideo)
                    val duration = mp.duration
                    mp.release()
                    // Unlike uploadMedia, this path rejects a recording that is too long instead
                    // of sending it to be trimmed.
                    if (duration / 1000 > 30) {
                        showToastMessage(getString(R.string.error_video_30_second2))
                    } else {

                        if (data?.data != null) {

                            // The data URI must become a file path for upload; if
                            // MediaPath.getPath throws, getFilePathFromURI is tried instead.
                            val getPath = try {
                                MediaPath.getPath(this, fileVideo)
                            } catch (e: Exception) {
                                MediaPath.getFilePathFromURI(this, fileVideo)
                            }

                            val fileName = UUID.randomUUID().toString()

                            uploadMedia(File(getPath), fileName, "Video")
                        } else {
                            val fileName = UUID.randomUUID().toString()
                            // Without a data URI, the recording was written to the file from
                            // createImageVideo, whose path is held in mCurrentVideoPath.
                            uploadMedia(File(mCurrentVideoPath), fileName, "Video")
                        }


                    }
                } catch (e: Exception) {
                    showToastMessage(getString(R.string.error_video))
                }
            }
        } else if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            val images = ImagePicker.getImages(data)

            repeat(images.size) {
                val fileImage = File(images[it].path)
                val fileName = UUID.randomUUID().toString()
                // Decoding decides the kind: a file that decodes as a bitmap is treated as an
                // image, and anything else, such as a picked video, is uploaded as Video.
                val fileBitmap = BitmapFactory.decodeFile(images[it].path)

                if (fileBitmap != null) {

                    // The image is redrawn upright according to its EXIF orientation and saved
                    // again as JPEG. If saving fails and returns an empty path, the original file
                    // is uploaded.
                    val fileSetup = setupImage(fileBitmap, fileImage.absolutePath)
                    val filePath = savePhoto(fileSetup)

                    uploadMedia(if (filePath.isNotEmpty()) File(filePath) else fileImage, fileName, "Image")
                } else {
                    uploadMedia(fileImage, fileName, "Video")
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Copies src, then rotates the copy by the EXIF orientation read from getPath.
     * ORIENTATION_ROTATE_90 gives rotate 90 and a bitmap with width and height swapped. Other
     * orientations map to 0 degrees, which leaves the matrix as the identity.
     */
    private fun setupImage(src: Bitmap, getPath: String): Bitmap {
        val dest = Bitmap.createBitmap(src.width, src.height, src.config)
        val canvas = Canvas(dest)
        canvas.drawBitmap(src, 0f, 0f, null)

        try {
            val exifInterface = ExifInterface(getPath)
            val orientation =
                    exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val rotate = exifToDegrees(orientation)
            val matrix = Matrix()

            if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                matrix.preRotate(rotate.toFloat())
            }
            return Bitmap.createBitmap(dest, 0, 0, dest.width, dest.height, matrix, true)
        } catch (e: Exception) {
            // unreadable EXIF data: keep the copy unrotated
        }

        return dest
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to <external storage>/<app_name>/Upload/<random
     * UUID>.jpg and returns its path, or "" if writing fails or the stream fails to close.
     */
    private fun savePhoto(bitmap: Bitmap): String {
        var fileOutputStream: FileOutputStream? = null
        var file: File? = null

        try {
            val sd = Environment.getExternalStorageDirectory().toString()
            val dest = File(sd, resources.getString(R.string.app_name))
            // The mkdir results are ignored; if the folders cannot be created, the
            // FileOutputStream constructor throws and "" is returned.
            dest.mkdir()

            val destFile = File(dest, "Upload")
            destFile.mkdir()

            file = File(destFile, UUID.randomUUID().toString() + ".jpg")
            fileOutputStream = FileOutputStream(file)
            // The bitmap is compressed into memory first and then written in one call.
            val byte = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byte)
            fileOutputStream.write(byte.toByteArray())
            fileOutputStream.close()

        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        } finally {
            try {
                fileOutputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
                return ""
            }
        }

        assert(file != null)
        return file!!.toString()
    }

    /**
     * Creates an empty .mp4 in the app-specific Pictures directory, named MP4_ plus a
     * yyyyMMdd_HHmmss time plus a suffix that createTempFile adds, and records its path for
     * onActivityResult.
     */
    private fun createImageVideo(): File {
        val timeStamp = DateUtils.stringFromDate(Date(), "yyyyMMdd_HHmmss")
        val imageFileName = "MP4_" + timeStamp + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(imageFileName, /* prefix */
                ".mp4", /* suffix */
                storageDir      /* directory */
        )

        mCurrentVideoPath = image.absolutePath
        return image
    }

    /**
     * Maps the three EXIF rotation constants to degrees; every other value, including flips, gives
     * 0.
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
