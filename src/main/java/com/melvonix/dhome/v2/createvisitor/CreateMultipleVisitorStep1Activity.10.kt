package com.melvonix.dhome.v2.createvisitor

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.calendar.CalendarDialog
import com.melvonix.dhome.v2.utils.camera.CameraTextureActivity
import com.bumptech.glide.Glide
import com.esafirm.imagepicker.features.ImagePicker
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Receives picks from CalendarDialog. In repeat mode only calStart is used, as the end-of-repeat
 * date. Otherwise calStart is the visit start, or the new end when only the end time is edited.
 */
class CreateMultipleVisitorStep1Activity : DHomeBaseActivity(), View.OnClickListener, RetrofitCallAPI.CallBack, CalendarDialog.ResultInterface {

    lateinit var attachmentUUID: ArrayList<String>
    lateinit var attachmentURL: ArrayList<String>

    private var startVisitDate : String? = null
    private var endVisitDate : String? = null

    private var canChange : Boolean = false
    private var repeatCalendar : Boolean = false

    private var selectedStartTime  : String? = null
    private var selectedEndTime  : String? = null
    private var selectedRepeatDate  : String? = null
    private var selectedTime : Long? = null

    private var leaveIn : Int? = null
    private var must_leave_in_min : Int? = null
    private var leaveBefore : String? = null
    private var must_leave_before_day : Int? = null

    override fun onResult(calStart: Calendar?, calEnd: Calendar?) {
        if (repeatCalendar) {
            val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
            val tvEndDate = findViewById<View>(R.id.endrepeatValue) as TextView
            // The label uses the device time zone, while the value sent is formatted in UTC, so
            // the two strings can show different days.
            tvEndDate.text = dateFormat.format(calStart!!.time)
            val dateSend = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            dateSend.timeZone = TimeZone.getTimeZone("UTC")
            selectedRepeatDate = dateSend.format(calStart.time)
            CreateVisitorDetailsActivity.setRepeatDate(selectedRepeatDate!!)
            val tvRepeatDate = findViewById<View>(R.id.endrepeatLabel) as TextView
            tvRepeatDate.setTextColor(resources.getColor(R.color.blackColor))
        } else {
            val dateFormat = SimpleDateFormat("dd MMM yyyy, hh:mm aa", Locale.US)
            val dateSend = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            dateSend.timeZone = TimeZone.getTimeZone("UTC")
            // End values change only when canChange is set and a date came back. Otherwise the
            // earlier end time is kept unchanged.
            if (editEndTimeOnly) {
                if (canChange && calStart != null) {
                    endVisitDate = dateFormat.format(calStart.time)
                }
                if (canChange && calStart != null) {
                    selectedEndTime = dateSend.format(calStart.time)
                }
                if (canChange && calStart != null) {
                    CreateVisitorDetailsActivity.setEndTime(selectedEndTime!!)
                }
            } else {
                startVisitDate = dateFormat.format(calStart!!.time)
                if (canChange && calEnd != null) {
                    endVisitDate = dateFormat.format(calEnd.time)
                }
                selectedStartTime = dateSend.format(calStart.time)
                CreateVisitorDetailsActivity.setStartTime(selectedStartTime!!)
                if (canChange && calEnd != null) {
                    selectedEndTime = dateSend.format(calEnd.time)
                }
                if (canChange && calEnd != null) {
                    CreateVisitorDetailsActivity.setEndTime(selectedEndTime!!)
                }
                // Set only when a start is picked. The end-only path reuses the value from an
                // earlier start pick, so the call below needs a start to have been chosen first.
                selectedTime = calStart.timeInMillis
            }
            typeSelected(leaveBefore,must_leave_before_day,leaveIn,must_leave_in_min,selectedTime!!)
        }
    }

