/*
 * Shows one message's discussion thread and lets the user add a comment with an optional
 * attachment, or mark the message resolved. The message being viewed arrives through the
 * companion-object fields, which the opening screen sets before starting this activity. Every
 * server call goes through RetrofitListAPI and returns to onResponseAPI, keyed by a name string.
 * That callback rebuilds the thread, the pending-attachment strip or the resolved banner. Media
 * come from the in-app camera, the picker or the system video recorder, and each path ends in
 * uploadMedia. Over-long videos detour through TrimVideo and are picked up again by cameraResult
 * in onResume.
 */
package com.melvonix.dhome.v2.createmessage

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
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
import android.text.Html
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.framework.util.DateUtils
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.retrofitv2.FilesByMessageFiles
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

import kotlinx.android.synthetic.main.v2_activity_createmessagediscussion.*

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Implements RetrofitCallAPI.CallBack, so every request started here with this activity as
 * callback reports back to onResponseAPI.
 */
class CreateMessageDiscussionActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Created in onCreate; being lateinit, any use before that throws.
     */
    private lateinit var createMessageDiscussionAdapter: CreateMessageDiscussionAdapter
    /**
     * False until the first comment list has been shown, and showSkeleton does nothing while it is
     * false. The shimmer placeholder therefore appears only on reloads after the first fade-in.
     */
    private var refreshScreen = false
    /**
     * Null until registerReceiver first runs; kept so the receiver is registered once and can be
     * unregistered in onDestroy.
     */
    private var updateReceiver: UpdateReceiver? = null
    /**
     * Rows handed to the adapter; cleared and rebuilt on every CommentList response.
     */
    private var createMessageDiscussionObject = ArrayList<CreateMessageDiscussionObject>()

    /**
     * Four parallel lists describing pending attachments: index i in each list belongs to the same
     * file. Any add or remove must therefore touch all four together, as refreshAttachment's
     * delete handler and onResponseAPI do.
     */
    internal var attachmentUUID = ArrayList<String?>()
    internal var attachmentURL = ArrayList<String?>()
    internal var attachmentThumbnail = ArrayList<String?>()
    internal var attachmentType = ArrayList<String?>()

    /**
     * Request code for the permission prompt that precedes video recording;
     * onRequestPermissionsResult matches on it.
     */
    private val CAMERA_REQUEST = 10
    /**
     * Request code sent with the system video-capture intent and checked in onActivityResult.
     */
    private val CAMERA_CAPTURE_VIDEO_REQUEST_CODE = 4
    /**
     * Content URI of the file the recorder writes into; used when the result intent carries no
     * data URI.
     */
    private var fileUri: Uri? = null
    /**
     * Absolute path of that same file, set by createImageVideo and uploaded when the recorder
     * returns without a data URI.
     */
    private var mCurrentVideoPath: String? = null

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_createmessagediscussion)
        StatusBarUtil.setTransparent(this)
        // The light-status-bar flag exists from API 23 on; it makes the status icons dark so they
        // stay visible over the transparent bar set just above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)
        changeIconColor(this, leftIcon, R.color.blackColor)
        leftIcon.setOnClickListener { onBackPressed() }
        backTextView.setOnClickListener { onBackPressed() }
        titleTextView.text = messageName
        subtitleTextView2.visibility = View.VISIBLE
        subtitleTextView2.text = getString(R.string.resolve)
        subtitleTextView2.setTextColor(resources.getColor(R.color.colorPrimary))
        createMessageDiscussionAdapter = CreateMessageDiscussionAdapter(this, this, createMessageDiscussionObject, recyclerView)
        // With reverseLayout true, item 0 sits at the bottom and the last item at the top. The
        // original message, which onResponseAPI appends last, is therefore drawn at the top of the
        // thread.
        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true)
        recyclerView.adapter = createMessageDiscussionAdapter
        // First load; the showSkeleton call inside returns early because refreshScreen is still
        // false.
        refreshComment()

        // Opens the bottom sheet offering camera, gallery and video capture.
        cameraImageView.setOnClickListener { optionList(this, this) }

        sendButton.setOnClickListener {
            val comment = messageValue.text.toString()
            var attachmentUUIDString = ""
            // After the loop the string holds only the last entry's UUID, or "" when there are no
            // attachments, so at most one file UUID goes with a comment. The UploadFile branch
            // keeps the lists at one entry.
            for (i in 0 until attachmentUUID.size) {
                attachmentUUIDString = attachmentUUID[i]!!
            }
            // A comment needs text or an attachment. With both empty nothing is sent and no
            // feedback is shown.
            if (comment.isNotEmpty() || attachmentUUIDString.isNotEmpty()) {
                RetrofitListAPI.showErrorMessage = true
                RetrofitListAPI.createCommentAPI(this@CreateMessageDiscussionActivity, this@CreateMessageDiscussionActivity, messageUUID!!, comment, attachmentUUIDString, true)
            }
        }

        // Asks the server to mark the message resolved; the MessageResolve response then swaps the
        // controls for the resolved banner.
        subtitleTextView2.setOnClickListener {
            RetrofitListAPI.messageResolveAPI(this@CreateMessageDiscussionActivity, this@CreateMessageDiscussionActivity, messageUUID!!, true)
        }
    }

    /**
     * Runs on every return to the screen. Results from CameraTextureActivity and TrimVideo get
     * uploaded this way, because those screens leave their output in static fields that
     * cameraResult reads here.
     */
    override fun onResume() {
        super.onResume()
        // Guarded internally, so repeated resumes register only once.
        registerReceiver()
        cameraResult()
        // messageResolved may have been set by the caller or by an earlier resolve; in both cases
        // the input controls are hidden.
        if (messageResolved) {
            resolvedAlready()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration done in onResume, which is not undone in onPause.
        unregisterReceiver()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Inputs shared by every instance of this screen. messageUUID must be non-null before any
     * comment, resolve or upload call. messageAttachment must be non-null before a CommentList
     * response arrives, since both are dereferenced with !!.
     */
    companion object {
        var messageUUID: String? = null
        var messageDate: String? = null
        var messageName: String? = null
        var messageDetails: String? = null
        var messageInitiated: String? = null
        var messageInitiatedName: String? = null
        var messageInitiatedImage: String? = null
        var messageAttachment: List<FilesByMessageFiles>? = null
        /**
         * Also set to true by resolvedAlready, so it stays true for later openings unless the
         * caller resets it.
         */
        var messageResolved: Boolean = false
        var messageResolvedUUID: String? = ""
        var messageResolvedDate: String? = ""
    }

    private fun refreshComment() {
        showSkeleton(true)
        // For a UUID "abc" the filter is "((message_uuid=abc))". The message is also marked seen
        // on every reload.
        val filter = "((message_uuid=" + messageUUID + "))"
        RetrofitListAPI.commentListAPI(this@CreateMessageDiscussionActivity, this, filter, false)
        RetrofitListAPI.messageMarkSeenAPI(this, this, messageUUID)
    }

    /**
     * Rebuilds the attachment strip from the four parallel lists. Old views are removed first, so
     * repeated calls do not duplicate thumbnails.
     */
    internal fun refreshAttachment() {

        addPhotoLinearLayout.removeAllViews()

        for (i in 0 until attachmentUUID.size) {
            val uuid = attachmentUUID[i]
            val url = attachmentURL[i]
            val thumbnail = attachmentThumbnail[i]
            val type = attachmentType[i]

            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val attachmentView = inflater.inflate(R.layout.v2_add_attachment, addPhotoLinearLayout, false)
            val imageView = attachmentView.findViewById<ImageView>(R.id.uploadImageView)
            val deleteImageView = attachmentView.findViewById<ImageView>(R.id.uploadDelete)
            val playImageView = attachmentView.findViewById<ImageView>(io.dhome.android.R.id.playImageView)

            // Prefers the server thumbnail and falls back to the full URL when the thumbnail is
            // null or empty, letting Glide load the file itself.
            if (thumbnail != null && thumbnail.isNotEmpty()) {
                Glide.with(this).load(thumbnail).into(imageView)
            } else {
                Glide.with(this).load(url).into(imageView)
            }

            playImageView.visibility = View.GONE
            // type is dereferenced with !!, so an entry with a null type throws here. Matching is
            // by substring, so "video/mp4" counts as video.
            val lowerType = type!!.lowercase(Locale.getDefault())
            if (lowerType.contains("video")) {
                playImageView.visibility = View.VISIBLE
            }

            addPhotoLinearLayout.addView(attachmentView)
            Calligrapher(this).setViewFont(attachmentView)

            // Finds the entry by UUID rather than by a captured index, because indices shift after
            // earlier deletions. The loop breaks right after removing, so it never reads past the
            // shrunken lists.
            deleteImageView.setOnClickListener {

                // refreshAttachment rebuilds the strip after a match anyway; this removal alone
                // matters only when no UUID matches.
                addPhotoLinearLayout.removeView(attachmentView)

                for (j in 0 until attachmentUUID.size) {
                    if (attachmentUUID[j] == uuid) {
                        attachmentUUID.removeAt(j)
                        attachmentURL.removeAt(j)
                        attachmentThumbnail.removeAt(j)
                        attachmentType.removeAt(j)
                        refreshAttachment()
                        break
                    }
                }

            }

            // A type containing neither "image" nor "video", such as a PDF, does nothing on tap.
            imageView.setOnClickListener {
                val imageUrl = url
                if (type.lowercase(Locale.getDefault()).contains("image")) {
                    val intent = Intent(this, ViewImageActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("getImageUrl", imageUrl)
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }

                if (type.lowercase(Locale.getDefault()).contains("video")) {
                    val videoUUID = uuid
                    val videoUrl = url
                    val intent = Intent(this, ViewVideoActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("getVideoUrl", videoUrl)
                    intent.putExtra("getVideoUUID", videoUUID)
                    intent.putExtra("getClear", "true")
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }

            }

        }

    }

    /**
     * Both parameters receive this activity from onCreate. Each option cancels the dialog before
     * launching its own flow.
     */
    private fun optionList(context: Context, activity: Activity) {

        val view = LayoutInflater.from(context).inflate(R.layout.v2_dialog_upload, null)

        val dialog = Dialog(context, R.style.DialogTheme2)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(view)
        // Bottom gravity and a match-parent width make the dialog behave as a bottom sheet.
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()

        Calligrapher(context).setViewFont(view)

        val cameraTextView = dialog.findViewById<TextView>(R.id.cameraTextView)
        val galleryTextView = dialog.findViewById<TextView>(R.id.galleryTextView)
        val videoTextView = dialog.findViewById<TextView>(R.id.videoTextView)
        val cancelTextView = dialog.findViewById<TextView>(io.dhome.android.R.id.cancelTextView)

        cancelTextView.setOnClickListener { dialog.cancel() }

        cameraTextView.setOnClickListener {
            dialog.cancel()
            // Clears CameraTextureActivity's shared static state before launch, so cameraResult on
            // return sees only files from this session; the three flags are read by that screen.
            CameraTextureActivity.cameraFileArray.clear()
            CameraTextureActivity.cameraBitmapArray.clear()
            CameraTextureActivity.cameraFace = false
            CameraTextureActivity.cameraFront = false
            CameraTextureActivity.cameraWaterMark = true
            val intent = Intent(this, CameraTextureActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        galleryTextView.setOnClickListener {
            dialog.cancel()
            // The picker allows one item (limit 1), videos included. Its result reaches
            // onActivityResult through ImagePicker.shouldHandle.
            ImagePicker.create(this).folderMode(true).toolbarFolderTitle("Folder").toolbarImageTitle("Tap to select").toolbarArrowColor(resources.getColor(R.color.whiteColor)).multi()
                .limit(1).showCamera(false)
                .imageDirectory("Camera")
                .theme(R.style.ImagePickerTheme).enableLog(false).includeVideo(true).start()
        }

        videoTextView.setOnClickListener {
            dialog.cancel()
            // Recording starts only from the permission callback, which rechecks all three
            // permissions.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA), CAMERA_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Checks the current permission state rather than grantResults, so the recorder opens
            // only when the camera and both storage permissions are all held. Any missing one
            // shows a toast instead.
            CAMERA_REQUEST -> if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                // The authority must match a FileProvider declared as
                // "<packageName>.fileprovider". The recorder writes into the temp file that
                // createImageVideo creates and records in mCurrentVideoPath.
                fileUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", createImageVideo())
                val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                // A 30-second limit, matching the 30-second checks in uploadMedia, cameraResult
                // and onActivityResult. Quality 1 is MediaStore's high-quality setting.
                takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30)
                takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
                startActivityForResult(takeVideoIntent, CAMERA_CAPTURE_VIDEO_REQUEST_CODE)
            } else {
                showToastMessage("Permission is denied")
            }
        }
    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val mGson = GsonBuilder().create()
            // A ResponseBody can be read only once, so it is read into a string here before any
            // branch parses it.
            val body = response!!.body()!!.string()
            when {
                api == "MarkSeen" -> {
                }
                api == "MessageResolve" -> {
                    resolvedAlready()
                }
                // After a successful post, the input and pending attachments are cleared and the
                // thread is reloaded, so the new comment appears.
                api == "CreateComment" -> {
                    val msg = getString(R.string.message_sent)
                    showToastMessage(msg)
                    RetrofitListAPI.messageMarkSeenAPI(this, this, messageUUID)
                    messageValue.setText("")
                    attachmentUUID.clear()
                    attachmentURL.clear()
                    attachmentThumbnail.clear()
                    attachmentType.clear()
                    refreshAttachment()
                    refreshComment()
                }
                api == "UploadFile" -> {
                    // The lists are cleared before adding, so each new upload replaces any earlier
                    // pending attachment; at most one is pending at a time.
                    attachmentUUID.clear()
                    attachmentURL.clear()
                    attachmentThumbnail.clear()
                    attachmentType.clear()
                    val uploadData = mGson.fromJson(body, RetrofitPOJO::class.java)

                    val uuid = uploadData.uuid
                    val url = uploadData.url
                    val thumbnail = uploadData.thumbnail
                    val type = uploadData.type

                    attachmentUUID.add(uuid)
                    attachmentURL.add(url)
                    attachmentThumbnail.add(thumbnail)
                    attachmentType.add(type)

                    refreshAttachment()
                }
                api == "CommentList" -> {
                    // Replaces the whole thread: comments first, then the original message's
                    // attachments, then the message text.
                    val data = mGson.fromJson(body, RetrofitPOJO::class.java)
                    createMessageDiscussionObject.clear()
                    val profileUUID = DHomeAccountController.profile.uuid.toString()

                    // The current user's name is used for the initiator when the caller passed
                    // none.
                    if (messageInitiatedName == null) {
                        messageInitiatedName = DHomeAccountController.profile.name
                    }

                    val resource = data!!.resource
                    for (i in resource!!.indices) {
                        // Each row is parsed inside try, so a row with a missing required field,
                        // such as a null creator profile hit by !!, is skipped instead of aborting
                        // the list.
                        try {

                            val uuid = resource[i]!!.uuid
                            val message_uuid = resource[i]!!.message_uuid
                            val content = resource[i]!!.content
                            val creator_uuid = resource[i]!!.creator_uuid
                            val created_at = resource[i]!!.created_at

                            val userProfilesByCreatorUUID = resource[i]!!.user_profiles_by_creator_uuid
                            val name = userProfilesByCreatorUUID!!.name
                            val photo_url = userProfilesByCreatorUUID.photo_url

                            val filesByFileUUID = resource[i]!!.files_by_file_uuid
                            var files_by_file_uuid_uuid: String? = null
                            var files_by_file_uuid_url: String? = null
                            var files_by_file_uuid_type: String? = null

                            if (filesByFileUUID != null) {
                                files_by_file_uuid_uuid = filesByFileUUID.uuid
                                files_by_file_uuid_url = filesByFileUUID.url
                                files_by_file_uuid_type = filesByFileUUID.type!!
                                // Normalises the MIME type by substring, e.g. "image/jpeg" becomes
                                // "image", while "application/zip" passes through unchanged. The
                                // checks run in order, so a later match overwrites an earlier one.
                                if (files_by_file_uuid_type.lowercase(Locale.getDefault()).contains("image")) {
                                    files_by_file_uuid_type = "image"
                                }
                                if (files_by_file_uuid_type.lowercase(Locale.getDefault()).contains("video")) {
                                    files_by_file_uuid_type = "video"
                                }
                                if (files_by_file_uuid_type.lowercase(Locale.getDefault()).contains("pdf")) {
                                    files_by_file_uuid_type = "pdf"
                                }
                            }

                            var comment = false
                            // True for rows the current user created; the adapter receives it as
                            // the last constructor argument.
                            if (profileUUID == creator_uuid) {
                                comment = true
                            }

                            createMessageDiscussionObject.add(CreateMessageDiscussionObject(uuid, message_uuid, content, creator_uuid, created_at, name, photo_url, files_by_file_uuid_uuid, files_by_file_uuid_url, files_by_file_uuid_type, comment))

                        } catch (ignored: Exception) {
                        }

                    }

                    // Add Attachment
                    var current = true
                    // current stays true when messageInitiated is null or empty. The message is
                    // treated as the current user's unless a different initiator UUID is given.
                    if (messageInitiated != null) {
                        if (messageInitiated!!.isNotEmpty()) {
                            if (messageInitiated != profileUUID) {
                                current = false
                            }
                        }
                    }

                    // The original message's attachments are appended as synthetic rows with
                    // random UUIDs, so these rows have no stable identity across reloads.
                    for (i in 0 until messageAttachment!!.size) {
                        val uuid = messageAttachment!![i].uuid
                        val url = messageAttachment!![i].url
                        var type = messageAttachment!![i].type!!
                        if (type.lowercase(Locale.getDefault()).contains("image")) {
                            type = "image"
                        }
                        if (type.lowercase(Locale.getDefault()).contains("video")) {
                            type = "video"
                        }
                        if (type.lowercase(Locale.getDefault()).contains("pdf")) {
                            type = "pdf"
                        }

                        // Empty content marks a row that carries only an attachment.
                        createMessageDiscussionObject.add(CreateMessageDiscussionObject(UUID.randomUUID().toString(), UUID.randomUUID().toString(), "", messageInitiated, messageDate, messageInitiatedName, messageInitiatedImage, uuid, url, type, current))
                    }

                    // Add Message
                    createMessageDiscussionObject.add(CreateMessageDiscussionObject(UUID.randomUUID().toString(), UUID.randomUUID().toString(), messageDetails, messageInitiated, messageDate, messageInitiatedName, messageInitiatedImage, null, null, null, current))

                    // After the data reset, animateReplaceSkeleton fades the list in on the first
                    // load and on later loads only stops the shimmer.
                    createMessageDiscussionAdapter.updateModel(createMessageDiscussionObject)
                    createMessageDiscussionAdapter.notifyDataSetChanged()
                    animateReplaceSkeleton(recyclerView)
                }
            }
        } else {
            // Any failure, whatever the api name, goes to the shared error handler.
            RetrofitListAPI.onErrorResponseAPI(this@CreateMessageDiscussionActivity, this@CreateMessageDiscussionActivity, response)
        }
    }

    // This method is to upload images and videos
    private fun uploadMedia(file: File, uuid: String?, type: String) {

        // Defaults to an image part. type is compared case-sensitively with "Video", which is the
        // spelling cameraResult and onActivityResult pass.
        var body = MultipartBody.Part.createFormData("file", file.name, RequestBody.create(MediaType.parse("image/*"), file))

        if (type == "Video") {
            body = MultipartBody.Part.createFormData("file", file.name, RequestBody.create(MediaType.parse("Video/mp4"), file))
            try {
                val mp = MediaPlayer.create(this, Uri.parse(file.absolutePath))
                // Integer division truncates, so 30,999 ms gives 30 and passes the check, while
                // 31,000 ms gives 31 and does not.
                val duration = mp.duration/1000
                mp.release()
                // Over 30 seconds the file is not uploaded: TrimVideo is opened on it, and its
                // output is uploaded later by cameraResult in onResume. If measuring fails, the
                // exception is logged and the file is uploaded untrimmed.
                if (duration > 30) {
                    val msg = getString(R.string.error_video_30_second)
                    showToastMessage(msg)
                    TrimVideo.inputPath = file.absolutePath
                    val intent = Intent(this, TrimVideo::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    return
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }

        // The upload result arrives in the UploadFile branch of onResponseAPI, which puts it into
        // the attachment lists.
        RetrofitListAPI.messageuploadFileAPI(this, this, uuid!!, body, true)
    }

    // This method is to capture result image or video
    private fun cameraResult() {

        // Image
        if (CameraTextureActivity.cameraFileArray != null) {
            // The file and bitmap arrays are indexed together. Both are cleared after the loop, so
            // the same captures are not uploaded again on the next resume.
            if (CameraTextureActivity.cameraFileArray.size > 0) {
                for (i in 0 until CameraTextureActivity.cameraFileArray.size) {
                    val file = File(CameraTextureActivity.cameraFileArray[i])
                    val uuid: String = UUID.randomUUID().toString()
                    val bitmap = CameraTextureActivity.cameraBitmapArray[i]
                    uploadMedia(file, uuid, "Image")
                }
                CameraTextureActivity.cameraFileArray.clear()
                CameraTextureActivity.cameraBitmapArray.clear()
            }
        }

        // Video
        try {
            // The trimmed output is checked again; if it is still over 30 seconds, the trim screen
            // reopens on its own output.
            if (TrimVideo.outputPath.isNotEmpty()) {

                val mp = MediaPlayer.create(this, Uri.parse(TrimVideo.outputPath))
                val duration = mp.duration/1000
                mp.release()

                if (duration > 30) {
                    val msg = getString(R.string.error_video_30_second2)
                    showToastMessage(msg)
                    TrimVideo.inputPath = TrimVideo.outputPath
                    val intent = Intent(this, TrimVideo::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                } else {
                    val file = File(TrimVideo.outputPath)
                    val uuid: String = UUID.randomUUID().toString()
                    uploadMedia(file, uuid, "Video")
                }
            }

            // Cleared after handling, and also in the catch, so a trimmed video is processed at
            // most once.
            TrimVideo.outputPath = ""

        } catch (e: Exception) {
            e.printStackTrace()
            TrimVideo.outputPath = ""
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Prefers the URI the recorder returns and otherwise uses fileUri. Over 30 seconds only a
        // toast is shown and nothing is uploaded. With a data URI, the path is resolved through
        // MediaPath.getPath, falling back to getFilePathFromURI; without one, the file at
        // mCurrentVideoPath is uploaded. Any exception shows a generic video error.
        if (requestCode == CAMERA_CAPTURE_VIDEO_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                try {

                    var videoUri: Uri? = fileUri
                    if (data?.data != null) {
                        videoUri = data.data
                    }

                    // Check Duration
                    val mp = MediaPlayer.create(this, videoUri)
                    val duration = mp.duration/1000
                    mp.release()

                    if (duration > 30) {
                        val msg = getString(R.string.error_video_30_second)
                        showToastMessage(msg)
                    } else if (data?.data != null) {
                        // Upload Video from Camera
                        val videoPath: String = try {
                            MediaPath.getPath(this, videoUri)
                        } catch (e: Exception) {
                            MediaPath.getFilePathFromURI(this, videoUri)
                        }

                        val uuid = UUID.randomUUID().toString()
                        uploadMedia(File(videoPath), uuid, "Video")
                    } else {
                        val uuid = UUID.randomUUID().toString()
                        uploadMedia(File(mCurrentVideoPath), uuid, "Video")
                    }

                } catch (e: java.lang.Exception) {
                    val msg = getString(R.string.error_video)
                    showToastMessage(msg)
                }
            }
        } else if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {

            // Images
            val images = ImagePicker.getImages(data)
            // An item that decodes as a bitmap is treated as an image. It is redrawn with its EXIF
            // rotation, saved as a JPEG, and the saved copy is uploaded, or the original if saving
            // returned "". An item that does not decode is assumed to be a video.
            for (i in images.indices) {
                val stringURL = images[i].path
                val file = File(stringURL)
                val uuid: String = UUID.randomUUID().toString()

                // Rebuild Bitmap
                val original = BitmapFactory.decodeFile(images[i].path)
                if (original != null) {
                    val mutableBitmap = setupImage(original, file.absolutePath)
                    val saveImagePath = savePhoto(mutableBitmap)
                    uploadMedia(if (saveImagePath.isNotEmpty()) File(saveImagePath) else file, uuid, "Image")
                } else {
                    uploadMedia(file, uuid, "Video")
                }
            }
        }

        // super runs after handling, so the base class still sees every result.
        super.onActivityResult(requestCode, resultCode, data)
    }

    // This method is to edit images
    private fun setupImage(src: Bitmap, path: String): Bitmap {

        // Copies the source onto a new bitmap, then applies the EXIF rotation read from path.
        // ORIENTATION_ROTATE_90 gives 90, and createBitmap with that matrix returns a bitmap with
        // width and height swapped. Normal orientation maps to 0, an identity matrix. Any
        // exception leaves the unrotated copy.
        var bmOverlay = Bitmap.createBitmap(src.width, src.height, src.config)
        val canvas = Canvas(bmOverlay!!)
        canvas.drawBitmap(src, 0f, 0f, null)

        // Rotate Image
        try {

            val exif = ExifInterface(path)
            val orientation: Int = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val rotationAngle = exifToDegrees(orientation)
            val matrix = Matrix()
            if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
                matrix.preRotate(rotationAngle.toFloat())
            }
            bmOverlay = Bitmap.createBitmap(bmOverlay!!, 0, 0, bmOverlay.width, bmOverlay.height, matrix, true)

        } catch (ignored: Exception) {
        }

        return bmOverlay!!
    }

    // This method is to save the image
    private fun savePhoto(bmp: Bitmap): String {

        // Writes to <external storage>/<app_name>/Upload/<random UUID>.jpg at JPEG quality 100.
        // mkdir results are ignored, so existing folders are fine. It returns the path on success
        // and "" on any failure, which the caller treats as "use the original file".
        var stream: FileOutputStream? = null
        var filepath: File? = null
        try {

            val path = Environment.getExternalStorageDirectory().toString()
            val folder = File(path, resources.getString(R.string.app_name))
            folder.mkdir()
            val uploadfolder = File(folder, "Upload")
            uploadfolder.mkdir()
            val file = File(uploadfolder, UUID.randomUUID().toString() + ".jpg")

            filepath = file
            stream = FileOutputStream(file)

            val bos = ByteArrayOutputStream()
            // The image is compressed into memory first, then written to the file in one call.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            stream.write(bos.toByteArray())
            stream.close()

        } catch (e: Exception) {
            e.printStackTrace()
            // On failure, the stream is closed and "" is returned, since the file may be missing or
            // incomplete.
            return try {
                if (stream != null) {
                    stream.close()
                }
                ""
            } catch (e1: IOException) {
                e1.printStackTrace()
                ""
            }
        }

        return filepath.toString()
    }

    // This method is to convert from Exif to Degree
    private fun exifToDegrees(exifOrientation: Int): Int {
        // Only the three pure-rotation tags map to angles; normal, undefined and the flipped or
        // transposed orientations all give 0.
        return if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            90
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            180
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            270
        } else 0
    }

    /********** START OF VIDEO RECORD **********/

    private fun createImageVideo(): File {
        // Create a video file name
        val timeStamp: String = DateUtils.stringFromDate(Date(), "yyyyMMdd_HHmmss")
        // The name is "MP4_" plus a yyyyMMdd_HHmmss timestamp plus "_". createTempFile appends a
        // unique part and ".mp4" inside the app's external Pictures directory.
        val imageFileName = "MP4_" + timeStamp + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
            imageFileName,  /* prefix */
            ".mp4",  /* suffix */
            storageDir /* directory */
        )
        mCurrentVideoPath = image.absolutePath
        return image
    }

    /********** END OF VIDEO RECORD **********/

    /********** START OF SKELETON **********/

    private fun showSkeleton(status: Boolean) {
        // Does nothing until the first load has finished.
        if (!refreshScreen) return
        if (status) {
            // Inflates a fresh placeholder each time. Alpha is reset to 1 because the earlier fade
            // left it at 0.
            skeletonLayout.removeAllViews()

            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val switcherView = inflater.inflate(R.layout.v2_skeleton_createmessagediscussion, null) as ViewGroup
            skeletonLayout.addView(switcherView)

            shimmerSkeleton.visibility = View.VISIBLE
            shimmerSkeleton.startShimmerAnimation()
            skeletonLayout.visibility = View.VISIBLE
            skeletonLayout.alpha = 1f
            skeletonLayout.bringToFront()

        } else {
            shimmerSkeleton.stopShimmerAnimation()
            shimmerSkeleton.visibility = View.GONE
        }
    }

    /**
     * This runs its fade only once per activity instance. After refreshScreen is true, later calls
     * only hide the skeleton shimmer.
     */
    private fun animateReplaceSkeleton(resultView: View) {
        // Both fades use DashboardActivity.fadeTime. The skeleton's fade ends by stopping the
        // shimmer through showSkeleton(false).
        if (!refreshScreen) {
            refreshScreen = true
            resultView.visibility = View.VISIBLE

            resultView.alpha = 0f
            resultView.animate().alpha(1.0f).setDuration(DashboardActivity.fadeTime).start()
            skeletonLayout.animate().alpha(0.0f).setDuration(DashboardActivity.fadeTime).withEndAction { showSkeleton(false) }.start()
        } else {
            showSkeleton(false)
        }
    }

    /********** END OF SKELETON **********/

    // This method shows who resolved the message and when
    private fun resolvedAlready() {

        // Hides the resolve label and input bar and shows the banner. The resolver is named only
        // when it is the current user; otherwise "Admin" is shown.
        val profileUUID = DHomeAccountController.profile.uuid.toString()
        var resolveByName: String? = DHomeAccountController.profile.name
        messageResolved = true

        subtitleTextView2.visibility = View.GONE
        buttonLinearLayout.visibility = View.GONE
        resolvedTextView.visibility = View.VISIBLE

        resolveByName = if (profileUUID == messageResolvedUUID) {
            resolveByName!!
        } else {
            "Admin"
        }
        // Built as HTML with the name in bold; fromHtml collapses the doubled spaces into one when
        // rendering.
        var message = "<b>$resolveByName</b> "
        message = "$message" + " "
        message += getString(R.string.has_resolved_on)
        message = "$message" + " "

        // A null date becomes "", which fails to parse and is shown as "".
        val newTime = changeTime(messageResolvedDate ?: "", "dd MMM yyyy, hh:mm aa")
        val fulldatetime = message + newTime

        resolvedTextView.text = Html.fromHtml(fulldatetime)

    }

    // This method change timezone and date format
    private fun changeTime(oldDate: String, date: String?): String {
        // Parses "yyyy-MM-dd HH:mm:ss" as UTC. The output formatter has no time zone set, so it
        // formats in the device's default zone.
        val inputTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        inputTimeFormat.timeZone = TimeZone.getTimeZone("UTC")
        var newlyDate: Date?
        newlyDate = null
        try {
            newlyDate = inputTimeFormat.parse(oldDate)
        } catch (e: ParseException) {
            e.printStackTrace()
            // An unparsable input is shown as it is.
            return oldDate
        }
        val format = SimpleDateFormat(date, Locale.US)
        return format.format(newlyDate)
    }

    /********** START OF BROADCAST **********/
    private inner class UpdateReceiver : BroadcastReceiver() {
        /**
         * Reloads the thread only when the "status" extra equals "updateComment". A null intent or
         * any other error is swallowed.
         */
        override fun onReceive(context: Context, intent: Intent?) {
            try {
                when (intent!!.getStringExtra("status")) {
                    "updateComment" -> refreshComment()
                }
            } catch (ignored: Exception) {
            }
        }
    }

    private fun registerReceiver() {
        // Registered for the "update_comment_private" action on the first resume and kept until
        // onDestroy.
        if (updateReceiver == null) {
            updateReceiver = UpdateReceiver()
            val intentFilter = IntentFilter()
            intentFilter.addAction("update_comment_private")
            registerReceiver(updateReceiver, intentFilter)
        }
    }

    private fun unregisterReceiver() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the null check.
        if (updateReceiver != null) unregisterReceiver(updateReceiver)
    }
    /********** END OF BROADCAST **********/

}
