/*
 * Builds the account screen: the user's name, email, photo and app version, a notification dot,
 * and a menu of rows that each open another activity. onViewCreated wires the click handlers, then
 * hides and deactivates every optional row and turns back on only those whose companion flag is
 * true; each gated handler checks isActivated when clicked, so a hidden row never navigates.
 * onResume rereads the profile and badge state each time the screen returns, and starts sign-out
 * when accountLogout is set. Sign-out wipes the local DBOthers records and calls the signout API;
 * its reply reaches onResponseAPI, which logs out locally, clears the cart, unregisters voice
 * calls and closes the activity.
 */
package com.melvonix.dhome.v2.dashboard

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.dhome.data.controller.MarketplaceShoppingCartDataController
import com.melvonix.android.dhome.data.controller.PushNotificationController
import com.melvonix.android.framework.BaseFragment
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.createcardmanagement.CreateCardManagementActivity
import com.melvonix.dhome.v2.edit.EditChildActivity
import com.melvonix.dhome.v2.edit.EditHouseHoldActivity
import com.melvonix.dhome.v2.edit.EditPhoneDirectoryActivity
import com.melvonix.dhome.v2.edit.EditUserProfileActivity
import com.melvonix.dhome.v2.faceid.SettingUpActivity
import com.melvonix.dhome.v2.listguide.ListGuideActivity
import com.melvonix.dhome.v2.listlicenseplate.ListLicensePlateActivity
import com.melvonix.dhome.v2.listnotification.ListNotificationActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.sqlite.DBOthers
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.document.ViewPDFActivity
import com.bumptech.glide.Glide
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.gson.GsonBuilder
import com.twilio.voice.RegistrationException
import com.twilio.voice.UnregistrationListener
import com.twilio.voice.Voice

import java.util.StringTokenizer

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Implements RetrofitCallAPI.CallBack so that RetrofitListAPI can hand the signout reply back to
 * onResponseAPI on this fragment.
 */
class AccountFragment : BaseFragment(), RetrofitCallAPI.CallBack {

    /**
     * These flags live on the companion, so every instance shares them and other screens can set
     * them without holding a reference to this fragment. The row flags are read only in
     * onViewCreated, so a change takes effect the next time the view is created.
     */
    companion object{
        /**
         * Read and cleared in onResume; when true, that resume signs the user out.
         */
        var accountLogout = false
        /**
         * Read when the info row is clicked, so it can be set after the view exists. A null value
         * keeps the row from opening even when the row is activated.
         */
        var infoUUID: String? = null
        var cardManageEnable: Boolean? = false
        var infoEnable: Boolean? = false
        var guideEnable: Boolean? = false
        var directoryEnable: Boolean? = false
        var staff_directoryEnable: Boolean? = false
        var lprEnable: Boolean? = false
    }


    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.v2_fragment_account, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // context!! throws if the fragment is not attached, which holds for every handler in this
        // class that uses it.
        Calligrapher(context!!).setFont(view)

        // Each chevron arrow beside a menu row is tinted with colorPrimary through
        // changeIconColor.
        val cardManagementNextImageView = requireView().findViewById<ImageView>(R.id.cardManagementNext)
        changeIconColor(context!!, cardManagementNextImageView, R.color.colorPrimary)

        val notificationNextImageView = requireView().findViewById<ImageView>(R.id.notificationNext)
        changeIconColor(context!!, notificationNextImageView, R.color.colorPrimary)

        val manageUserNextImageView = requireView().findViewById<ImageView>(R.id.manageUserNext)
        changeIconColor(context!!, manageUserNextImageView, R.color.colorPrimary)

        val infoNextImageView = requireView().findViewById<ImageView>(R.id.infoNext)
        changeIconColor(context!!, infoNextImageView, R.color.colorPrimary)

        val phoneDirectoryNextImageView = requireView().findViewById<ImageView>(R.id.phoneDirectoryNext)
        changeIconColor(context!!, phoneDirectoryNextImageView, R.color.colorPrimary)

        val staffphoneDirectoryNextImageView = requireView().findViewById<ImageView>(R.id.staffphoneDirectoryNext)
        changeIconColor(context!!, staffphoneDirectoryNextImageView, R.color.colorPrimary)

