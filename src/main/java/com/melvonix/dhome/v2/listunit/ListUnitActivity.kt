/*
 * Lets the user pick a property membership, or records an approval result passed in from another
 * screen. In onCreate, an intent carrying "approved" stores that result in HomeFragment's static
 * fields and leaves at once; any other launch builds the list, swipe-to-refresh, search filter and
 * add button. Each onResume shows a shimmer skeleton and asks RetrofitListAPI for all units, and
 * the reply comes back through onResponseAPI. That method turns non-school and school entries into
 * ListUnitObject rows, then fades the list in over the skeleton. When selectionUnit is set, it
 * instead writes the first suitable entry to DBOthers as the current selection and closes.
 */
package com.melvonix.dhome.v2.listunit

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.ErrorActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.addoffice.StaffInformationActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.sqlite.DBOthers
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import kotlinx.android.synthetic.main.v2_activity_listunit.*

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Acts as its own RetrofitCallAPI.CallBack, so every list request made here reports back through
 * onResponseAPI.
 */
class ListUnitActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    companion object {
        /**
         * Static and shared across instances; while true, the screen hides its content and
         * auto-selects an entry instead of showing a list. It is reset to false as soon as a
         * selection is stored.
         */
        var selectionUnit = false
    }

    /**
     * Assigned only on the list-setup path of onCreate, where it is bound to recyclerView.
     */
    private lateinit var listUnitAdapter: ListUnitAdapter
    /**
     * The same list instance is handed to the adapter, so onResponseAPI clears and refills it in
     * place rather than replacing it.
     */
    private var listUnitObject: ArrayList<ListUnitObject> = arrayListOf()

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_listunit)
        val activity = this@ListUnitActivity
        val ctx: Context = this
        StatusBarUtil.setTransparent(activity)

        // The light-status-bar flag exists from API 23 (M) onward; it makes the status bar icons
        // dark so they stay visible over the transparent bar set above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(ctx).setFont(this)

        allView.visibility = View.VISIBLE

        // In auto-select mode the content stays invisible, so only the skeleton shows until
        // onResponseAPI stores a choice and finishes.
        if (ListUnitActivity.selectionUnit) {
            allView.visibility = View.INVISIBLE
        }

        changeIconColor(ctx, leftIcon, R.color.blackColor)
        leftIcon.setOnClickListener {
            onBackPressed()
        }
        backTextView.setOnClickListener {
            onBackPressed()
        }
        titleTextView.text = getString(R.string.select_property)

        // When started with an approval result, record it and return at once;
        // otherwise (no extras) set up the unit list.
        try {
            // getStringExtra gives null when the extra is absent, so on a plain launch the
            // approved!! below throws and control moves to the catch block that sets up the list.
            val approved = intent.getStringExtra("approved")
            val message = intent.getStringExtra("message")
            // Runs before the approved check, so a plain launch also stores a null message.
            HomeFragment.formResidenceUnitMessage = message
            // Case-insensitive substring test: "TRUE" or "true" counts as approved, while "false"
            // or any other text records a rejected status. Both branches mark that a result is
            // present.
            if (approved!!.toLowerCase().contains("true") ){
                HomeFragment.formResidenceUnit = true
                HomeFragment.formResidenceUnitStatus = true
            } else{
                HomeFragment.formResidenceUnit = true
                HomeFragment.formResidenceUnitStatus = false
            }
            // Leaves with the fade transition from onBackPressed instead of showing the list.
            onBackPressed()
        } catch (e: Exception) {
            listUnitAdapter = ListUnitAdapter(ctx, activity, listUnitObject, recyclerView)
            recyclerView.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
            recyclerView.adapter = listUnitAdapter

            swipeRefresh.setOnRefreshListener {
                // Clears the refresh spinner after 6000 ms (6 s) whether or not the reply has
                // arrived; the skeleton shown next is what tracks the actual load.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        swipeRefresh.isRefreshing = false
                    }
                }, 6000)
                showSkeleton(true)
                RetrofitListAPI.allUnitAPI(
                    this@ListUnitActivity,
                    this,
                    null
                )
            }

            addOfficeButton.setOnClickListener {
                val intent = Intent(
                    this@ListUnitActivity,
                    StaffInformationActivity::class.java
                )
                // If StaffInformationActivity is already in the back stack, the activities above
                // it are cleared and that instance is reused.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }

            searchEdit.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(searchString: Editable) {}

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(searchString: CharSequence, start: Int, before: Int, count: Int) {
                    // Lower-casing the query here means the adapter's filter always receives
                    // lower-case text.
                    var searchStringLowerCase = searchString.toString().toLowerCase()
                    // Characters were removed (before > 0), so the adapter is reset before the
                    // new query is applied to it again.
                    if (before > 0) {
                        listUnitAdapter.resetData()
                    }
                    // Runs on every keystroke. After a deletion it runs on the data restored by
                    // resetData, so a shorter query can match entries that the longer one had
                    // removed.
                    listUnitAdapter.filter.filter(searchStringLowerCase)
                }
            })

            SetupActivity.refreshUUID(ctx)
        }
    }

    /**
     * Runs after onCreate and whenever the user comes back to this screen, for example from
     * StaffInformationActivity, so the list is fetched again each time.
     */
    override fun onResume() {
        super.onResume()
        showSkeleton(true)
        RetrofitListAPI.allUnitAPI(
            this@ListUnitActivity,
            this@ListUnitActivity,
            null
        )
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Shared exit path, used both by the back key and by the approval branch in onCreate.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {

        // Failed calls go to RetrofitListAPI.onErrorResponseAPI with the raw response; only
        // successful replies are parsed.
        if (success == true) {
            val gson = GsonBuilder().create()
            // The body stream can be read only once, so it is copied to a String before Gson
            // parses it.
            val convertToString = response!!.body()!!.string()

            // Only the "AllUnits" reply is handled; replies from any other api are ignored.
            if (api == "AllUnits") {

                val apiManageUnit = gson.fromJson(convertToString, RetrofitPOJO::class.java)
                // Removes the previous fetch's rows so a refresh replaces the list instead of
                // adding to it.
                listUnitObject.clear()

                // Both data.nonSchools and data.schools are expected in the reply, because each is
                // dereferenced with !!.
                for (i in apiManageUnit!!.data!!.nonSchools!!.indices) {

                    val membershipUUID = apiManageUnit.data!!.nonSchools!![i].membership_uuid
                    val residenceUUID = apiManageUnit.data!!.nonSchools!![i].residence_uuid
                    val residenceName = apiManageUnit.data!!.nonSchools!![i].residence_name
                    val unitUUID = apiManageUnit.data!!.nonSchools!![i].unit_uuid
                    val unitName = apiManageUnit.data!!.nonSchools!![i].unit_name
                    val blockUUID = apiManageUnit.data!!.nonSchools!![i].block_uuid
                    val blockName = apiManageUnit.data!!.nonSchools!![i].block
                    val floorUUID = apiManageUnit.data!!.nonSchools!![i].floor_uuid
                    val floorName = apiManageUnit.data!!.nonSchools!![i].floor
                    val permissionManageVisitor = apiManageUnit.data!!.nonSchools!![i].manage_visitors
                    val permissionManageBill = apiManageUnit.data!!.nonSchools!![i].manage_management_bills
                    val permissionManageUtility = apiManageUnit.data!!.nonSchools!![i].manage_utility_bills
                    val permissionManageBooking = apiManageUnit.data!!.nonSchools!![i].book_facilities
                    val permissionManageHousehold = apiManageUnit.data!!.nonSchools!![i].manage_household_members
                    val coverPhoto = apiManageUnit.data!!.nonSchools!![i].cover_photo
                    val type = apiManageUnit.data!!.nonSchools!![i].type
                    val staffStatus = apiManageUnit.data!!.nonSchools!![i].staff_status
                    val isDeleted = apiManageUnit.data!!.nonSchools!![i].is_deleted

                    // Only entries whose is_deleted is exactly 0 go on; a value of 1 or a null
                    // value skips the entry completely.
                    if (isDeleted == 0) {

                        // Each permission becomes "1" only when the server value is exactly 1, so
                        // null, 0 or 2 all become "0". The same rule is repeated for the four
                        // permissions below.
                        val permVisitor: String = if (permissionManageVisitor != null) {
                            if (permissionManageVisitor == 1) {
                                "1"
                            } else {
                                "0"
                            }
                        } else {
                            "0"
                        }

                        val permBill: String = if (permissionManageBill != null) {
                            if (permissionManageBill == 1) {
                                "1"
                            } else {
                                "0"
                            }
                        } else {
                            "0"
                        }

                        val permUtility: String = if (permissionManageUtility != null) {
                            if (permissionManageUtility == 1) {
                                "1"
                            } else {
                                "0"
                            }
                        } else {
                            "0"
                        }

                        val permBooking: String = if (permissionManageBooking != null) {
                            if (permissionManageBooking == 1) {
                                "1"
                            } else {
                                "0"
                            }
                        } else {
                            "0"
                        }

                        val permHousehold: String = if (permissionManageHousehold != null) {
                            if (permissionManageHousehold == 1) {
                                "1"
                            } else {
                                "0"
                            }
                        } else {
                            "0"
                        }

                        // A missing block or floor UUID is stored as an empty string, so DBOthers
                        // and ListUnitObject never receive null for these two fields.
                        val selectedBlockUUID: String = blockUUID ?: ""

                        val selectedFloorUUID: String = floorUUID ?: ""

                        if (staffStatus != null) {
                            // Case-insensitive substring match, so a status of "Approved"
                            // qualifies. Only the first matching non-school entry is used, because
                            // the method returns right after storing it.
                            if (staffStatus.toLowerCase().contains("approve") && ListUnitActivity.selectionUnit) {
                                ListUnitActivity.selectionUnit = false
                                HomeFragment.getrefreshApp = false
                                // Each key is deleted before it is inserted again, so DBOthers
                                // keeps exactly one value per key for the new selection.
                                val dbOthers =
                                    DBOthers(this@ListUnitActivity)
                                dbOthers.deleteRecord("selectedUUID")
                                dbOthers.deleteRecord("selectedResidenceUUID")
                                dbOthers.deleteRecord("selectedResidenceName")
                                dbOthers.deleteRecord("selectedUnitUUID")
                                dbOthers.deleteRecord("selectedUnitName")
                                dbOthers.deleteRecord("selectedBlockUUID")
                                dbOthers.deleteRecord("selectedBlockName")
                                dbOthers.deleteRecord("selectedFloorUUID")
                                dbOthers.deleteRecord("selectedFloorName")
                                dbOthers.deleteRecord("permissionManageVisitor")
                                dbOthers.deleteRecord("permissionManageBill")
                                dbOthers.deleteRecord("permissionManageUtility")
                                dbOthers.deleteRecord("permissionManageBooking")
                                dbOthers.deleteRecord("permissionManageHousehold")
                                dbOthers.insertRecord("selectedUUID", membershipUUID)
                                dbOthers.insertRecord("selectedResidenceUUID", residenceUUID)
                                dbOthers.insertRecord("selectedResidenceName", residenceName)
                                dbOthers.insertRecord("selectedUnitUUID", unitUUID)
                                dbOthers.insertRecord("selectedUnitName", unitName)
                                dbOthers.insertRecord("selectedBlockUUID", selectedBlockUUID)
                                dbOthers.insertRecord("selectedBlockName", blockName)
                                dbOthers.insertRecord("selectedFloorUUID", selectedFloorUUID)
                                dbOthers.insertRecord("selectedFloorName", floorName)
                                dbOthers.insertRecord("permissionManageVisitor", permVisitor)
                                dbOthers.insertRecord("permissionManageBill", permBill)
                                dbOthers.insertRecord("permissionManageUtility", permUtility)
                                dbOthers.insertRecord("permissionManageBooking", permBooking)
                                dbOthers.insertRecord("permissionManageHousehold", permHousehold)
                                // Closed before finish() so the database handle is released on
                                // this path too.
                                dbOthers.close()
                                HomeFragment.push_subscription = false
                                finish()
                                overridePendingTransition(0,0)
                                // Leaves before the list is updated and before the school loop
                                // runs; the activity is already finishing without an animation.
                                return
                            }
                        }

                        // A null residence name keeps an entry off the list, even though that same
                        // entry could still have been auto-selected above.
                        if (residenceName != null) {
                            if (staffStatus != null) {
                                if (staffStatus.toLowerCase().contains("reject")) {
                                    // Rejected memberships are never listed; "Rejected" matches
                                    // because the status is lower-cased first.
                                    continue
                                }
                            }

                            listUnitObject.add(
                                ListUnitObject(membershipUUID,
                                    residenceUUID,
                                    residenceName,
                                    unitUUID,
                                    unitName,
                                    selectedBlockUUID,
                                    blockName,
                                    selectedFloorUUID,
                                    floorName,
                                    coverPhoto,
                                    type,
                                    staffStatus,
                                    permVisitor,
                                    permBill,
                                    permUtility,
                                    permBooking,
                                    permHousehold
                                )
                            )
                        }
                    }
                }

                // Runs only when no approved non-school entry was auto-selected, so school
                // memberships come second both when choosing and in list order.
                for (i in apiManageUnit.data!!.schools!!.indices) {

                    val membershipUUID = apiManageUnit.data!!.schools!![i].parent_uuid
                    val residenceUUID = apiManageUnit.data!!.schools!![i].school_uuid
                    val residenceName = apiManageUnit.data!!.schools!![i].residence_name
                    val coverPhoto = apiManageUnit.data!!.schools!![i].cover_photo

                    // Here the staff status is not checked: in auto-select mode the first school
                    // entry is chosen whatever its other fields hold, as long as no non-school
                    // entry was chosen earlier.
                    if (selectionUnit) {
                        ListUnitActivity.selectionUnit = false
                        HomeFragment.getrefreshApp = false
                        val dbOthers = DBOthers(this@ListUnitActivity)
                        dbOthers.deleteRecord("selectedUUID")
                        dbOthers.deleteRecord("selectedResidenceUUID")
                        dbOthers.deleteRecord("selectedResidenceName")
                        dbOthers.deleteRecord("selectedUnitUUID")
                        dbOthers.deleteRecord("selectedUnitName")
                        dbOthers.deleteRecord("selectedBlockUUID")
                        dbOthers.deleteRecord("selectedBlockName")
                        dbOthers.deleteRecord("selectedFloorUUID")
                        dbOthers.deleteRecord("selectedFloorName")
                        dbOthers.deleteRecord("permissionManageVisitor")
                        dbOthers.deleteRecord("permissionManageBill")
                        dbOthers.deleteRecord("permissionManageUtility")
                        dbOthers.deleteRecord("permissionManageBooking")
                        dbOthers.deleteRecord("permissionManageHousehold")
                        dbOthers.insertRecord("selectedUUID", membershipUUID)
                        dbOthers.insertRecord("selectedResidenceUUID", residenceUUID)
                        dbOthers.insertRecord("selectedResidenceName", residenceName)
                        // The placeholder values match those used for listed school rows below, so
                        // later screens get the same values whether a school was picked by hand or
                        // automatically.
                        dbOthers.insertRecord("selectedUnitUUID", "no_unit_uuid")
                        dbOthers.insertRecord("selectedUnitName", "no_unit_name")
                        dbOthers.insertRecord("selectedBlockUUID", "no_block_uuid")
                        dbOthers.insertRecord("selectedBlockName", "no_block_name")
                        dbOthers.insertRecord("selectedFloorUUID", "no_floor_uuid")
                        dbOthers.insertRecord("selectedFloorName", "no_floor_name")
                        // Schools carry no permissions, so all five flags are stored as "0".
                        dbOthers.insertRecord("permissionManageVisitor", "0")
                        dbOthers.insertRecord("permissionManageBill", "0")
                        dbOthers.insertRecord("permissionManageUtility", "0")
                        dbOthers.insertRecord("permissionManageBooking", "0")
                        dbOthers.insertRecord("permissionManageHousehold", "0")
                        dbOthers.close()
                        HomeFragment.push_subscription = false
                        finish()
                        overridePendingTransition(0,0)
                        return
                    }

                    if (residenceName != null) {
                        // Every school row is listed with type "school" and status "approve",
                        // because the reply carries no status for schools.
                        listUnitObject.add(
                            ListUnitObject(membershipUUID,
                                residenceUUID,
                                residenceName,
                                "no_unit_uuid",
                                "no_unit_name",
                                "no_block_uuid",
                                "no_block_name",
                                "no_floor_uuid",
                                "no_floor_name",
                                coverPhoto,
                                "school",
                                "approve",
                                "0",
                                "0",
                                "0",
                                "0",
                                "0"
                            )
                        )
                    }
                }

                // The adapter gets the refilled list before notifyDataSetChanged, so an active
                // search filter works on the new data.
                listUnitAdapter.updateModel(listUnitObject)
                listUnitAdapter.notifyDataSetChanged()

                // Fades the list in and the skeleton out; the skeleton is stopped only once that
                // fade has ended.
                animateReplaceSkeleton(recyclerView)

                // Checked after filtering, so a reply that has only deleted or rejected entries
                // still leads to the error screen. Example: two units, one with is_deleted 1 and
                // one rejected, give an empty list.
                if (listUnitObject.isEmpty()){
                    ErrorActivity.startActivity(this, getString(R.string.message_no_membership))
                    finish()
                }
            }
        }
        else {
            RetrofitListAPI.onErrorResponseAPI(
                this,
                this,
                response
            )
        }
    }

    /**
     * Called before each fetch with true, and with false once the fade ends. Passing false only
     * stops and hides the shimmer; the skeleton layout itself is left as is.
     */
    fun showSkeleton(show: Boolean) {
        if (show) {
            // Removes the skeleton from an earlier call so repeated refreshes do not stack copies.
            skeletonLayout.removeAllViews()
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated with a null parent because it is attached by addView on the next line.
            val skeletonView: ViewGroup = inflater.inflate(R.layout.v2_skeleton_listunit, null) as ViewGroup
            skeletonLayout.addView(skeletonView)
            shimmerSkeleton.visibility = View.VISIBLE
            shimmerSkeleton.startShimmerAnimation()
            skeletonLayout.visibility = View.VISIBLE
            // Cancels any running fade-out so the alpha reset below sticks. A cancelled
            // ViewPropertyAnimator does not run its end action, so a pending showSkeleton(false)
            // from the earlier fade does not fire.
            skeletonLayout.animate().cancel()
            skeletonLayout.alpha = 1F
            // Draws the skeleton above the list while loading.
            skeletonLayout.bringToFront()
        }
        else {
            shimmerSkeleton.stopShimmerAnimation()
            shimmerSkeleton.visibility = View.GONE
        }
    }

    private fun animateReplaceSkeleton(resultView: View) {
        /**
         * What happen here is that we are fading in the result view
         * and at the same time we are fading out the skeleton view.
         * After the skeleton view is totally invisible, we stop the
         * shimmer and set the shimmerlayout visibility to GONE so
         * it will not block any touch events
         */

        resultView.visibility = View.VISIBLE
        // Set to zero first so the fade always starts from fully transparent, even if the list was
        // already visible from an earlier load.
        resultView.alpha = 0F
        resultView.animate().alpha(1F).setDuration(DashboardActivity.fadeTime).start()
        // Both animations use the same DashboardActivity.fadeTime, so the two views cross-fade in
        // step.
        skeletonLayout.animate().alpha(0F).setDuration(DashboardActivity.fadeTime).withEndAction(object:
            Runnable {
            override fun run() {
                showSkeleton(false)
            }
        }).start()
    }
}
