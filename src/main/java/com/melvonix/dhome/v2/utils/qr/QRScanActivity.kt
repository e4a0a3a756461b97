/*
 * Scans QR codes with the back camera and checks the decoded text against the building list in the
 * companion's getBuildingArray. When a uuid matches, it selects that building in
 * ListBuildingActivity's static fields. onCreate sizes the scan frame, starts the scan-line
 * animation, builds the QR-only detector and the CameraSource around it, then attaches the
 * processor; onResume starts the preview and onPause stops it. The callBuildingAPI flag lets one
 * detection be checked at a time, and count closes the screen with invalidQR set after four codes
 * fail to match. onResponseAPI handles a "BuildingList" response by selecting buildings from its
 * array.
 */
package com.melvonix.dhome.v2.utils.qr

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.Camera
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.listbuilding.ListBuildingActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import java.io.IOException

import okhttp3.ResponseBody

import org.json.JSONArray

import retrofit2.Response

/**
 * Implements RetrofitCallAPI.CallBack, so API responses arrive in onResponseAPI.
 */
class QRScanActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Built in onCreate before buildCamera, which hands it to the CameraSource, so it must exist
     * first.
     */
    private var barcodeDetector: BarcodeDetector? = null

    /**
     * Counts the decoded codes that were checked against the building list; once it exceeds 3, the
     * next detection callback ends the activity as invalid.
     */
    private var count: Int = 0

    /**
     * True while a detection may be checked. It is cleared during a check so that frames arriving
     * meanwhile are skipped, and set back when no uuid matched.
     */
    private var callBuildingAPI: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrscan)

        StatusBarUtil.setTransparent(this)

        callBuildingAPI = true

        // back button start
        changeIconColor(this, findViewById<ImageView>(R.id.leftIcon), R.color.whiteColor)
        findViewById<ImageView>(R.id.leftIcon).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }
        // back button end

        // change circle size start
        try {
            // Makes centerScan a square whose side is the screen width in pixels minus 150, so a
            // 1080 px wide screen gives 930×930. Any failure, such as the parent not being a
            // RelativeLayout, leaves the layout size unchanged.
            val display = (this.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            val outMetrics = DisplayMetrics ()
            display.getMetrics(outMetrics)
            val dpHeight = outMetrics.heightPixels
            val dpWidth = outMetrics.widthPixels
            val params = findViewById<FrameLayout>(R.id.centerScan).layoutParams as RelativeLayout.LayoutParams
            val paramSize = dpWidth - 150
            params.height = paramSize
            params.width = paramSize
            findViewById<FrameLayout>(R.id.centerScan).layoutParams = params

        } catch (e: Exception) { }
        // change circle size end

        // animation setting start
        val animMoveDown = AnimationUtils.loadAnimation(this, R.anim.move_down)
        // Fades the scan line from opaque to transparent and back every 400 ms without end,
        // combined in the set with the move_down animation.
        val mAnimation = AlphaAnimation(1F, 0F)
        mAnimation.duration = 400
        mAnimation.interpolator = LinearInterpolator()
        mAnimation.repeatCount = Animation.INFINITE
        mAnimation.repeatMode = Animation.REVERSE

        val animationSet = AnimationSet(true)
        animationSet.addAnimation(mAnimation)
        animationSet.addAnimation(animMoveDown)

        findViewById<View>(R.id.scanLine).startAnimation(animationSet)
        // animation setting end

        barcodeDetector = BarcodeDetector.Builder(this)
            .setBarcodeFormats(Barcode.QR_CODE)
            .build()

        // code to create camera
        buildCamera()

        // Called by the detector for each processed frame, including frames with no codes.
        barcodeDetector!!.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() { }

            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcodes: SparseArray<Barcode> = detections.detectedItems

                // This runs before the empty-frame check, so once the fourth code has failed to
                // match, the very next frame closes the screen with invalidQR set.
                if (count > 3) {
                    invalidQR = true
                    finish()
                    return
                }

                if (barcodes.size() != 0) {
                    if (callBuildingAPI) {
                        ePassQR = false
                        // Only the first detected code is used when several are in view.
                        val buildingQRCode: String = barcodes.valueAt(0).displayValue
                        count ++
                        callBuildingAPI = false

                        // With no building array loaded, any scanned code is treated as invalid.
                        if (getBuildingArray != null && getBuildingArray!!.length() > 0) {
                            val gson = GsonBuilder().create ()
                            val buildingListAPISize: Int? = getBuildingArray!!.length()

                            for (i in 0 until buildingListAPISize!!) {
                                // Each array element is a JSON string parsed into RetrofitPOJO,
                                // and the QR text must equal its uuid exactly.
                                val pojoListBuilding: RetrofitPOJO = gson.fromJson(getBuildingArray!!.getString(i), RetrofitPOJO::class.java) // using gson library to convert json to Class easily
                                val getUUID: String? = pojoListBuilding.uuid
                                val getBuildingName: String? = pojoListBuilding.name
                                val getBuildingType: String? = pojoListBuilding.type

                                if (getUUID != null) {
                                    if (getUUID == buildingQRCode) {
                                        // Matched UUID
                                        ListBuildingActivity.selectedBuildingUUID = getUUID
                                        ListBuildingActivity.selectedBuildingName = getBuildingName
                                        ListBuildingActivity.selectedBuildingType = getBuildingType
                                        finish()
                                        return
                                    }
                                }
                            }
                        } else {
                            invalidQR = true
                            finish()
                        }

                        // Reached only when no uuid matched, so the next detection is checked
                        // again.
                        callBuildingAPI = true
                    }
                }
            }
        })

        // Leaves the scanner for the manual building list; CLEAR_TOP closes any activities above
        // an existing ListBuildingActivity in the task.
        findViewById<TextView>(R.id.listButton).setOnClickListener {
            val listActivity = Intent(this, ListBuildingActivity::class.java)
            listActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(listActivity)
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onResume() {
        super.onResume()
        // The preview starts on every resume and stops in onPause, so the camera is held only
        // while the activity is in the foreground.
        startCameraSource()
    }

    override fun onPause() {
        super.onPause()
        findViewById<CameraSourcePreview>(R.id.mPreview).stop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // the camera source is cleared when starting it failed
        mCameraSource?.release()
    }

    companion object {
        /**
         * These are static, so their values outlive this activity. invalidQR is set when scanning
         * ends without a match, and ePassQR is cleared on each checked detection. getBuildingArray
         * must be filled before scanning, because detections are matched only against it.
         */
        var invalidQR: Boolean = false
        var ePassQR: Boolean = false

        var getBuildingArray: JSONArray? = null
    }

    // **********************************************************************************************
    private var mCameraSource: CameraSource? = null

    // variable switch flash
    private var useFlash: Boolean = false

    // variable switch code
    private var autoFocus: Boolean = true

    /**
     * Needs barcodeDetector to be built already. With useFlash false and autoFocus true, it
     * requests continuous-video focus and no flash mode, along with a 1280x1024 preview at 60 fps
     * from the back camera.
     */
    private fun buildCamera() {
        // builder of camera
        mCameraSource = CameraSource.Builder(applicationContext, barcodeDetector)
            .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
            .setRequestedPreviewSize(1280, 1024)
            .setRequestedFps(60.0f)
            .setFlashMode(if (useFlash) Camera.Parameters.FLASH_MODE_TORCH else null)
            .setFocusMode( if (autoFocus) Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO else null)
            .build()
    }

    private  fun startCameraSource() {
        try {
            // Without camera permission the preview is not started, and nothing here asks for the
            // permission.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) !=  PackageManager.PERMISSION_GRANTED) { return }
            findViewById<CameraSourcePreview>(R.id.mPreview).start(mCameraSource)
            try {
                initCameraFocusListener()
            } catch (e: Exception) { }
        } catch (e: IOException) {
            // A failed start releases the source and nulls it.
            mCameraSource!!.release()
            mCameraSource = null
        }
    }

    private fun initCameraFocusListener() {
    }

    /**
     * Focuses the camera on a touched area. It builds a rectangle the size of the touch contact,
     * centred on the first pointer, and converts it to camera area coordinates. It then applies
     * the area through the Camera held inside the CameraSource. Returns true once focus is
     * requested, or false if no Camera field is found or it cannot be read.
     */
    private fun cameraFocus(pEvent: MotionEvent, cameraSource: CameraSource,
                            focusMode: String
    ): Boolean {
        val declaredFields = CameraSource::class.java.declaredFields
        val pointerId = pEvent.findPointerIndex(pEvent.getPointerId(0))
        val x: Float = pEvent.getX(pointerId)
        val y: Float = pEvent.getY(pointerId)

        val touchMajor: Float = pEvent.touchMajor
        val touchMinor: Float = pEvent.touchMinor
        val focusRect = Rect(
            (x - touchMajor / 2).toInt(),
            (y - touchMinor / 2).toInt(), (x + touchMajor / 2).toInt(), (y + touchMinor / 2)
                .toInt()
        )

        val focusAreaMaxWidth = 1000

        // Kotlin's index assignment below calls Rect.set(left, top, right, bottom). For example,
        // with a 1000 px wide preview, a left edge at 250 px maps to 250*2000/1000 - 1000 = -500.
        val focusArea = Rect()
        // map the touch area to the camera's -1000..1000 coordinate space
        focusArea[focusRect.left * 2000 / findViewById<CameraSourcePreview>(R.id.mPreview).width - 1000,
                focusRect.top * 2000 / findViewById<CameraSourcePreview>(R.id.mPreview).height - 1000, focusRect.right * 2000 / findViewById<CameraSourcePreview>(
            R.id.mPreview
        ).width - 1000]=
                focusRect.bottom * 2000 / findViewById<CameraSourcePreview>(R.id.mPreview).height - 1000
        // A single area with weight 1000, the largest weight Camera.Area accepts.
        val focusAreas: MutableList<Camera.Area> = java.util.ArrayList<Camera.Area>()
        focusAreas.add(Camera.Area(focusArea, focusAreaMaxWidth))
        // find the camera held by the CameraSource through reflection
        for (field in declaredFields) {
            if (field.type != Camera::class.java) {
                continue
            }
            // Only the first Camera-typed field is used; the loop breaks after it whether or not
            // focusing succeeded.
            field.isAccessible = true
            try {
                val camera = field[cameraSource] as Camera
                val parameters = camera.parameters
                parameters.focusMode = focusMode
                parameters.focusAreas = focusAreas
                camera.parameters = parameters
                // autoFocus starts a focus pass over the new areas, and the callback ignores its
                // result.
                camera.autoFocus(object : Camera.AutoFocusCallback {
                    override fun onAutoFocus(b: Boolean, camera: Camera) {}
                } )
                return true
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }
            break
        }
        return false
    }
    // *********************************************************************************************

    override fun onResponseAPI(response: Response<okhttp3.ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            // The body is read once into a string, as an OkHttp ResponseBody can be consumed only
            // once.
            val getJSONData = response!!.body()!!.string()
            if (api == "BuildingList") {
                try {
                    val jsonBuildingListArr = JSONArray(getJSONData)
                    val jsonBuildingListArrSize = jsonBuildingListArr.length()


                    for (index in 0 until jsonBuildingListArrSize) {
                        val pojoListBuilding: RetrofitPOJO = gson.fromJson(jsonBuildingListArr.getString(index), RetrofitPOJO::class.java)
                        val getUUID: String? = pojoListBuilding.uuid
                        val getBuildingName: String? = pojoListBuilding.name
                        val getBuildingType: String? = pojoListBuilding.type
                        // Every element with a non-empty uuid is written to the selection fields
                        // and calls onBackPressed, so the last such element's values are the ones
                        // that remain.
                        if (getUUID != null && getUUID.isNotEmpty()) {
                            ListBuildingActivity.selectedBuildingUUID = getUUID
                            ListBuildingActivity.selectedBuildingName = getBuildingName
                            ListBuildingActivity.selectedBuildingType = getBuildingType
                            onBackPressed()
                        }
                    }
                } catch (e: Exception) {
                }
                // Reset after parsing, even when parsing throws, so scanning can resume.
                callBuildingAPI = true
            } }
        else {
            // A failed BuildingList call also re-enables scanning.
            if (api == "BuildingList") { callBuildingAPI = true }
        }
    }
}
