/*
 * Shows a home access QR pass and counts down to its expiry. onCreate secures the window, builds a
 * three-tab header and asks the server for the pass through RetrofitListAPI.homeQR, and the reply
 * comes back in onResponseAPI. From that reply, the first record with a code is encoded with ZXing
 * as a 500 by 500 bitmap. If the record has an expiry, a CountDownTimer shows the time left and
 * then reveals a refresh view that requests a new pass. The genarateQR flag and qrTimer are shared
 * by the response handler, the refresh click and onDestroy.
 */
package com.melvonix.dhome.v2.createqr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJODataArray
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.android.material.tabs.TabLayout
import com.google.gson.GsonBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException
import com.jaeger.library.StatusBarUtil
import com.journeyapps.barcodescanner.BarcodeEncoder

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.TimeZone
import java.util.UUID

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Implements RetrofitCallAPI.CallBack, so every network result requested with this activity as
 * callback arrives in onResponseAPI.
 */
class CreateQRHomeActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Becomes true once a code has been drawn, so later records in the same list cannot replace
     * it. It is cleared before a refresh request so that the next reply can draw again.
     */
    private var genarateQR: Boolean = false
    private var tabText1: TextView? = null
    private var tabText2: TextView? = null
    private var tabText3: TextView? = null
    /**
     * Holds the one live countdown, so a newer reply can cancel the older timer and onDestroy can
     * stop it before the views go away.
     */
    private var qrTimer: CountDownTimer? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE stops screenshots and screen capture of this window, so the pass image
        // cannot be grabbed from the display.
        this.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.v2_activity_createqr)
        StatusBarUtil.setTransparent(this)
        // The light status bar flag exists only from API 23 (M), so older devices keep the default
        // status bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)

        genarateQR = false

        changeIconColor(this, findViewById<ImageView>(R.id.leftIcon), R.color.blackColor)
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.titleTextView).text = getString(R.string.title_access)

        tabLayoutSetup()

        // This static flag is set before the request is made. The reply is delivered to
        // onResponseAPI, because this activity is passed as the callback.
        RetrofitListAPI.showErrorMessage = true
        RetrofitListAPI.homeQR(this, this, true)
        SetupActivity.logEvent(applicationContext, "home_access")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onDestroy() {
        // Cancelling first means no pending onTick or onFinish runs after the activity is torn
        // down, since both call findViewById.
        qrTimer?.cancel()
        qrTimer = null
        super.onDestroy()
    }

    /**
     * Encodes the text into a width by height BitMatrix and turns it into a bitmap with
     * BarcodeEncoder. A WriterException makes it return null, which leaves the ImageView with no
     * image.
     */
    private fun generateQR(text: String?, width: Int, height: Int): Bitmap? {
        val multiFormatWriter = MultiFormatWriter()
        try {
            val bitMatrix = multiFormatWriter.encode(text, BarcodeFormat.QR_CODE, width, height)
            val barcodeEncoder = BarcodeEncoder()
            val logoSrc = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
            val qrcodeSrc = barcodeEncoder.createBitmap(bitMatrix)
            return mergeBitmaps(logoSrc, qrcodeSrc)
        } catch (e: WriterException) {
            e.printStackTrace()
        }
        return null
    }

    // Only the QR code is drawn onto the result; the logo is not placed on it.
    fun mergeBitmaps(logo: Bitmap, qrcode: Bitmap): Bitmap {
        // The result has the same size and pixel config as the QR bitmap, and the identity Matrix
        // draws the QR at the origin with no scaling.
        val combined = Bitmap.createBitmap(qrcode.width, qrcode.height, qrcode.config)
        val canvas = Canvas(combined)
        val canvasWidth = canvas.width
        val canvasHeight = canvas.height
        canvas.drawBitmap(qrcode, Matrix(), null)
        return combined
    }

    /**
     * The three tabs must exist before setupTabIcons runs, because it calls getTabAt(0..2) and
     * Objects.requireNonNull throws on a missing tab. The listener then colours the selected tab's
     * text black and the other two dark grey, relying on the tabText fields that setupTabIcons
     * fills.
     */
    private fun tabLayoutSetup() {
        findViewById<TabLayout>(R.id.tabLayout).addTab(findViewById<TabLayout>(R.id.tabLayout).newTab())
        findViewById<TabLayout>(R.id.tabLayout).addTab(findViewById<TabLayout>(R.id.tabLayout).newTab())
        findViewById<TabLayout>(R.id.tabLayout).addTab(findViewById<TabLayout>(R.id.tabLayout).newTab())
        findViewById<TabLayout>(R.id.tabLayout).tabGravity = TabLayout.GRAVITY_FILL
        setupTabIcons()
        findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        tabText1!!.setTextColor(resources.getColor(R.color.blackColor))
                        tabText2!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText3!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                    }
                    1 -> {
                        tabText1!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText2!!.setTextColor(resources.getColor(R.color.blackColor))
                        tabText3!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                    }
                    2 -> {
                        tabText1!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText2!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText3!!.setTextColor(resources.getColor(R.color.blackColor))
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
    }

    /**
     * Each tab gets its own inflated view holding a tabTextView. Tab 0 starts black and the others
     * dark grey, which matches the first tab being selected when the screen opens.
     */
    private fun setupTabIcons() {
        val text1Layout = LayoutInflater.from(this).inflate(R.layout.v2_tab_layout_view, null)
        this.tabText1 = text1Layout.findViewById(R.id.tabTextView)
        tabText1!!.text = "Doors"
        tabText1!!.setTextColor(resources.getColor(R.color.blackColor))
        Objects.requireNonNull(findViewById<TabLayout>(R.id.tabLayout).getTabAt(0))
            ?.setCustomView(text1Layout)


        val text2Layout = LayoutInflater.from(this).inflate(R.layout.v2_tab_layout_view, null)
        this.tabText2 = text2Layout.findViewById(R.id.tabTextView)
        tabText2!!.text = "Lifts"
        tabText2!!.setTextColor(resources.getColor(R.color.darkgreyColor))
        Objects.requireNonNull(findViewById<TabLayout>(R.id.tabLayout).getTabAt(1))
            ?.setCustomView(text2Layout)


        val text3Layout = LayoutInflater.from(this).inflate(R.layout.v2_tab_layout_view, null)
        this.tabText3 = text3Layout.findViewById(R.id.tabTextView)
        tabText3!!.text = "Bookings"
        tabText3!!.setTextColor(resources.getColor(R.color.darkgreyColor))
        Objects.requireNonNull(findViewById<TabLayout>(R.id.tabLayout).getTabAt(2))
            ?.setCustomView(text3Layout)
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string as UTC and returns epoch milliseconds, so "1970-01-01
     * 00:01:00" gives 60000. If parsing fails, gpsUTCDate stays null and the !! throws a
     * NullPointerException.
     */
    private fun changeTime(date: String): Long {
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        utc.timeZone = TimeZone.getTimeZone("UTC")
        var gpsUTCDate: Date? = null
        try {
            gpsUTCDate = utc.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        return gpsUTCDate!!.time
    }

    /**
     * The body is read into a string once and then parsed twice by Gson: first as a status object
     * for the error check, then as the data array. The empty page is hidden up front and shown
     * again only when the check fails.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            val jsonString = response!!.body()!!.string()
            findViewById<LinearLayout>(R.id.empty_page_view).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.mainView).visibility = View.VISIBLE

            when (api) {
                "HomeQR" -> {
                    val statusResponse =
                        gson.fromJson(jsonString, RetrofitDataPOJOStatus::class.java)
                    // The QR records are processed only when BaseMarketplace.errorMessage returns
                    // true for the parsed status.
                    if (BaseMarketplace.errorMessage(this, statusResponse)) {
                        val responseModel =
                            gson.fromJson(jsonString, RetrofitPOJODataArray::class.java)

                        // Every record is visited. The first record with a non-null code is drawn
                        // and sets genarateQR, so later records do nothing. If a record without a
                        // code comes before any code has been drawn, the user sees a toast and the
                        // screen closes.
                        for (i in responseModel.data!!.indices) {
                            val getQrCode = responseModel.data!![i]
                            val qrCode: String? = getQrCode.qrCode
                            val expired: String? = getQrCode.qrExpiredAt
                            if (qrCode != null && !genarateQR) {
                                genarateQR = true
                                findViewById<ImageView>(R.id.qrImageView).setImageBitmap(
                                    generateQR(
                                        qrCode,
                                        500,
                                        500
                                    )
                                )
                                if (expired != null) {
                                    if (expired.isNotEmpty()) {
                                        // The countdown length is the expiry time minus the
                                        // current time. For example, an expiry 90 seconds from now
                                        // gives 90000 ms, ticking every 1000 ms.
                                        val mCal = Calendar.getInstance()
                                        val c = Calendar.getInstance()
                                        c.add(Calendar.SECOND, 30)
                                        val oldTime = mCal.timeInMillis
                                        val newTime = changeTime(expired)
                                        val timeLong = newTime - oldTime
                                        val timer = object : CountDownTimer(timeLong, 1000) {
                                            // Each tick hides the refresh view and splits the
                                            // remaining time into fields. For example, 3725000 ms
                                            // gives hour 1, minute 62 % 60 = 2 and second 3725 %
                                            // 60 = 5, shown as "01:02:05". The hours shown are
                                            // taken modulo 24.
                                            override fun onTick(millisUntilFinished: Long) {
                                                (findViewById<FrameLayout>(R.id.refreshView)).visibility =
                                                    View.INVISIBLE
                                                val days = millisUntilFinished / 86400000
                                                val sec = millisUntilFinished / 1000 % 60
                                                val min = millisUntilFinished / (60 * 1000) % 60
                                                val hour =
                                                    millisUntilFinished / (60 * 60 * 1000) % 24
                                                var second = sec.toString()
                                                var minute = min.toString()
                                                var hours = hour.toString()
                                                var day = days.toString()

                                                // Single digits get a leading zero, so 5 becomes
                                                // "05" and every field shows two characters.
                                                if (second.length == 1) {
                                                    second = "0$second"
                                                }
                                                if (minute.length == 1) {
                                                    minute = "0$minute"
                                                }
                                                if (hours.length == 1) {
                                                    hours = "0$hours"
                                                }
                                                if (day.length == 1) {
                                                    day = "0$day"
                                                }
                                                findViewById<TextView>(R.id.checkTime).text =
                                                    "$hours:$minute:$second"
                                            }

                                            // At expiry the time reads all zeros and the refresh
                                            // view becomes visible, so the user can tap it for a
                                            // new pass.
                                            override fun onFinish() {
                                                findViewById<TextView>(R.id.checkTime).text =
                                                    "00:00:00"
                                                (findViewById<FrameLayout>(R.id.refreshView)).visibility =
                                                    View.VISIBLE
                                            }
                                        }
                                        // Any earlier countdown is stopped before the new one
                                        // starts, so only one timer writes checkTime and toggles
                                        // the refresh view.
                                        qrTimer?.cancel()
                                        qrTimer = timer
                                        timer.start()

                                        // A tap clears genarateQR so the next reply can draw a
                                        // fresh code, then sends the same request again. Its
                                        // result comes back through this method.
                                        findViewById<FrameLayout>(R.id.refreshView).setOnClickListener {
                                            genarateQR = false
                                            RetrofitListAPI.homeQR(this, this, true)
                                        }
                                    }
                                }
                            } else if (!genarateQR) {
                                // Reached when a record has no code and no code has been drawn yet
                                // in this reply.
                                BaseMarketplace.showToastMessage(
                                    this,
                                    "Failed to generate QR Pass"
                                )
                                onBackPressed()
                            }
                        }
                    } else {
                        // When the status check fails, the empty page replaces the main view and
                        // no QR is drawn.
                        findViewById<LinearLayout>(R.id.empty_page_view).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.mainView).visibility = View.GONE
                    }
                }
            }
        } else {
            // On a failed call, onErrorResponseAPI handles the response and the activity closes
            // with the fade transition.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
            onBackPressed()
        }
    }
}
