package com.melvonix.dhome.v2.createvisitor

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.marketplace.productdetails.ProductDetailsActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.calendar.CalendarDialog
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class CreateMultipleVisitorStep1Activity : DHomeBaseActivity(), View.OnClickListener, RetrofitCallAPI.CallBack, CalendarDialog.ResultInterface {

    /**
     * These live in the companion object, so they are shared by all instances and outlive this
     * screen. Each new flow must reset them, as clearRegister does for recentUUID.
     */
    companion object {
        var marketplaceVisitor = false
        var recentUUID = ""
    }

    private var sundayBoolean = false
    private var mondayBoolean = false
    private var tuesdayBoolean = false
    private var wednesdayBoolean = false
    private var thursdayBoolean = false
    private var fridayBoolean = false
    private var saturdayBoolean = false
    private var nowDate: String?=null

    private var repeatBoolean = false
    private var onetimeBoolean = false

    private fun refreshVisitor(){

        if(marketplaceVisitor){
            // The flag is reset as soon as it is read, so the delivery details prefill the visitor
            // only on the first refresh after it is set.
            marketplaceVisitor = false
            if(ProductDetailsActivity.epassDeliveryPhone == null){
                ProductDetailsActivity.epassDeliveryPhone = ""
            }
            if(ProductDetailsActivity.epassDeliveryEmail == null){
                ProductDetailsActivity.epassDeliveryEmail = ""
            }
            // Throws if epassDeliveryName is null. Phone and email are defaulted to "" above, but
            // name, IC/passport and car plate are not.
            var visitorName = ProductDetailsActivity.epassDeliveryName!!
            CreateVisitorDetailsActivity.visitorName = visitorName
            CreateVisitorDetailsActivity.visitorCompany = ""
            CreateVisitorDetailsActivity.visitorMobile = ProductDetailsActivity.epassDeliveryPhone
            CreateVisitorDetailsActivity.visitorEmail = ProductDetailsActivity.epassDeliveryEmail
            CreateVisitorDetailsActivity.visitorICPassort = ProductDetailsActivity.epassDeliveryICPassport
            CreateVisitorDetailsActivity.visitorCarPlate = ProductDetailsActivity.epassDeliveryCarplate
            CreateVisitorDetailsActivity.visitorFaceBitmap = null
            CreateVisitorDetailsActivity.visitorFaceFile = null
            CreateVisitorDetailsActivity.visitorFaceURL = null
            CreateVisitorDetailsActivity.visitorFaceID = null

        }

        // A non-null addVisitorName marks a visitor handed back from Step2. The other six text
        // fields are read with !!, so they must be set together with the name or this throws.
        if(CreateMultipleVisitorStep2Activity.addVisitorName!=null){
            CreateVisitorDetailsActivity.visitorName = CreateMultipleVisitorStep2Activity.addVisitorName!!
            CreateVisitorDetailsActivity.visitorCompany = CreateMultipleVisitorStep2Activity.addVisitorCompany!!
            CreateVisitorDetailsActivity.visitorMobile = CreateMultipleVisitorStep2Activity.addVisitorMobile!!
            CreateVisitorDetailsActivity.visitorEmail = CreateMultipleVisitorStep2Activity.addVisitorEmail!!
            CreateVisitorDetailsActivity.visitorICPassort = CreateMultipleVisitorStep2Activity.addVisitorICPassport!!
            CreateVisitorDetailsActivity.visitorCarPlate = CreateMultipleVisitorStep2Activity.addVisitorCarPlate!!
            CreateVisitorDetailsActivity.visitorFaceBitmap = CreateMultipleVisitorStep2Activity.visitorBitmap
            CreateVisitorDetailsActivity.visitorFaceFile = CreateMultipleVisitorStep2Activity.visitorFile
            CreateVisitorDetailsActivity.visitorFaceURL = CreateMultipleVisitorStep2Activity.visitorUrl
            CreateVisitorDetailsActivity.visitorFaceID = CreateMultipleVisitorStep2Activity.visitorFRID
            // Clearing the hand-back after copying means it is applied only once. A later refresh
            // will not overwrite edits made since.
            CreateMultipleVisitorStep2Activity.addVisitorName = null
            CreateMultipleVisitorStep2Activity.addVisitorCompany = null
            CreateMultipleVisitorStep2Activity.addVisitorMobile = null
            CreateMultipleVisitorStep2Activity.addVisitorEmail = null
            CreateMultipleVisitorStep2Activity.addVisitorICPassport = null
            CreateMultipleVisitorStep2Activity.addVisitorCarPlate = null
            CreateMultipleVisitorStep2Activity.visitorBitmap = null
            CreateMultipleVisitorStep2Activity.visitorFile = null
            CreateMultipleVisitorStep2Activity.visitorUrl = null
            CreateMultipleVisitorStep2Activity.visitorFRID = null
        }


        if(CreateVisitorDetailsActivity.visitorName!=null){
            if(CreateVisitorDetailsActivity.visitorName!!.isNotEmpty()){
                // The entered visitor card is shown only when no recent visitor is chosen. A
                // non-empty recentUUID takes precedence and leaves the layouts as they are.
                if(recentUUID == ""){
                    findViewById<RelativeLayout>(R.id.recentRelativeLayout).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.addVisitorFramelayout).visibility = View.GONE
                    findViewById<CardView>(R.id.visitorProfile).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.coverText).text = getInitialName(CreateVisitorDetailsActivity.visitorName)
                    findViewById<TextView>(R.id.nameVisitor).text = CreateVisitorDetailsActivity.visitorName
                    findViewById<TextView>(R.id.mobileVisitor).text = CreateVisitorDetailsActivity.visitorMobile
                    findViewById<CardView>(R.id.faceCardView).visibility = View.GONE
                    if(CreateVisitorDetailsActivity.visitorFaceBitmap!=null){
                        findViewById<CardView>(R.id.faceCardView).visibility = View.VISIBLE
                        Glide.with(this)
                            .load(CreateVisitorDetailsActivity.visitorFaceBitmap)
                            .into(findViewById<ImageView>(R.id.faceImage))
                    }

                    findViewById<RelativeLayout>(R.id.visitorRelativeLayout).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(p0: View?) {
                            // Copies the current visitor into Step2's fields so Step2 opens
                            // prefilled for editing. The values return through the same fields on
                            // the next refresh.
                            CreateMultipleVisitorStep2Activity.addVisitorName = CreateVisitorDetailsActivity.visitorName
                            CreateMultipleVisitorStep2Activity.addVisitorCompany = CreateVisitorDetailsActivity.visitorCompany
                            CreateMultipleVisitorStep2Activity.addVisitorMobile = CreateVisitorDetailsActivity.visitorMobile
                            CreateMultipleVisitorStep2Activity.addVisitorEmail = CreateVisitorDetailsActivity.visitorEmail
                            CreateMultipleVisitorStep2Activity.addVisitorICPassport = CreateVisitorDetailsActivity.visitorICPassort
                            CreateMultipleVisitorStep2Activity.addVisitorCarPlate = CreateVisitorDetailsActivity.visitorCarPlate
                            CreateMultipleVisitorStep2Activity.visitorBitmap = CreateVisitorDetailsActivity.visitorFaceBitmap
                            CreateMultipleVisitorStep2Activity.visitorFile = CreateVisitorDetailsActivity.visitorFaceFile
                            CreateMultipleVisitorStep2Activity.visitorUrl = CreateVisitorDetailsActivity.visitorFaceURL
                            CreateMultipleVisitorStep2Activity.visitorFRID = CreateVisitorDetailsActivity.visitorFaceID
                            val intent = Intent(this@CreateMultipleVisitorStep1Activity, CreateMultipleVisitorStep2Activity::class.java)
                            // CLEAR_TOP reuses an existing Step2 in the back stack instead of
                            // stacking another copy.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            this@CreateMultipleVisitorStep1Activity.startActivity(intent)
                            this@CreateMultipleVisitorStep1Activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        }
                    })
                    findViewById<ImageView>(R.id.deleteVisitor).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(p0: View?) {
                            findViewById<RelativeLayout>(R.id.recentRelativeLayout).visibility = View.VISIBLE
                            findViewById<FrameLayout>(R.id.addVisitorFramelayout).visibility = View.VISIBLE
                            findViewById<CardView>(R.id.visitorProfile).visibility = View.GONE
                            findViewById<TextView>(R.id.nameVisitor).text = ""
                            findViewById<TextView>(R.id.mobileVisitor).text = ""
                            // Names are set to "" rather than null, so the isNotEmpty check in
                            // refreshVisitor keeps the card hidden on the next refresh.
                            CreateVisitorDetailsActivity.visitorName = ""
                            CreateVisitorDetailsActivity.visitorCompany = ""
                            CreateVisitorDetailsActivity.visitorMobile = ""
                            CreateVisitorDetailsActivity.visitorEmail = ""
                            CreateVisitorDetailsActivity.visitorICPassort = ""
                            CreateVisitorDetailsActivity.visitorCarPlate = ""
                            CreateVisitorDetailsActivity.visitorFaceBitmap = null
                            CreateVisitorDetailsActivity.visitorFaceFile = null
                            CreateVisitorDetailsActivity.visitorFaceURL = null
                            CreateVisitorDetailsActivity.visitorFaceID = null

                            CreateMultipleVisitorStep2Activity.addVisitorName = null
                            CreateMultipleVisitorStep2Activity.addVisitorCompany = null
                            CreateMultipleVisitorStep2Activity.addVisitorMobile = null
                            CreateMultipleVisitorStep2Activity.addVisitorEmail = null
                            CreateMultipleVisitorStep2Activity.addVisitorICPassport = null
                            CreateMultipleVisitorStep2Activity.addVisitorCarPlate = null
                            CreateMultipleVisitorStep2Activity.visitorBitmap = null
                            CreateMultipleVisitorStep2Activity.visitorFile = null
                            CreateMultipleVisitorStep2Activity.visitorUrl = null
                            CreateMultipleVisitorStep2Activity.visitorFRID = null
                            // Clearing recentUUID and rebuilding the recent list restores the
                            // state before any visitor was chosen.
                            recentUUID = ""
                            addRecentList()
                        }
                    })
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super so the fade replaces the default exit transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Resets every static field shared with CreateVisitorDetailsActivity and Step2, including the
     * schedule fields. Without it, a new registration would start with the previous visitor and
     * times.
     */
    private fun clearRegister(){
        CreateVisitorDetailsActivity.visitorSubmited = false
        CreateVisitorDetailsActivity.visitorName = ""
        CreateVisitorDetailsActivity.visitorCompany = ""
        CreateVisitorDetailsActivity.visitorMobile = ""
        CreateVisitorDetailsActivity.visitorEmail = ""
        CreateVisitorDetailsActivity.visitorICPassort = ""
        CreateVisitorDetailsActivity.visitorCarPlate = ""
        CreateVisitorDetailsActivity.visitorFaceBitmap = null
        CreateVisitorDetailsActivity.visitorFaceFile = null
        CreateVisitorDetailsActivity.visitorFaceURL = null
        CreateVisitorDetailsActivity.visitorFaceID = null

        CreateMultipleVisitorStep2Activity.addVisitorName = null
        CreateMultipleVisitorStep2Activity.addVisitorCompany = null
        CreateMultipleVisitorStep2Activity.addVisitorMobile = null
        CreateMultipleVisitorStep2Activity.addVisitorEmail = null
        CreateMultipleVisitorStep2Activity.addVisitorICPassport = null
        CreateMultipleVisitorStep2Activity.addVisitorCarPlate = null
        CreateMultipleVisitorStep2Activity.visitorBitmap = null
        CreateMultipleVisitorStep2Activity.visitorFile = null
        CreateMultipleVisitorStep2Activity.visitorUrl = null
        CreateMultipleVisitorStep2Activity.visitorFRID = null

        CreateVisitorDetailsActivity.startTime = ""
        CreateVisitorDetailsActivity.endTime = ""
        CreateVisitorDetailsActivity.category = ""
        CreateVisitorDetailsActivity.repeatType = ""
        CreateVisitorDetailsActivity.typeUuid = ""
        CreateVisitorDetailsActivity.repeatDate = ""
        CreateVisitorDetailsActivity.visitorDetailsUUID = ""
        recentUUID = ""
    }

    private fun initRegister(){
        val ts = Calendar.getInstance()
        // Locale.US keeps the digits ASCII on any device locale. With UTC, 10:00 on a device at
        // UTC+8 is stored as 02:00.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        nowDate = format.format(ts.time)
        //Request the list of visitor categories.
        RetrofitListAPI.visitorCategoryList(this, this)

        SetupActivity.logEvent(applicationContext, "visitor_listing_add")
    }

    override fun onClick(p0: View?) {
        // One-time and repeat are exclusive. Selecting either clears the other, and neither is set
        // until one is tapped.
        if(p0 == findViewById<FrameLayout>(R.id.onetimeSelect)){
            onetimeBoolean = true
            repeatBoolean = false
        }else if(p0 == findViewById<FrameLayout>(R.id.repeatSelect)){
            onetimeBoolean = false
            repeatBoolean = true
        }else if(p0 == findViewById<TextView>(R.id.sundaySelect)){
            sundayBoolean = !sundayBoolean
        }else if(p0 == findViewById<TextView>(R.id.mondaySelect)){
            mondayBoolean = !mondayBoolean
        }else if(p0 == findViewById<TextView>(R.id.tuesdaySelect)){
            tuesdayBoolean = !tuesdayBoolean
        }else if(p0 == findViewById<TextView>(R.id.wednesdaySelect)){
            wednesdayBoolean = !wednesdayBoolean
        }else if(p0 == findViewById<TextView>(R.id.thursdaySelect)){
            thursdayBoolean = !thursdayBoolean
        }else if(p0 == findViewById<TextView>(R.id.fridaySelect)){
            fridayBoolean = !fridayBoolean
        }else if(p0 == findViewById<TextView>(R.id.saturdaySelect)){
            saturdayBoolean = !saturdayBoolean
        }
        // Runs after every click, even one that matched no view above, so the repeat display
        // always reflects the current flags.
        refreshRepeat()
    }

}
