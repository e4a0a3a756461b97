/*
 * Shows the household members of the selected residence and unit, and lets the owner switch their
 * resident status or open the add/edit member screen. Each onResume shows a skeleton and asks
 * RetrofitListAPI for the household list. The reply comes back in onResponseAPI, which rebuilds
 * the member rows, fills the owner header and the shared member arrays of
 * EditHouseHoldAddMemberActivity, then fades the skeleton out. Member details reach the add/edit
 * screen through that activity's companion fields, which are set just before it starts. Toggling
 * the resident checkboxes after the list has loaded sends a resident update for the owner's row.
 */
package com.melvonix.dhome.v2.edit

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitHouseHold
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import kotlinx.android.synthetic.main.v2_activity_edithousehold.*

import okhttp3.ResponseBody

import retrofit2.Response

import java.util.StringTokenizer

class EditHouseHoldActivity : DHomeBaseActivity(),
    RetrofitCallAPI.CallBack {

    /**
     * Null until the owner's row is loaded or a checkbox changes it; checkResident sends nothing
     * while it is null.
     */
    private var primaryResident: Boolean? = null
    /**
     * Gate that keeps the checkbox changes made while loading the list from being sent as a
     * resident update.
     */
    private var changeResident: Boolean = false
    /**
     * Uuid of the current user's primary household row, sent with each resident update.
     */
    private var changeUuid: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_edithousehold)
        StatusBarUtil.setTransparent(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)
        changeIconColor(this, leftIcon, R.color.blackColor)
        leftIcon!!.setOnClickListener { onBackPressed() }

        backTextView.setOnClickListener {
            onBackPressed()
        }

        titleTextView.visibility = View.GONE
        // Both boxes mirror each other, so toggling either one ends up here: nonresident sets this
        // box to its opposite, which fires this listener.
        residentCheckBox.setOnCheckedChangeListener { _, b ->
            nonresidentCheckBox.isChecked = !b
            // Set before checkResident so the request carries the newly chosen value.
            primaryResident = b
            checkResident()
        }
        nonresidentCheckBox.setOnCheckedChangeListener { _, b ->
            residentCheckBox.isChecked = !b
        }

        addButton.setOnClickListener {
            if (addButton.isActivated) {
                // These companion fields are what the add/edit screen reads, so clearing them
                // opens it as a blank new member rather than the last edited one.
                EditHouseHoldAddMemberActivity.uuidMember = ""
                EditHouseHoldAddMemberActivity.nameMember = ""
                EditHouseHoldAddMemberActivity.mobileMember = ""
                EditHouseHoldAddMemberActivity.emailMember = ""
                EditHouseHoldAddMemberActivity.epassMember = false
                EditHouseHoldAddMemberActivity.mBillMember = false
                EditHouseHoldAddMemberActivity.uBillMember = false

                val intent = Intent(this, EditHouseHoldAddMemberActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }

        SetupActivity.logEvent(applicationContext, "edit_member_view")
    }

    /**
     * Reloads the list each time the screen comes back to the foreground, for example after
     * returning from the add/edit member screen.
     */
    override fun onResume() {
        super.onResume()
        refreshHouseHold()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun checkResident(){
        // The first call after a reload only arms the gate, so a programmatic check from
        // onResponseAPI sends nothing; later user toggles call residentHouseHold.
        if(primaryResident != null && changeResident ){
            RetrofitListAPI.showErrorMessage = true
            RetrofitListAPI.residentHouseHold(this, this, changeUuid, primaryResident!!, true)
        }
        changeResident = true
    }

    private fun refreshHouseHold() {

        showSkeleton(true)
        SetupActivity.refreshUUID(this)
        val residence_uuid = HomeFragment.selectedResidenceUUID
        val unit_uuid = HomeFragment.selectedUnitUUID
        // The uuids are pasted straight into the filter string sent to residencehouseholdAPI.
        var queryStr = "((deleted_at is null) AND (residence_uuid=$residence_uuid) AND (unit_uuid=$unit_uuid))"

        // without a unit, the query is not limited to a single unit
        if (unit_uuid == "no_unit_uuid"){
            // For residence r1 with no unit, the filter becomes ((deleted_at is null) AND
            // (residence_uuid=r1)).
            val curString = " AND (unit_uuid=$unit_uuid)"
            queryStr = queryStr.replace(curString,"")
        }

        RetrofitListAPI.residencehouseholdAPI(this, this, queryStr, false)
    }

    /**
     * Gives two capital letters for the avatar: "ann" gives AN, "ann lee" gives AL, and "ann bo
     * lee" gives AL, since each loop pass overwrites the result with the first word's initial plus
     * the next token's initial, ending on the last word.
     */
    private fun getInitialName(name: String?): String {
        if (name.isNullOrEmpty()) return ""
        var initial = name.substring(0, 1).toUpperCase()
        // A one-letter name makes substring(0, 2) throw; the empty catch then keeps the single
        // initial, so "a" gives A.
        try {
            initial = name.substring(0, 2).toUpperCase()

            if (name.contains(" ")) {
                val tokenizer = StringTokenizer(name, " ")
                var first = tokenizer.nextToken()
                val max = tokenizer.countTokens()
                for (i in 0 until max) {
                    first = first.substring(0, 1).toUpperCase()
                    val lastName = tokenizer.nextToken()
                    val last = lastName.substring(0, 1).toUpperCase()
                    initial = first.plus(last)
                }
            }

        } catch (exception: Exception) {

        }
        return initial
    }

    override fun onResponseAPI(successResponse: Response<ResponseBody>?, api: String, success: Boolean) {

        if (success) {
            val gson = GsonBuilder().create()
            // The body can be read only once, so it is read here as a string before the api name
            // is checked.
            val body = successResponse?.body()!!.string()

            if (api == "HouseHold") {

                try {
                    // Returns before touching any view if the layout is gone, as can happen when a
                    // reply arrives after the screen has closed.
                    if (relativeLayout == null) return
                    val household = gson.fromJson(body, RetrofitHouseHold::class.java)

                    // Everything built by a previous load is reset first, so repeated onResume
                    // calls do not duplicate rows or keep stale owner state.
                    householdLinearLayout.removeAllViews()
                    ownerRelativeLayout.visibility = View.GONE
                    addButton.isActivated = false
                    addButton.visibility = View.GONE

                    // These shared arrays are refilled from this reply: the phones of every member
                    // with a profile, plus the uuids and phones of inactive members.
                    EditHouseHoldAddMemberActivity.addedMemberArray.clear()
                    EditHouseHoldAddMemberActivity.deactivatedUUIDMemberArray.clear()
                    EditHouseHoldAddMemberActivity.deactivatedMemberArray.clear()
                    // Reset so the checkbox changes made below for the owner row do not trigger a
                    // resident update.
                    changeResident = false
                    // Owner uuid taken from the first active primary membership with a profile, or
                    // empty if there is none; it decides below whether rows get an edit label.
                    var primary = household.resource!!.firstOrNull {
                        it.membership_type == "primary" && it.is_active == true &&
                            it.user_profiles_by_user_profile_uuid != null
                    }?.user_profile_uuid ?: ""
                    for (i in household.resource!!.indices) {
                        val resource = household.resource!![i]
                        val uuid = resource.uuid
                        val user_profile_uuid = resource.user_profile_uuid
                        val membership_type = resource.membership_type
                        val is_resident = resource.is_resident
                        val is_active = resource.is_active?:false
                        val fr_photo_url = resource.fr_photo_url
                        val manage_management_bills = resource.manage_management_bills
                        val manage_utility_bills = resource.manage_utility_bills
                        val manage_visitors = resource.manage_visitors

                        val userProfile = resource.user_profiles_by_user_profile_uuid

                        if (userProfile != null) {
                            val name = userProfile.name
                            val email = userProfile.email
                            val phone = userProfile.phone
                            if (phone != null) EditHouseHoldAddMemberActivity.addedMemberArray.add(phone)

                            // Inactive members are only recorded in the shared arrays and get no
                            // visible row.
                            if (!is_active) {
                                EditHouseHoldAddMemberActivity.deactivatedUUIDMemberArray.add(uuid!!)
                                if (phone != null) EditHouseHoldAddMemberActivity.deactivatedMemberArray.add(phone)
                            }


                            if (is_active && householdLinearLayout != null) {
                                val inflater =
                                    getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                                val view = inflater.inflate(
                                    R.layout.v2_view_household,
                                    householdLinearLayout,
                                    false
                                )
                                val profileTextView =
                                    view.findViewById<View>(R.id.profileTextView) as TextView
                                val profileImageView =
                                    view.findViewById<View>(io.dhome.android.R.id.profileImageView) as ImageView
                                val nameTextView = view.findViewById<View>(io.dhome.android.R.id.nameTextView) as TextView
                                val typeTextView = view.findViewById<View>(R.id.typeTextView) as TextView
                                val editLabel = view.findViewById<View>(R.id.editLabel) as TextView

                                if (fr_photo_url != null) {
                                    Glide.with(this).load(fr_photo_url).into(
                                        profileImageView
                                    )
                                }

                                profileTextView.text = getInitialName(name)
                                nameTextView.text = name

                                // Each click copies this row's values into the add/edit screen's
                                // companion fields before starting it, so that screen opens with
                                // this member.
                                editLabel.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View) {
                                        EditHouseHoldAddMemberActivity.uuidMember = uuid
                                        EditHouseHoldAddMemberActivity.nameMember = name
                                        EditHouseHoldAddMemberActivity.mobileMember = phone
                                        EditHouseHoldAddMemberActivity.emailMember = email
                                        EditHouseHoldAddMemberActivity.epassMember = manage_visitors
                                        EditHouseHoldAddMemberActivity.mBillMember = manage_management_bills
                                        EditHouseHoldAddMemberActivity.uBillMember = manage_utility_bills

                                        val intent = Intent(
                                            this@EditHouseHoldActivity,
                                            EditHouseHoldAddMemberActivity::class.java
                                        )
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        startActivity(intent)
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                                    }
                                })

                                householdLinearLayout.addView(view)

                                val profileUuid = DHomeAccountController.profile.uuid.toString()
                                // The header is filled only for the row where the signed-in
                                // profile is the primary member.
                                if (user_profile_uuid!! == profileUuid && ownerImageView != null && membership_type == "primary") {
                                    ownerRelativeLayout.visibility = View.VISIBLE
                                    if (fr_photo_url != null) {
                                        Glide.with(this).load(fr_photo_url)
                                            .into(ownerImageView)
                                    }
                                    onwerTextView.text = getInitialName(name)
                                    ownerName.text = name + " " + getString(R.string.you)

                                    // Checking a box here can fire the checkbox listeners, but
                                    // changeResident is still false at this point, so no update is
                                    // sent.
                                    if (is_resident!!) {
                                        residentCheckBox.isChecked = true
                                    } else {
                                        nonresidentCheckBox.isChecked = true
                                    }
                                    addButton.isActivated = true
                                    addButton.visibility = View.VISIBLE

                                    // Sets both boxes explicitly and arms changeResident, so only
                                    // the user's later toggles send updates.
                                    if(is_resident){
                                        residentCheckBox.isChecked = true
                                        nonresidentCheckBox.isChecked = false
                                        changeResident = true
                                    }else{
                                        residentCheckBox.isChecked = false
                                        nonresidentCheckBox.isChecked = true
                                        changeResident = true
                                    }

                                    primaryResident = is_resident
                                    changeUuid = uuid!!

                                }

                                // primary holds the owner uuid found before the rows are built.
                                // Rows show the edit label only when the current user is that
                                // owner.
                                if (primary != profileUuid) {
                                    editLabel.visibility = View.GONE
                                }

                                // Users with household permission get the add button even when
                                // they are not the owner.
                                if (HomeFragment.permissionManageHousehold) {
                                    addButton.isActivated = true
                                    addButton.visibility = View.VISIBLE
                                }

                                if (membership_type == "member") {
                                    typeTextView.text = "Member"
                                }

                                // The admin membership type is labelled Tenant.
                                if (membership_type == "admin") {
                                    typeTextView.text = "Tenant"
                                }

                                if (membership_type == "primary") {
                                    editLabel.visibility = View.GONE
                                    typeTextView.text = getString(R.string.owner)
                                    // Reassigning primary affects the edit-label check only for
                                    // rows that come after this one.
                                    primary = user_profile_uuid
                                }
                            }
                        }
                    }

                    // Runs once, after every row has been added, so the list appears in a single
                    // fade.
                    animateReplaceSkeleton(relativeLayout)

                } catch (exception: Exception) {
                    // On any parse or view error the skeleton is still faded out, showing whatever
                    // rows were added before the failure.
                    if (relativeLayout != null) animateReplaceSkeleton(relativeLayout)
                }

            } else if (api == "ResidentHouseHold") {

            }

        } else {
            // Failed calls are passed to the shared error handler along with the raw response.
            RetrofitListAPI.onErrorResponseAPI(this, this, successResponse)
        }
    }

    private fun showSkeleton(show: Boolean){
        if (show) {
            // Old skeleton content is removed first, so repeated refreshes do not stack skeleton
            // copies.
            skeletonLayout.removeAllViews()
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.v2_skeleton_edithousehold, null) as ViewGroup
            skeletonLayout.addView(view)
            shimmerSkeleton.visibility = View.VISIBLE
            shimmerSkeleton.startShimmerAnimation()
            skeletonLayout.visibility = View.VISIBLE
            skeletonLayout.alpha = 1.0f
            // Raised above the content so it covers the list until animateReplaceSkeleton fades it
            // away.
            skeletonLayout.bringToFront()
        }else{
            shimmerSkeleton.stopShimmerAnimation()
            shimmerSkeleton.visibility = View.GONE
        }
    }

    /**
     * Cross-fades the result in and the skeleton out over DashboardActivity.fadeTime; the shimmer
     * stops only when the skeleton fade ends.
     */
    private fun animateReplaceSkeleton(resultView: View){
        resultView.visibility = View.VISIBLE
        resultView.alpha = 0.0f
        resultView.animate().alpha(1.0f).setDuration(DashboardActivity.fadeTime).start()
        skeletonLayout.animate().alpha(0.0f).setDuration(DashboardActivity.fadeTime).withEndAction {
            showSkeleton(false)
        }.start()
    }
}