    /**
     * Rebuilds the whole attachment row from scratch. attachmentUUID and attachmentURL are
     * parallel lists and must stay the same length, index for index.
     */
    internal fun refreshAttachment() {

        findViewById<LinearLayout>(R.id.addPhotoLinearLayout).removeAllViews()

        var show = false

        for (k in 0 until attachmentUUID.size) {
            show = true
            val tempUUID = attachmentUUID[k]
            val tempURL = attachmentURL[k]

            val addIntent = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.v2_add_attachment, findViewById(R.id.addPhotoLinearLayout), false)
            val uploadImageView = addIntent.findViewById<ImageView>(R.id.uploadImageView)
            val uploadDelete = addIntent.findViewById<ImageView>(R.id.uploadDelete)
            val playImageView = addIntent.findViewById<ImageView>(io.dhome.android.R.id.playImageView)

            Glide.with(this).load(tempURL).into(uploadImageView)
            playImageView.visibility = View.GONE

            findViewById<LinearLayout>(R.id.addPhotoLinearLayout).addView(addIntent)
            Calligrapher(this).setViewFont(addIntent)

            // Removes this attachment from the lists and rebuilds the row
            uploadDelete.setOnClickListener {
                // Looks the entry up by UUID rather than reusing k, because earlier deletes shift
                // the indices before this click runs.
                val index = attachmentUUID.indexOf(tempUUID)
                if (index >= 0) {
                    attachmentUUID.removeAt(index)
                    attachmentURL.removeAt(index)
                }
                refreshAttachment()
            }

            // Shows the attachment image in a dialog
            uploadImageView.setOnClickListener {
                val previewDialog = Dialog(this, R.style.DialogTheme2)
                val previewImageView = ImageView(this)
                Glide.with(this).load(tempURL).into(previewImageView)
                previewDialog.setContentView(previewImageView)
                previewDialog.show()
            }
        }