        val guideNextImageView = requireView().findViewById<ImageView>(R.id.guideNext)
        changeIconColor(context!!, guideNextImageView, R.color.colorPrimary)

        val plateNextImageView = requireView().findViewById<ImageView>(R.id.plateNext)
        changeIconColor(context!!, plateNextImageView, R.color.colorPrimary)

        val manageChildNextImageView = requireView().findViewById<ImageView>(R.id.manageChildNext)
        changeIconColor(context!!, manageChildNextImageView, R.color.colorPrimary)

        val profileImageCardView = requireView().findViewById<CardView>(R.id.profileImageCardView)
        profileImageCardView.setOnClickListener{

        }

        val signoutTextView = requireView().findViewById<TextView>(R.id.signoutTextView)
        signoutTextView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // Clear local records but keep onboarding marked as done and the face photo step skipped
                val dbOthers = DBOthers(context)
                // The two inserts below run after the full wipe, so they are the only DBOthers
                // records left once sign-out begins.
                dbOthers.deleteAllRecord()
                dbOthers.deleteRecord("onboardingJourney2")
                dbOthers.insertRecord("onboardingJourney2", "onboardingJourney2")
                dbOthers.deleteRecord("profileFRPhoto")
                dbOthers.insertRecord("profileFRPhoto", "skip")


