/*
 * Shows a live Camera2 preview on a TextureView and saves what that view shows as a JPEG in
 * external storage, with an optional centered watermark. onCreate checks permissions first. Then
 * either the surface listener or reopenCamera calls openCamera, which picks a camera and preview
 * size in setUpCameraOutputs, fits the view with configureTransform and opens the device. The
 * state callback then builds a single-surface session in startCamera, and getChangedPreview starts
 * the repeating request on a lazily started HandlerThread. Companion flags set before launch pick
 * the lens, overlay and watermark, and closeCamera in onPause and onBackPressed frees the device
 * so onResume and switchCamera can reopen it.
 */
package com.melvonix.dhome.v2.utils.camera

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Point
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import androidx.core.app.ActivityCompat
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.jaeger.library.StatusBarUtil
import github.nisrulz.screenshott.ScreenShott
import kotlinx.android.synthetic.main.activity_camera_texture.*
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays
import java.util.Collections
import java.util.UUID

class CameraTextureActivity : DHomeBaseActivity(), SensorEventListener {

    /**
     * Upper bounds for the preview size passed to chooseOptimalSize; the display size is clamped
     * to these values before the choice is made.
     */
    private val MAX_PREVIEW_WIDTH = 1080
    private val MAX_PREVIEW_HEIGHT = 1920