        // The upload tile shows only while there are at most 4 attachments, which caps the total
        // at 5. This matches the gallery limit below.
        if (attachmentUUID.size <= 4) {
            addUploadButton()
        }
    }

    private fun addUploadButton() {
        val addIntent = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.v2_add_upload, findViewById(R.id.addPhotoLinearLayout), false)
        val uploadButtonFrameLayout = addIntent.findViewById<FrameLayout>(R.id.uploadButtonFrameLayout)

        findViewById<LinearLayout>(R.id.addPhotoLinearLayout).addView(addIntent)

        Calligrapher(this).setViewFont(addIntent)
        uploadButtonFrameLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                optionList(this@CreateMultipleVisitorStep1Activity, this@CreateMultipleVisitorStep1Activity)
            }
        })
    }


    private fun optionList(ctx : Context, mActivity : Activity) {

        val inflater = LayoutInflater.from(ctx)
        val addIntent = inflater.inflate(R.layout.v2_dialog_upload_photo, null)
        val dialog = Dialog(ctx, R.style.DialogTheme2)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(addIntent)
        dialog.window!!.setGravity(Gravity.BOTTOM)
        dialog.window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.show()

        Calligrapher(ctx).setViewFont(addIntent)

        val cameraTextView = dialog.findViewById<View>(R.id.cameraTextView) as TextView
        val galleryTextView = dialog.findViewById<View>(R.id.galleryTextView) as TextView

        val cancelTextView = dialog.findViewById<View>(io.dhome.android.R.id.cancelTextView) as TextView

        cancelTextView.setOnClickListener { dialog.cancel() }

        cameraTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dialog.cancel()

                // Camera results come back through these static lists. They are emptied before
                // launch so older captures are not uploaded again.
                CameraTextureActivity.cameraFileArray.clear()
                CameraTextureActivity.cameraBitmapArray.clear()

                CameraTextureActivity.cameraFace = false
                CameraTextureActivity.cameraFront = false
                // Camera captures are watermarked in CameraTextureActivity. Gallery picks get
                // their watermark in onActivityResult.
                CameraTextureActivity.cameraWaterMark = true

                val intent = Intent(this@CreateMultipleVisitorStep1Activity, CameraTextureActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })

        galleryTextView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                dialog.cancel()

                // The remaining slots up to 5. With 3 attached, the picker allows 2 more.
                val selectedSize = 5 - attachmentUUID.size

                ImagePicker.create(this@CreateMultipleVisitorStep1Activity)
                        .folderMode(true)
                        .toolbarFolderTitle("Folder") // folder selection title
                        .toolbarImageTitle("Tap to select") // image selection title
                        .toolbarArrowColor(resources.getColor(R.color.whiteColor)) // Toolbar 'up' arrow color
                        .multi() // multi mode
                        .limit(selectedSize) // max images can be selected
                        .showCamera(false) // show camera or not
                        .imageDirectory("Camera") // captured image directory name
                        .theme(R.style.ImagePickerTheme)
                        .enableLog(false) // disabling log
                        .includeVideo(false)
                        .start() // start image picker activity
            }
        })
    }

    /**
     * Uploads every file left by the camera screen, each under a fresh random UUID. The lists are
     * then cleared so a later call does not send them twice.
     */
    private fun cameraResult() {
        if (CameraTextureActivity.cameraFileArray != null && CameraTextureActivity.cameraFileArray.size > 0) {
            val imageCount = CameraTextureActivity.cameraFileArray.size
            for (a in 0 until imageCount) {
                val imgFile = File(CameraTextureActivity.cameraFileArray[a])
                val attachmentUUID = UUID.randomUUID().toString()
                val myBitmap = CameraTextureActivity.cameraBitmapArray[a]
                uploadMedia(imgFile, attachmentUUID, "Image")
            }
            CameraTextureActivity.cameraFileArray.clear()
            CameraTextureActivity.cameraBitmapArray.clear()
        }
    }

    private fun uploadMedia(imgFile: File, imgUUID : String?, uploadType: String) {
        // Sent as a multipart part named "file" under the original file name. imgUUID must not be
        // null.
        val requestFile: RequestBody = RequestBody.create(MediaType.parse("image/*"), imgFile)
        val fileBody: MultipartBody.Part = MultipartBody.Part.createFormData("file", imgFile.name, requestFile)

        RetrofitListAPI.visitoruploadFileAPI(this, this, imgUUID!!, fileBody,  true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {

            val imageList = ImagePicker.getImages(data)

            for (i in imageList.indices) {
                val tempPath = imageList[i].path
                val imgFile = File(tempPath)
                val attachmentUUID = UUID.randomUUID().toString()
                val myBitmap = BitmapFactory.decodeFile(imageList!![i].path)

                // Images that fail to decode are skipped silently, so fewer uploads than picks can
                // occur.
                if (myBitmap != null) {
                    val photoPath = imgFile.absolutePath
                    // Gallery images are rotated and watermarked, then saved. The upload uses the
                    // saved file's path, not the original file.
                    val selectedBitmap = savePhoto(setupImage(myBitmap, photoPath))
                    uploadMedia(File(selectedBitmap), attachmentUUID, "Image")
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Draws src onto a fresh bitmap of the same size and config. It then rotates it by the photo's
     * EXIF orientation (default 1 when the tag is absent).
     */
    private fun setupImage(src : Bitmap, photoPath : String) : Bitmap {

        // Create another bitmap that will hold the results of the filter.
        var diskBitmap:Bitmap = Bitmap.createBitmap(src.width, src.height, src.config)

        // Add Canvas to put original image file
        val filterCanvas = Canvas(diskBitmap)
        filterCanvas.drawBitmap(src, 0f, 0f, null)

        // If reading EXIF or rotating fails, the unrotated copy is still watermarked and returned.
        try {
            val exif = ExifInterface(photoPath)
            val orientation = exif.getAttributeInt("Orientation", 1)
            val rotation = exifToDegrees(orientation)

            val matrix = Matrix()
            if (orientation != 0) {
                matrix.preRotate(rotation.toFloat())
            }

            diskBitmap = Bitmap.createBitmap(diskBitmap, 0, 0, diskBitmap.width, diskBitmap.height, matrix, true)

        } catch (ex: Exception) {
            // Nothing to do
        }

        return addWaterMark(diskBitmap)
    }

    /**
     * Returns a new bitmap the size of src, with a translucent logo centred on it.
     */
    private fun addWaterMark(src : Bitmap):Bitmap{

        val w = src.width
        val h = src.height

        val result = Bitmap.createBitmap(w, h, src.config)

        val canvas = Canvas(result)
        canvas.drawBitmap(src, 0f, 0f, null)

        try {
            val wmc2:Bitmap= BitmapFactory.decodeResource(resources,R.drawable.watermark2)
            // Scales the logo to three quarters with integer division. A 200-pixel width gives 100
            // + 50 = 150.
            val newWidth2 = wmc2.width/2+wmc2.width/4
            val newHeight2 = wmc2.height/2+wmc2.height/4
            val resizedLogo2 = Bitmap.createScaledBitmap(wmc2, newWidth2, newHeight2, false)
            val paint1 = Paint()
            // 100 of 255 is about 39% opacity.
            paint1.alpha = 100//0-255
            // Centres the logo. On a 1000-pixel-wide image with a 150-pixel logo, x = 500 - 75 =
            // 425.
            canvas.drawBitmap(resizedLogo2, (w/2 - newWidth2/2).toFloat(), (h/2 - newHeight2/2).toFloat(), paint1)

        } catch (ex: Exception) {
            // If the first logo fails, this one is drawn at its full size with the same centring
            // and opacity.
            val wmc2:Bitmap= BitmapFactory.decodeResource(resources,R.drawable.watermark)
            val newWidth2 = wmc2.width
            val newHeight2 = wmc2.height
            val resizedLogo2 = Bitmap.createScaledBitmap(wmc2, newWidth2, newHeight2, false)
            val paint1 = Paint()
            paint1.alpha = 100//0-255
            canvas.drawBitmap(resizedLogo2, (w/2 - newWidth2/2).toFloat(), (h/2 - newHeight2/2).toFloat(), paint1)

        }
        return result

    }
}