                // The database is closed before the network call, so nothing holds it open while
                // the request is in flight.
                dbOthers.close()
                // Sign-out finishes in onResponseAPI. That method logs out on both success and
                // failure, so a failed request still ends the session.
                RetrofitListAPI.signoutAPI(context!!, this@AccountFragment)
            }
        })

        val editTextView = requireView().findViewById<TextView>(R.id.editTextView)
        editTextView.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                val intent = Intent(context!!, EditUserProfileActivity::class.java)
                // With CLEAR_TOP, if the target activity is already in the task, the activities
                // above it are closed and that instance is reused rather than stacked again.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                // Replaces the default transition with a fade. It has to be called right after
                // startActivity to apply to this launch.
                activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })

        val notificationRelativeLayout = requireView().findViewById<RelativeLayout>(R.id.notificationRelativeLayout)
        notificationRelativeLayout.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                val intent = Intent(context!!, ListNotificationActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })

        val manageUserRelativeLayout = requireView().findViewById<RelativeLayout>(R.id.manageUserRelativeLayout)
        manageUserRelativeLayout.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                val intent = Intent(context!!, EditHouseHoldActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })

        val phoneDirectoryRelativeLayout = requireView().findViewById<RelativeLayout>(R.id.phoneDirectoryRelativeLayout)
        phoneDirectoryRelativeLayout.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // isActivated becomes true only when directoryEnable is true (see below), so a
                // click on this row does nothing while the feature is off.
                if(phoneDirectoryRelativeLayout.isActivated){
                    // The same activity is started for the resident directory and the staff
                    // directory. This shared flag is the only thing that differs between the two
                    // rows, so it has to be set before startActivity.
                    EditPhoneDirectoryActivity.staffListEnable = false

                    val intent = Intent(context!!, EditPhoneDirectoryActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)


                }
            }
        })
        val staffphoneDirectoryRelativeLayout = requireView().findViewById<RelativeLayout>(R.id.staffphoneDirectoryRelativeLayout)
        staffphoneDirectoryRelativeLayout.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                if(staffphoneDirectoryRelativeLayout.isActivated){
                    // Set to true here, and to false in the resident row handler, so the flag
                    // always matches the row that was clicked last.
                    EditPhoneDirectoryActivity.staffListEnable = true

                    val intent = Intent(context!!, EditPhoneDirectoryActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

                }
            }
        })

        val guideRelativeLayout = requireView().findViewById<RelativeLayout>(R.id.guideRelativeLayout)
        guideRelativeLayout.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                if(guideRelativeLayout.isActivated){
                    val intent = Intent(context!!, ListGuideActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            }
        })

        val cardManagementRelativeLayout = requireView().findViewById<RelativeLayout>(R.id.cardManagementRelativeLayout)
        cardManagementRelativeLayout.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                if(cardManagementRelativeLayout.isActivated){
                    val intent = Intent(context!!, CreateCardManagementActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            }
        })

        val infoRelativeLayout = requireView().findViewById<RelativeLayout>(R.id.infoRelativeLayout)
        infoRelativeLayout.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // Both conditions must hold: the row is activated only when infoEnable is true,
                // and infoUUID supplies the file id for the URL.
                if(infoRelativeLayout.isActivated && infoUUID != null){
                    SetupActivity.refreshUUID(context!!)

                    val selectedResidenceUUID = HomeFragment.selectedResidenceUUID
                    val selectedUnitUUID = HomeFragment.selectedUnitUUID
                    val residenceName = HomeFragment.selectedResidenceName

                    val intent = Intent(getContext(), ViewPDFActivity::class.java)
                    // The PDF address and title are passed through static fields on
                    // ViewPDFActivity, not intent extras. For example, an infoUUID of abc gives
                    // BASE_URL followed by /files/abc, and a residence named Tower A gives the
                    // title Tower A Info.
                    ViewPDFActivity.pdfURL = DHomeRestClient.BASE_URL + "/files/" + infoUUID
                    ViewPDFActivity.pdfTitle = residenceName + " Info"

                    // Unlike the other rows, this launch adds no CLEAR_TOP flag and goes through
                    // the activity, so repeated clicks stack new viewer screens.
                    activity!!.startActivity(intent)
                    activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }
        })

        val plateRelativeLayout = requireView().findViewById<RelativeLayout>(R.id.plateRelativeLayout)
        plateRelativeLayout.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                if(plateRelativeLayout.isActivated){
                    val intent = Intent(context!!, ListLicensePlateActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            }
        })

        val manageChildRelativeLayout = requireView().findViewById<RelativeLayout>(R.id.manageChildRelativeLayout)
        manageChildRelativeLayout.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // No isActivated check here. The row can only be clicked when it is visible, which
                // happens only in the no_unit_uuid case near the end of this method.
                val intent = Intent(context!!, EditChildActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                activity!!.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        })

        // Reset block: every optional row and its divider start hidden and deactivated. The flag
        // checks that follow switch on only the enabled ones, so a row stays off when its flag is
        // false or null. For example, with guideEnable true and all other flags false, only the
        // guide row and its line end up visible.
        val cardManagementLine = requireView().findViewById<View>(R.id.cardManagementLine)
        cardManagementLine.visibility = View.GONE
        val cardManagementRL = requireView().findViewById<RelativeLayout>(R.id.cardManagementRelativeLayout)
        cardManagementRL.visibility = View.GONE
        val cardManagementRel = requireView().findViewById<RelativeLayout>(R.id.cardManagementRelativeLayout)
        cardManagementRel.isActivated = false

        val infoLine = requireView().findViewById<View>(R.id.infoLine)
        infoLine.visibility = View.GONE
        val infoLay = requireView().findViewById<RelativeLayout>(R.id.infoRelativeLayout)
        infoLay.visibility = View.GONE
        val infoRel = requireView().findViewById<RelativeLayout>(R.id.infoRelativeLayout)
        infoRel.isActivated = false

        val guideLine = requireView().findViewById<View>(R.id.guideLine)
        guideLine.visibility = View.GONE
        val guideLay = requireView().findViewById<RelativeLayout>(R.id.guideRelativeLayout)
        guideLay.visibility = View.GONE
        val guideRel = requireView().findViewById<RelativeLayout>(R.id.guideRelativeLayout)
        guideRel.isActivated = false

        val phoneDirectoryLine = requireView().findViewById<View>(R.id.phoneDirectoryLine)
        phoneDirectoryLine.visibility = View.GONE
        val phoneDirectoryLay = requireView().findViewById<RelativeLayout>(R.id.phoneDirectoryRelativeLayout)
        phoneDirectoryLay.visibility = View.GONE
        val phoneDirectoryRel = requireView().findViewById<RelativeLayout>(R.id.phoneDirectoryRelativeLayout)
        phoneDirectoryRel.isActivated = false

        val staffphoneDirectoryLine = requireView().findViewById<View>(R.id.staffphoneDirectoryLine)
        staffphoneDirectoryLine.visibility = View.GONE
        val staffphoneDirectoryLay = requireView().findViewById<RelativeLayout>(R.id.staffphoneDirectoryRelativeLayout)
        staffphoneDirectoryLay.visibility = View.GONE
        val staffphoneDirectoryRel = requireView().findViewById<RelativeLayout>(R.id.staffphoneDirectoryRelativeLayout)
        staffphoneDirectoryRel.isActivated = false

        val plateLine = requireView().findViewById<View>(R.id.plateLine)
        plateLine.visibility = View.GONE
        val plateLay = requireView().findViewById<RelativeLayout>(R.id.plateRelativeLayout)
        plateLay.visibility = View.GONE
        val plateRel = requireView().findViewById<RelativeLayout>(R.id.plateRelativeLayout)
        plateRel.isActivated = false

        val manageChildLine = requireView().findViewById<View>(R.id.manageChildLine)
        manageChildLine.visibility = View.GONE
        val manageChildLay = requireView().findViewById<RelativeLayout>(R.id.manageChildRelativeLayout)
        manageChildLay.visibility = View.GONE
        val manageChildRel = requireView().findViewById<RelativeLayout>(R.id.manageChildRelativeLayout)
        manageChildRel.isActivated = false

        // A null flag skips the block, so null behaves like false. The cast after the null check
        // cannot fail because the field is a Boolean?.
        if(cardManageEnable != null){
            val isEnable = cardManageEnable as Boolean
            if (isEnable){
                val cardManagementLine = requireView().findViewById<View>(R.id.cardManagementLine)
                cardManagementLine.visibility = View.VISIBLE
                val cardManagementRL = requireView().findViewById<RelativeLayout>(R.id.cardManagementRelativeLayout)
                cardManagementRL.visibility = View.VISIBLE
                val cardManagementRel = requireView().findViewById<RelativeLayout>(R.id.cardManagementRelativeLayout)
                cardManagementRel.isActivated = true
            }
        }

        if(infoEnable != null){
            val isEnable = infoEnable as Boolean
            if (isEnable){
                val infoLine = requireView().findViewById<View>(R.id.infoLine)
                infoLine.visibility = View.VISIBLE
                val infoLay = requireView().findViewById<RelativeLayout>(R.id.infoRelativeLayout)
                infoLay.visibility = View.VISIBLE
                val infoRel = requireView().findViewById<RelativeLayout>(R.id.infoRelativeLayout)
                infoRel.isActivated = true
            }
        }

        if(guideEnable != null){
            val isEnable = guideEnable as Boolean
            if (isEnable){
                val guideLine = requireView().findViewById<View>(R.id.guideLine)
                guideLine.visibility = View.VISIBLE
                val guideLay = requireView().findViewById<RelativeLayout>(R.id.guideRelativeLayout)
                guideLay.visibility = View.VISIBLE
                val guideRel = requireView().findViewById<RelativeLayout>(R.id.guideRelativeLayout)
                guideRel.isActivated = true
            }
        }

        if(directoryEnable != null){
            val isEnable = directoryEnable as Boolean
            if (isEnable){
                val phoneDirectoryLine = requireView().findViewById<View>(R.id.phoneDirectoryLine)
                phoneDirectoryLine.visibility = View.VISIBLE
                val phoneDirectoryLay = requireView().findViewById<RelativeLayout>(R.id.phoneDirectoryRelativeLayout)
                phoneDirectoryLay.visibility = View.VISIBLE
                val phoneDirectoryRel = requireView().findViewById<RelativeLayout>(R.id.phoneDirectoryRelativeLayout)
                phoneDirectoryRel.isActivated = true
            }
        }

        if(lprEnable != null){
            val isEnable = lprEnable as Boolean
            if (isEnable){
                val plateLine = requireView().findViewById<View>(R.id.plateLine)
                plateLine.visibility = View.VISIBLE
                val plateLay = requireView().findViewById<RelativeLayout>(R.id.plateRelativeLayout)
                plateLay.visibility = View.VISIBLE
                val plateRel = requireView().findViewById<RelativeLayout>(R.id.plateRelativeLayout)
                plateRel.isActivated = true
            }
        }

        // The staff directory row needs two conditions: kipleOfficeEnabled on HomeFragment and
        // staff_directoryEnable. If either is false, the row stays hidden from the reset block.
        if (HomeFragment.kipleOfficeEnabled) {
            if (staff_directoryEnable != null) {
                val isEnable = staff_directoryEnable as Boolean
                if (isEnable) {
                    val staffphoneDirectoryLine = requireView().findViewById<View>(R.id.staffphoneDirectoryLine)
                    staffphoneDirectoryLine.visibility = View.VISIBLE
                    val staffphoneDirectoryLay =
                        requireView().findViewById<RelativeLayout>(R.id.staffphoneDirectoryRelativeLayout)
                    staffphoneDirectoryLay.visibility = View.VISIBLE
                    val staffphoneDirectoryRel =
                        requireView().findViewById<RelativeLayout>(R.id.staffphoneDirectoryRelativeLayout)
                    staffphoneDirectoryRel.isActivated = true
                }
            }
        }



        SetupActivity.refreshUUID(context!!)


        // The manage-user row is hidden for office, school, or when no unit is selected. In every
        // other case this code leaves it at the visibility and activation the layout gives it.
        if (HomeFragment.kipleOfficeEnabled || HomeFragment.kipleSchoolEnabled || HomeFragment.selectedUnitUUID == "no_unit_uuid"){
            val manageLine = requireView().findViewById<View>(R.id.manageLine)
            manageLine.visibility = View.GONE
            val manageLay = requireView().findViewById<RelativeLayout>(R.id.manageUserRelativeLayout)
            manageLay.visibility = View.GONE
            val manageRel = requireView().findViewById<RelativeLayout>(R.id.manageUserRelativeLayout)
            manageRel.isActivated = false
        }

        // When no unit is selected, the manage-child row takes the place of the manage-user row
        // hidden just above.
        if(HomeFragment.selectedUnitUUID != null && HomeFragment.selectedUnitUUID == "no_unit_uuid"){
            val manageChildLine = requireView().findViewById<View>(R.id.manageChildLine)
            manageChildLine.visibility = View.VISIBLE
            val manageChildLay = requireView().findViewById<RelativeLayout>(R.id.manageChildRelativeLayout)
            manageChildLay.visibility = View.VISIBLE
            val manageChildRel = requireView().findViewById<RelativeLayout>(R.id.manageChildRelativeLayout)
            manageChildRel.isActivated = true
        }

    }

    override fun onResume() {
        super.onResume()

        // The dot is hidden first and shown only when the batch count is above zero, so it
        // disappears again on a later resume once the count reaches zero.
        val notificationTotal = PushNotificationController.getCurrentBatchCount(context!!)
        val notificationDot = requireView().findViewById<View>(R.id.notificationDot)
        notificationDot.visibility = View.GONE
        if(notificationTotal > 0){
            notificationDot.visibility = View.VISIBLE
        }

        // The profile is read on every resume rather than once at view creation, so the header
        // reflects whatever DHomeAccountController holds when the screen comes back.
        val name = DHomeAccountController.profile.name
        val email = DHomeAccountController.profile.email
        val photo = DHomeAccountController.profile.photo
        var url: String? = photo?.url

        val default_version: String

        // The replace calls strip any Dev or Staging text from the version string. This literal
        // contains neither, so the version line shows the app name followed by v4.17.4.
        var app_version = "4.17.4"
        app_version = app_version.replace("Dev", "")
        app_version = app_version.replace("Staging", "")

        default_version = app_version
        // With user_fr_enabled, the setup screen's profile image replaces the account photo even
        // when it is null, and a null value clears the picture below.
        if(HomeFragment.user_fr_enabled){
            url = SettingUpActivity.settingProfileimage
        }

        val nameTextView = requireView().findViewById<TextView>(R.id.nameTextView)
        nameTextView.text = name
        val emailTextView = requireView().findViewById<TextView>(R.id.emailTextView)
        emailTextView.text = email
        if(url != null){
            val profileImageView = requireView().findViewById<ImageView>(R.id.profileImageView)
            Glide.with(context!!).load(url).into(profileImageView)
        }else{
            val profileImageView = requireView().findViewById<ImageView>(R.id.profileImageView)
            // Resource id 0 clears the ImageView, so a photo loaded on an earlier resume does not
            // stay after the URL becomes null.
            profileImageView.setImageResource(0)
        }
        val versionTextView = requireView().findViewById<TextView>(R.id.versionTextView)
        versionTextView.text = resources.getString(R.string.app_name) + " v" + default_version

        if(accountLogout){
            // The flag is cleared before the click so that the next resume does not start sign-out
            // again.
            accountLogout = false

            val signoutTextView = requireView().findViewById<TextView>(R.id.signoutTextView)
            // performClick runs the sign-out listener set in onViewCreated, which wipes the local
            // records and calls the signout API.
            signoutTextView.performClick()
        }

    }

    /**
     * Builds up to two uppercase letters from a name. Empty or null gives an empty string. A
     * single word gives its first two letters, so Ann gives AN, and A gives A because substring(0,
     * 2) throws and the catch keeps the one-letter value. With spaces, the first letter of the
     * first word is paired with the first letter of each later word in turn, and the last word
     * wins: John Paul Smith gives JS. A trailing space alone leaves no second token, so "john "
     * gives JO.
     */
    private fun getInitialName(name: String?): String {
        var initial = ""

        if(name != null && name.isNotEmpty()){
            initial = name.substring(0, 1).toUpperCase()
            try{
                initial = name.substring(0, 2).toUpperCase()
            }catch (e: Exception){

            }

            try{

                if(name.contains(" ")){
                    val st = StringTokenizer(name, " ")

                    val firstName = st.nextToken()
                    // countTokens counts the tokens left after firstName, so the loop calls
                    // nextToken exactly that many times and never runs past the end.
                    val countToken = st.countTokens()

                    for(i in 0 until countToken){
                        val secondName = st.nextToken()

                        initial = (firstName.substring(0, 1).toUpperCase() + secondName.substring(0, 1).toUpperCase())
                    }
                }

            }catch (e: Exception){

            }

            return initial
        }else{
            return initial
        }
    }

    /**
     * Any failure signs out locally, whatever the api name. A success does so only for Logout; a
     * successful reply for any other api does nothing here.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if(success){
            val gson = GsonBuilder().create()
            // body().string() reads and consumes the response stream, so the body can only be read
            // once per response.
            val responseBody = response!!.body()!!.string()

            when(api){
                "Logout" -> {
                    trackEvent("Account", "Sign Out", null, null)

                    // The logout callback is empty, so the code goes on to clear the cart and
                    // finish without waiting for the result of logout.
                    AuthUser.current().logout { }
                    MarketplaceShoppingCartDataController.resetController()
                    val instanceId = FirebaseInstanceId.getInstance()
                    // The FCM token arrives asynchronously. Only after that can Voice.unregister
                    // run with the Twilio access token from HomeFragment and the token, so
                    // incoming calls stop on this device.
                    instanceId.getInstanceId().addOnSuccessListener(object: OnSuccessListener<InstanceIdResult> {
                        override fun onSuccess(result: InstanceIdResult) {
                            val token = result.token
                            Voice.unregister(HomeFragment.TWILIO_ACCESS_TOKEN, Voice.RegistrationChannel.FCM, token, unregistrationListener())

                        }
                    })

                    // finish runs right after the listener is attached, without waiting for it.
                    // The token lookup and voice unregistration complete after this screen has
                    // closed.
                    activity!!.finish()
                }
            }

        }else{
            // Same sequence as the Logout success branch: even when the server call fails, the
            // session, cart and voice registration are cleared on the device.
            trackEvent("Account", "Sign Out", null, null)

            AuthUser.current().logout { }
            MarketplaceShoppingCartDataController.resetController()
            val instanceId = FirebaseInstanceId.getInstance()
            instanceId.getInstanceId().addOnSuccessListener(object: OnSuccessListener<InstanceIdResult> {
                override fun onSuccess(result: InstanceIdResult) {
                    val token = result.token
                    Voice.unregister(HomeFragment.TWILIO_ACCESS_TOKEN, Voice.RegistrationChannel.FCM, token, unregistrationListener())

                }
            })

            activity!!.finish()
        }
    }

    /**
     * Both callbacks are empty, so this fragment does nothing with the result of voice
     * unregistration, whether it succeeds or fails.
     */
    private fun unregistrationListener(): UnregistrationListener {
        return object : UnregistrationListener {
            override fun onUnregistered(accessToken: String?, fcmToken: String?) {
            }

            override fun onError(error: RegistrationException, accessToken: String, fcmToken: String) {
            }
        }
    }
}