    /**
     * Chosen preview width and height, swapped when the display is at ROTATION_270; startCamera
     * uses them as the buffer size and configureTransform uses them as the preview rectangle.
     */
    private var gWindowWidth = 0
    private var gWindowHeight = 0
    private var mFlashSupported = false
    private var mCameraDevice: CameraDevice? = null
    private var mCameraId: String = "0"
    private var mPreviewSession: CameraCaptureSession? = null
    private var mPreviewBuilder: CaptureRequest.Builder? = null
    /**
     * Set by setUpCameraOutputs; while it is null, startCamera and configureTransform return
     * without doing anything.
     */
    private var wPreviewSize: Size? = null
    private var mCameraLensFacingDirection = CameraCharacteristics.LENS_FACING_FRONT //cameras with this lens facing are skipped when choosing one
    private var mSensorManager: SensorManager? = null
    private var mAccelerometer: Sensor? = null
    private var rotateValue = 0f
    /**
     * Created on first use by getChangedPreview and reused by later sessions, so every repeating
     * request runs on the same looper until onDestroy quits it.
     */
    private var mPreviewThread: HandlerThread? = null

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            // Fires once the view's surface exists, so the camera is never opened before there is
            // a surface to draw into.
            this@CameraTextureActivity.openCamera(width, height)
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
            this@CameraTextureActivity.configureTransform(width, height)
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = false

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

        }
    }

    private val mStateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            // The device is stored before startCamera runs because startCamera and
            // getChangedPreview both return early while mCameraDevice is null.
            this@CameraTextureActivity.mCameraDevice = camera
            this@CameraTextureActivity.startCamera()
        }

        override fun onDisconnected(camera: CameraDevice) {}
        override fun onError(camera: CameraDevice, error: Int) {}
    }

    companion object {
        var cameraFace = false //true (show face overlay) and false (hide face overlay)
        var cameraFront = false //true (Front) and false (Rear)
        var cameraWaterMark = false //true (enable) and false (disable)
        /**
         * These lists live in the companion, so they outlive this activity instance; savePhoto
         * only ever appends one path and its bitmap per successful save.
         */
        var cameraFileArray: MutableList<String> = ArrayList()
        var cameraBitmapArray: MutableList<Bitmap> = ArrayList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_texture)
        StatusBarUtil.setTransparent(this)

        // The activity needs all three permissions (camera plus both storage permissions); if any
        // one is missing, it hands off to the permission screen and finishes without building the
        // camera.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            this.createCamera()
        } else {
            val intent = Intent(this, CameraTexturePermissionActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            this.startActivity(intent)
            this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

            this.finish()
        }
    }

    private fun createCamera() {

        this.createTextureView()

        this.mSensorManager = this.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The accelerometer readings feed onSensorChanged, which keeps rotateValue updated.
        mAccelerometer = mSensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        //on click take picture listener
        snapButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val screenShott = ScreenShott.getInstance()
                // The saved image is copied from the TextureView's displayed content, not taken
                // through a capture request on the camera session.
                val takenImage = screenShott.takeScreenShotOfTextureView(mTextureView)
                if (cameraWaterMark == true) {
                    savePhoto(addWaterMark(takenImage))
                } else {
                    savePhoto(takenImage)
                }
            }
        })

        //on click switch camera
        switchButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                switchCamera()
            }
        })

        // onResume registers the listener again, and both onPause and onBackPressed unregister it.
        this.mSensorManager?.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL)

    }

    override fun onBackPressed() {
        this.closeCamera()
        this.mSensorManager?.unregisterListener(this)
        super.onBackPressed()
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Because onPause closes the camera and clears mCameraDevice, each resume reopens the camera,
     * or waits for the surface if it is not ready yet.
     */
    override fun onResume() {
        super.onResume()
        this.mSensorManager?.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL)
        if (this.mCameraDevice == null) {
            this.reopenCamera()
        }
    }

    override fun onPause() {
        super.onPause()
        mSensorManager?.unregisterListener(this)
        this.closeCamera()
    }

    override fun onDestroy() {
        // The thread is set to null after quitting, so a later getChangedPreview would start a new
        // thread instead of posting to a dead looper.
        this.mPreviewThread?.quit()
        this.mPreviewThread = null
        super.onDestroy()
    }

    private fun savePhoto(getBitmap: Bitmap): Bitmap {
        var pictureFile: File? = null
        var sdCard: String? = null
        var outputStream: FileOutputStream? = null
        var saved = false
        try {
            // The path is <external storage>/<app_name>/Upload/<random UUID>.jpg. mkdir creates
            // only one level at a time, which is why the app folder is created before Upload.
            sdCard = Environment.getExternalStorageDirectory().toString()
            val mkDir = java.io.File(sdCard, resources.getString(R.string.app_name))
            mkDir.mkdir()
            val directory = java.io.File(mkDir, "Upload")
            directory.mkdir()

            pictureFile = java.io.File(directory, UUID.randomUUID().toString() + ".jpg")
            outputStream = FileOutputStream(pictureFile)
            val bytes = ByteArrayOutputStream()
            // The bitmap is compressed at quality 100 into memory first, and the complete byte
            // array is then written to the file in a single call.
            getBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
            outputStream.write(bytes.toByteArray())
            outputStream.close()
            saved = true
        } catch (e: Exception) {
            e.printStackTrace()
            this.showToastMessage("Could not save photo")
        } finally {
            // This block runs after the write whether it threw or not. When the write succeeded,
            // it appends the path and bitmap to the companion lists, then onBackPressed closes the
            // camera and leaves the screen.
            try {
                outputStream?.close()
                if (saved) {
                    assert(pictureFile != null)
                    cameraFileArray.add(pictureFile!!.toString())
                    cameraBitmapArray.add(getBitmap)
                    this.onBackPressed()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // The method returns the same bitmap it was given, whether the save succeeded or failed.
        return getBitmap
    }

    private fun addWaterMark(src: Bitmap): Bitmap {
        val w = src.width
        val h = src.height

        // The output copies the source's size and config, and the source is drawn at the origin so
        // the watermark is layered on top of it.
        val resultBitmap = Bitmap.createBitmap(w, h, src.config)
        val canvas = Canvas(resultBitmap)
        canvas.drawBitmap(src, 0f, 0f, null)

        //adding watermark2, if exist, or watermark, if no exist
        try {
            val wm = BitmapFactory.decodeResource(resources, R.drawable.watermark2)
            // The watermark is scaled to three quarters of its size using integer halves. For a
            // 200-pixel width, wR = 100 + 50 = 150. It is then centered: with w = 1080, x = 540 -
            // 75 = 465.
            val wR = wm.width / 2 + wm.width / 4
            val hR = wm.height / 2 + wm.height / 4
            val wmDp = Bitmap.createScaledBitmap(wm, wR, hR, false)

            val paint = Paint()
            // An alpha of 100 out of 255 draws the watermark partly transparent over the photo.
            paint.alpha = 100
            canvas.drawBitmap(wmDp, (w / 2 - wR / 2).toFloat(), (h / 2 - hR / 2).toFloat(), paint)
        } catch (e: Exception) {
            // This fallback draws the other resource at its own size, also centered and at the
            // same alpha.
            val wm = BitmapFactory.decodeResource(resources, R.drawable.watermark)
            val wR = wm.width
            val hR = wm.height
            val wmDp = Bitmap.createScaledBitmap(wm, wR, hR, false)

            val paint = Paint()
            paint.alpha = 100
            canvas.drawBitmap(wmDp, (w / 2 - wR / 2).toFloat(), (h / 2 - hR / 2).toFloat(), paint)
        }

        return resultBitmap
    }

    private fun createTextureView() {
        //the lens facing stored here is skipped, so starting with the front camera skips the back lens and vice versa
        if (cameraFront) {
            mCameraLensFacingDirection = CameraCharacteristics.LENS_FACING_BACK
        } else {
            mCameraLensFacingDirection = CameraCharacteristics.LENS_FACING_FRONT
        }

        //show or hide the face overlay
        if (cameraFace) {
            faceOverlay.visibility = View.VISIBLE
        } else {
            faceOverlay.visibility = View.GONE
        }

        // Attaching the listener here is what triggers openCamera once the surface becomes
        // available.
        mTextureView.surfaceTextureListener = this.surfaceTextureListener
    }

    private fun openCamera(width: Int, height: Int) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            this.onBackPressed()
            this.showToastMessage("Permission denied")
            return
        }
        // This order matters: setUpCameraOutputs sets mCameraId, wPreviewSize and the g sizes,
        // which configureTransform and the open call depend on.
        this.setUpCameraOutputs(width, height)
        this.configureTransform(width, height)
        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Passing a null handler delivers mStateCallback on the calling thread's looper.
        manager.openCamera(this.mCameraId, this.mStateCallback, null)
    }

    private fun closeCamera() {
        if (this.mCameraDevice != null) {
            this.mCameraDevice?.close()
            this.mCameraDevice = null
        }
    }

    private fun startCamera() {
        // Starting the preview requires an open device, an available surface and a chosen size; if
        // any one is missing, the method returns and nothing starts.
        if (this.mCameraDevice == null || !mTextureView.isAvailable || wPreviewSize == null) {
            return
        }

        val texture = mTextureView.surfaceTexture
        if (texture != null) {
            texture.setDefaultBufferSize(this.gWindowWidth, this.gWindowHeight)
            val surface = Surface(texture)
            this.mPreviewBuilder = this.mCameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            mPreviewBuilder!!.addTarget(surface)

            // The session has a single output, the preview surface, so no other capture target
            // exists.
            this.mCameraDevice!!.createCaptureSession(Arrays.asList(surface), object : CameraCaptureSession.StateCallback() {

                override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                    // The session has to be stored before getChangedPreview runs, because that
                    // method dereferences mPreviewSession with !!.
                    this@CameraTextureActivity.mPreviewSession = cameraCaptureSession
                    this@CameraTextureActivity.getChangedPreview()
                }

                override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {}
            }, null)

        }
    }

    private fun setUpCameraOutputs(width: Int, height: Int) {
        val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // Cameras are checked in the order of cameraIdList, and the first one that is not
            // skipped and has a stream map is used. If none matches, mCameraId and wPreviewSize
            // keep their previous values.
            for (cameraId in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(cameraId)
                val cameraLensFacingDirection = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (cameraLensFacingDirection != null && cameraLensFacingDirection == this.mCameraLensFacingDirection) {
                    continue
                }

                val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        ?: continue

                // The largest JPEG output size sets the aspect ratio that each preview size must
                // match.
                val largest = Collections.max(Arrays.asList(*map.getOutputSizes(ImageFormat.JPEG)), CompareSizesByArea())
                val displaySize = Point()
                this.windowManager.defaultDisplay.getSize(displaySize)
                var maxPreviewWidth = displaySize.x
                var maxPreviewHeight = displaySize.y
                if (maxPreviewWidth > MAX_PREVIEW_WIDTH) maxPreviewWidth = MAX_PREVIEW_WIDTH
                if (maxPreviewHeight > MAX_PREVIEW_HEIGHT) maxPreviewHeight = MAX_PREVIEW_HEIGHT

                this.wPreviewSize = chooseOptimalSize(
                        map.getOutputSizes(SurfaceTexture::class.java),
                        width, height, maxPreviewWidth, maxPreviewHeight, largest)
                this.gWindowHeight = wPreviewSize!!.height
                this.gWindowWidth = wPreviewSize!!.width

                val display = windowManager.defaultDisplay
                val displayRotation = display.rotation

                // At ROTATION_270 the stored width and height are swapped, which also changes the
                // buffer size startCamera sets.
                if (displayRotation == Surface.ROTATION_270) {
                    this.gWindowHeight = wPreviewSize!!.width
                    this.gWindowWidth = wPreviewSize!!.height
                }

                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mTextureView.setAspectRatio(this.gWindowWidth, this.gWindowHeight)
                } else {
                    mTextureView.setAspectRatio(this.gWindowHeight, this.gWindowWidth)
                }

                val available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
                this.mFlashSupported = available ?: false
                this.mCameraId = cameraId
                return
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            // If the camera data is missing, the resulting exception message is shown to the user
            // instead of crashing.
            this.showToastMessage(e.message ?: e.toString())
        }
    }

    /**
     * A size qualifies only if it fits within maxWidth by maxHeight and has exactly the aspect
     * ratio of aspectRatio, compared with integer math. The smallest qualifying size that covers
     * the view is preferred; otherwise the largest qualifying size is used; if nothing qualifies,
     * the first choice is used.
     */
    private fun chooseOptimalSize(choices: Array<Size>, textureViewWidth: Int, textureViewHeight: Int, maxWidth: Int, maxHeight: Int, aspectRatio: Size): Size {

        val bigEnough = ArrayList<Size>()
        val notBigEnough = ArrayList<Size>()
        val w = aspectRatio.width
        val h = aspectRatio.height
        for (option in choices) {
            // For example, with a 4000x3000 ratio and caps of 1080x1920, 960x720 passes because
            // 960*3000/4000 = 720, but 1440x1080 fails because it is wider than 1080.
            if (option.width <= maxWidth && option.height <= maxHeight && option.height == option.width * h / w) {
                if (option.width >= textureViewWidth && option.height >= textureViewHeight) {
                    bigEnough.add(option)
                } else {
                    notBigEnough.add(option)
                }
            }
        }

        return if (bigEnough.size > 0) {
            Collections.min(bigEnough, CompareSizesByArea())
        } else if (notBigEnough.size > 0) {
            Collections.max(notBigEnough, CompareSizesByArea())
        } else {
            choices[0]
        }
    }

    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        if (mTextureView == null || wPreviewSize == null) {
            return
        }

        val display = windowManager.defaultDisplay
        var rotation = display.rotation
        // ROTATION_270 is remapped here, so it gets the 180-degree branch below rather than the
        // quarter-turn branch.
        if (rotation == Surface.ROTATION_270) {
            rotation = Surface.ROTATION_180
        }

        val matrix = Matrix()
        val textureRectF = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val previewRectF = RectF(0f, 0f, gWindowHeight.toFloat(), gWindowWidth.toFloat())
        val textureCenterX = textureRectF.centerX()
        val textureCenterY = textureRectF.centerY()

        // For ROTATION_90, the swapped preview rectangle is centered on the view and the view is
        // mapped onto it. The result is scaled by the larger ratio so the view is filled, then
        // rotated by 90*(1-2) = -90 degrees. For example, a 1920x1080 view with a 1440x1080
        // preview gives a scale of max(1.0, 1.333) = 1.333.
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            previewRectF.offset(textureCenterX - previewRectF.centerX(), textureCenterY - previewRectF.centerY())
            matrix.setRectToRect(textureRectF, previewRectF, Matrix.ScaleToFit.FILL)
            val verticalScale = viewHeight.toFloat() / gWindowHeight
            val horizontalScale = viewWidth.toFloat() / gWindowWidth
            val scale = Math.max(verticalScale, horizontalScale)
            matrix.postScale(scale, scale, textureCenterX, textureCenterY)
            matrix.postRotate((90 * (rotation - 2)).toFloat(), textureCenterX, textureCenterY)
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180f, textureCenterX, textureCenterY)
        }


        // At ROTATION_0 the matrix stays identity, so the preview is shown unchanged.
        mTextureView.setTransform(matrix)
    }

    class CompareSizesByArea : Comparator<Size> {

        override fun compare(lhs: Size, rhs: Size): Int {
            // The areas are multiplied as Long so large sizes cannot overflow Int, and signum
            // reduces the difference to -1, 0 or 1. For example, 1920x1080 compared with 1280x720
            // gives 2073600 - 921600, so the result is 1.
            return java.lang.Long.signum(lhs.width.toLong() * lhs.height - rhs.width.toLong() * rhs.height)
        }
    }

    private fun getChangedPreview() {
        if (this.mCameraDevice == null) {
            return
        }
        // CONTROL_MODE_AUTO leaves exposure, focus and white balance to the device's automatic
        // routines.
        this.mPreviewBuilder!!.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
        if (this.mPreviewThread == null) {
            this.mPreviewThread = HandlerThread("Changed Preview").apply { start() }
        }
        val thread = this.mPreviewThread!!
        val handler = Handler(thread.looper)
        // This must be called only after onConfigured has stored the session. The repeating
        // request has no capture callback, and its work runs on the preview thread's looper.
        this.mPreviewSession!!.setRepeatingRequest(this.mPreviewBuilder!!.build(), null, handler)
    }

    /**
     * Flipping the skipped lens facing before reopening makes setUpCameraOutputs pick the other
     * lens. For example, if the stored value is FRONT, it becomes BACK, so back cameras are
     * skipped and a front camera opens. Any other stored value leaves the camera as it is.
     */
    private fun switchCamera() {
        if (this.mCameraLensFacingDirection == CameraCharacteristics.LENS_FACING_FRONT) {
            this.mCameraLensFacingDirection = CameraCharacteristics.LENS_FACING_BACK
            this.closeCamera()
            this.reopenCamera()
        } else if (this.mCameraLensFacingDirection == CameraCharacteristics.LENS_FACING_BACK) {
            this.mCameraLensFacingDirection = CameraCharacteristics.LENS_FACING_FRONT
            this.closeCamera()
            this.reopenCamera()
        }
    }

    private fun reopenCamera() {
        // If the surface already exists, the camera opens straight away at the view's current
        // size; otherwise the listener opens it once the surface appears.
        if (mTextureView.isAvailable) {
            this.openCamera(mTextureView.width, mTextureView.height)
        } else {
            mTextureView.surfaceTextureListener = this.surfaceTextureListener
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor == mAccelerometer) {
            // The dominant axis of values[0] or values[1] picks the angle, and readings within ±1
            // on that axis leave rotateValue unchanged. For example, (0.5, 9.8) sets 0 and (-9.8,
            // 0.3) sets 270.
            if (Math.abs(event.values[1]) > Math.abs(event.values[0])) {
                if (event.values[1] > 1) {
                    rotateValue = 0f
                } else if (event.values[1] < -1) {
                    rotateValue = 180f
                }

            } else {
                if (event.values[0] > 1) {
                    rotateValue = 90f
                } else if (event.values[0] < -1) {
                    rotateValue = 270f
                }

            }

        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }
}
