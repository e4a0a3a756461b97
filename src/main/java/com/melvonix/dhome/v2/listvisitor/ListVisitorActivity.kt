/*
 * Shows the signed-in user's visitor passes for the selected residence and unit as one list with a
 * header row for each day, filtered by four tabs: all, checked in, upcoming and overtime. A
 * refresh builds three filter strings for the same cutoff time and sends each through
 * RetrofitListAPI.visitorTotalAPI with its own tag. onResponseAPI turns each response into rows
 * through visitorList, sorts the whole list and passes it to the adapter. The loadingPage flag and
 * the pendingVisitorResponses counter make the three requests one unit, so no new refresh or page
 * load starts until all three have answered. Much of the flow is steered by static fields on
 * HomeFragment, ListNotificationActivity, CreateMultipleVisitorStep1Activity and this class's
 * companion object.
 */
package com.melvonix.dhome.v2.listvisitor

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.createvisitor.CreateMultipleVisitorStep1Activity
import com.melvonix.dhome.v2.createvisitor.CreateVisitorDetailsActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.listnotification.ListNotificationActivity
import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.melvonix.dhome.v2.retrofitv2.Resource
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.TimeZone
import kotlinx.android.synthetic.main.v2_activity_listvisitor.*
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Every request started here names this activity as its callback, so each response comes back to
 * onResponseAPI together with the tag string it was sent with.
 */
class ListVisitorActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {
    /**
     * Set to the current date in onCreate's setup branch; every refresh path dereferences it with
     * !!, so that branch must have run first.
     */
    private var cal: Calendar? = null
    /**
     * Offset sent as the page argument. A value of 0 means a fresh load that clears every list,
     * and each scroll to the bottom adds 10, giving 0, 10, 20 and so on.
     */
    var visitorPage = 0
    /**
     * Shown only for loads after the first page and dismissed once the last of the three responses
     * has been handled.
     */
    private var progressDialog: PageProgressDialog? = null
    private lateinit var listVisitorAdapter: ListVisitorAdapter
    /**
     * Holds header rows and visitor rows together; after each response it is re-sorted by its sort
     * field and given to the adapter.
     */
    private val listVisitorObject: ArrayList<ListVisitorObject> = ArrayList()
    /**
     * Day labels that already have a header row, so each day gets exactly one header across all
     * three responses and all pages.
     */
    private val listHeader: ArrayList<String> = ArrayList()
    /**
     * One of "", "IN", "OUT" or "OVER". It is reapplied after every response, so the selected
     * tab's filter survives a reload.
     */
    private var filterString = ""
    /**
     * UUIDs already turned into rows, used to skip a pass that comes back in more than one
     * response or page; cleared only on a page 0 load.
     */
    private val addedList:ArrayList<String> = ArrayList()
    /**
     * Text views inside the custom tab views, filled by setupTabIcons and recoloured by the tab
     * listener.
     */
    private var tabText1: TextView? = null
    private var tabText2: TextView? = null
    private var tabText3: TextView? = null
    private var tabText4: TextView? = null
    /**
     * True from the start of refreshVisitor until all three responses have been handled; it blocks
     * both new refreshes and scroll paging.
     */
    private var loadingPage = false
    /**
     * Number of the three total responses still outstanding, set to 3 by refreshVisitor.
     */
    private var pendingVisitorResponses = 0

    /**
     * When the intent carries an "approved" extra, the try block passes the result to HomeFragment
     * and leaves at once. When it does not, getStringExtra returns null, registerCheck!! throws,
     * and the catch block runs the normal screen setup. So the catch block is the usual path, and
     * any other exception in the try also ends up there.
     */
    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_listvisitor)

        StatusBarUtil.setTransparent(this)
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        Calligrapher(this).setFont(this)

        try {
            val registerCheck = intent.getStringExtra("approved")
            HomeFragment.formVisitorMessage = intent.getStringExtra("message")
            // Any value that contains "true" in any letter case counts as approved;
            // formVisitorComing is set to true in both branches.
            if (registerCheck!!.lowercase(Locale.getDefault()).contains("true")) {
                HomeFragment.formVisitorComing = true
                HomeFragment.formVisitorStatus = true
            } else {
                HomeFragment.formVisitorComing = true
                HomeFragment.formVisitorStatus = false
            }
            // Leaves straight away; onBackPressed finishes the screen only when visitorUpdate is
            // false.
            onBackPressed()
        } catch (e: Exception) {
            changeIconColor(this, leftIcon, R.color.blackColor)
            leftIcon.setOnClickListener {
                onBackPressed()
            }

            backTextView.setOnClickListener {
                onBackPressed()
            }

            titleTextView.setText(R.string.title_visits)

            // The adapter is built over listVisitorObject; after each response onResponseAPI also
            // passes the list again through updateModel.
            listVisitorAdapter = ListVisitorAdapter(
                context= this,
                activity = this,
                data = listVisitorObject,
                recyclerView = recyclerView
            )
            recyclerView.layoutManager = LinearLayoutManager(
                this,
                RecyclerView.VERTICAL,
                false
            )
            recyclerView.adapter = listVisitorAdapter

            // The current date becomes the base for every query cutoff and is copied into the
            // companion's update fields.
            cal = Calendar.getInstance()
            updateYear = cal!!.get(Calendar.YEAR)
            updateMonth = cal!!.get(Calendar.MONTH)
            updateDay = cal!!.get(Calendar.DAY_OF_MONTH)

            // The spinner is hidden after 6000 ms whether or not loading has finished. If a load
            // is still running, refreshVisitor does nothing, but visitorPage has already been
            // reset to 0.
            swipeRefresh.setOnRefreshListener {
                Handler().postDelayed({
                    swipeRefresh.isRefreshing = false
                }, 6000)

                visitorPage = 0
                refreshVisitor(cal!!)
            }

            // Acts only when activated. It clears the marketplace and edit statics first so the
            // create flow starts a new pass rather than editing an earlier one.
            newVisitorButton.setOnClickListener {
                if (newVisitorButton.isActivated) {
                    CreateMultipleVisitorStep1Activity.marketplaceVisitPass = false
                    CreateMultipleVisitorStep1Activity.editVisitPass = false
                    CreateMultipleVisitorStep1Activity.editUUID = null
                    val intent = Intent(this, CreateMultipleVisitorStep1Activity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            }
            // Same handler as newVisitorButton, attached to the second button.
            newVisitorButton2.setOnClickListener {
                if (newVisitorButton2.isActivated) {
                    CreateMultipleVisitorStep1Activity.marketplaceVisitPass = false
                    CreateMultipleVisitorStep1Activity.editVisitPass = false
                    CreateMultipleVisitorStep1Activity.editUUID = null
                    val intent = Intent(this, CreateMultipleVisitorStep1Activity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            }

            // Activation comes from the manage permission, and any one of the four enabled flags
            // forces it on. If the result is not activated, both buttons are hidden.
            newVisitorButton.isActivated = HomeFragment.permissionManageVisitor
            newVisitorButton2.isActivated = HomeFragment.permissionManageVisitor
            if (HomeFragment.kipleOfficeEnabled || HomeFragment.kipleMallEnabled || HomeFragment.kipleBuildingEnabled || HomeFragment.kipleSchoolEnabled) {
                newVisitorButton.isActivated = true
                newVisitorButton2.isActivated = true
            }
            if (!newVisitorButton.isActivated) {
                newVisitorButton.visibility = View.GONE
                newVisitorButton2.visibility = View.GONE
            }
            // Load the next page once the scroll view reaches the bottom
            nestedScrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener {
                    // Only the scroll position is used; the other values are ignored.
                    v: NestedScrollView, _: Int, scrollY: Int, _: Int, _: Int ->
                val view: View = v.getChildAt(0)
                // diff is the largest possible scrollY, so paging fires only when the view reaches
                // the exact bottom. For example, a child of 2400 px in a 1600 px view gives diff
                // 800, and paging fires at scrollY 800.
                val diff: Int = view.measuredHeight - v.measuredHeight
                if (scrollY == diff && !loadingPage) {
                    // The offset moves before the call, so refreshVisitor sends the next 10-row
                    // window and keeps the rows already loaded, because the offset is no longer 0.
                    visitorPage += 10
                    refreshVisitor(cal!!)
                }
            })

            // In guest-register mode, or when no unit is selected, the list is skipped. The user
            // goes straight to the create flow if the visits menu is present and the button is
            // activated, and otherwise leaves.
            if (HomeFragment.defaultGuestRegister) {
                // Visits access is checked by searching the menu array's printed text for
                // "visits", the same check onResume uses.
                if (HomeFragment.menuArray.toString().lowercase(Locale.getDefault()).contains("visits")) {
                    if (newVisitorButton.isActivated) {
                        CreateMultipleVisitorStep1Activity.marketplaceVisitPass = false
                        CreateMultipleVisitorStep1Activity.editVisitPass = false
                        CreateMultipleVisitorStep1Activity.editUUID = null
                        val intent = Intent(this, CreateMultipleVisitorStep1Activity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        // Finishing here means that backing out of the create flow does not return
                        // to this list.
                        finish()
                    } else
                        onBackPressed()
                } else
                    onBackPressed()
            } else if (HomeFragment.selectedUnitUUID == "no_unit_uuid") {
                // Same access check and jump as in the guest-register branch above.
                if (HomeFragment.menuArray.toString().lowercase(Locale.getDefault()).contains("visits")) {
                    if (newVisitorButton.isActivated) {
                        CreateMultipleVisitorStep1Activity.marketplaceVisitPass = false
                        CreateMultipleVisitorStep1Activity.editVisitPass = false
                        CreateMultipleVisitorStep1Activity.editUUID = null
                        val intent = Intent(this, CreateMultipleVisitorStep1Activity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        finish()
                    } else
                        onBackPressed()
                } else
                    onBackPressed()
            } else {
                // The normal list path: tabs are built before any response can arrive, then either
                // a single pass from a notification is looked up or the full list is loaded.
                tabLayoutSetup()
                SetupActivity.logEvent(applicationContext, "home_visitors")
                // Opened from a notification, a lookup with the VisitorVIEW tag searches for that
                // one pass. onResponseAPI then opens its details, or falls back to the full list.
                if (ListNotificationActivity.notificationDetailsUUID != null) {
                    SetupActivity.refreshUUID(this)
                    val residenceUUID = HomeFragment.selectedResidenceUUID
                    val unitUUID = HomeFragment.selectedUnitUUID
                    val get_uuid = ListNotificationActivity.notificationDetailsUUID
                    val userUUID = DHomeAccountController.profile.uuid.toString()
                    // Limits results to this residence, this unit and valid passes. Within those,
                    // it keeps passes the user created as type User, every Guard pass, and Admin
                    // passes for the user's profile, plus the requested uuid.
                    val ownerCondition =
                        "((residence_uuid=" + residenceUUID + ") AND (unit_uuid=" + unitUUID + ") AND (status=VALID) AND (((created_by=" + userUUID + ") AND (type=User)) OR (type=Guard) OR ((type=Admin) AND (user_profile_uuid=" + userUUID + "))) AND (uuid=" + get_uuid + "))"
                    var query = ownerCondition
                    // With no unit, the unit clause is cut out entirely, leaving the residence and
                    // owner clauses. The three total queries below replace it with a created_by
                    // clause instead.
                    if (unitUUID == "no_unit_uuid")
                        query =
                            query.replace(" AND (unit_uuid=" + unitUUID + ")", "")
                    // This tag comes back as the api argument of onResponseAPI.
                    val api = "VisitorVIEW"
                    RetrofitListAPI.visitorTotalAPI(
                        context = this,
                        callBack = this,
                        filter = query,
                        progress = true,
                        totalString = api,
                        page = this.visitorPage
                    )
                } else {
                    visitorPage = 0
                    refreshVisitor(this.cal!!)
                }
                // Fetched alongside the list on every entry through the normal path.
                getVisitCategory()
            }
        }
    }

    /**
     * When a response tagged "VisitorCategory" passes BaseMarketplace.errorMessage, onResponseAPI
     * stores its raw body in allCategoryList.
     */
    private fun getVisitCategory() {
        RetrofitListAPI.visitorCategoryList(this, this)
    }

    /**
     * Leaves if visits access has gone. Otherwise it reloads from page 0 only when visitorUpdate
     * is set, clearing the flag first so the reload runs once.
     */
    override fun onResume() {
        super.onResume()
        if (!HomeFragment.menuArray.toString().lowercase(Locale.getDefault()).contains("visits")) {
            onBackPressed()
        } else {
            if (visitorUpdate) {
                visitorUpdate = false
                visitorPage = 0
                refreshVisitor(cal!!)
            }
        }
    }

    /**
     * While visitorUpdate is set, the first back press reloads the list instead of leaving. On
     * leaving, notificationDetailsUUID is cleared so a later visit does not reopen that pass.
     */
    override fun onBackPressed() {
        if (visitorUpdate) {
            visitorUpdate = false
            visitorPage = 0
            refreshVisitor(cal!!)
        } else {
            super.onBackPressed()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            ListNotificationActivity.notificationDetailsUUID = null
        }
    }

    /**
     * Does nothing while a load is running. A page 0 load clears rows, headers and seen UUIDs and
     * shows the skeleton; any later page shows a dialog and adds to the existing rows.
     */
    fun refreshVisitor(cal: Calendar) {
        if (!loadingPage) {
            loadingPage = true
            // Matches the three calls at the end; each response, whether it succeeds or fails,
            // takes one off this count.
            pendingVisitorResponses = 3
            if (visitorPage == 0) {
                showSkeleton(true)
                addedList.clear()
                listHeader.clear()
                listVisitorObject.clear()
            } else {
                progressDialog = PageProgressDialog.show(this)
            }
            val year = cal.get(Calendar.YEAR)
            val month = cal.get(Calendar.MONTH)
            val day = cal.get(Calendar.DAY_OF_MONTH)
            val calendar = Calendar.getInstance()
            // Sets year, month and day only, keeping the current time of day from getInstance, so
            // the cutoff is "now" on cal's date.
            calendar[year, month] = day
            // The local time is formatted, parsed back and formatted again in UTC. For example,
            // 10:00 local in a zone 8 hours ahead of UTC becomes 02:00, and 05:00 local becomes
            // 21:00 on the previous day.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            var date = dateFormat.format(calendar.time)
            val dateBefore = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val dateNow = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            dateNow.timeZone = TimeZone.getTimeZone("UTC")
            try {
                val dateBeforeI: Date = dateBefore.parse(date)
                date = dateNow.format(dateBeforeI.time)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            // Each call sends one request under its own tag: VisitorOVER, VisitorIN and
            // VisitorOUT.
            totalOvertime(date)
            totalCheckin(date)
            totalUpcoming(date)
        }
    }

    /**
     * Overtime means still checked in past the end. That covers one-time passes whose end_time is
     * before the cutoff with a latest scan of IN, and repeating passes, those with any weekday in
     * repeat_type, whose end_repeat_pass_date has passed while still IN.
     */
    private fun totalOvertime(getDate: String) {
        SetupActivity.refreshUUID(this)
        val profile = DHomeAccountController.profile
        val residenceUUID = HomeFragment.selectedResidenceUUID
        val unitUUID = HomeFragment.selectedUnitUUID
        val userUUID = profile.uuid.toString()
        val ownerCondition =
            "((residence_uuid=" + residenceUUID + ") AND (unit_uuid=" + unitUUID + ") AND (status=VALID) AND (((created_by=" + userUUID + ") AND (type=User)) OR (type=Guard) OR ((type=Admin) AND (user_profile_uuid=" + userUUID + "))) AND (end_time<" + getDate + ") AND (latest_scan_type=IN) AND (repeat_type=ONE_TIME))"
        var query = ownerCondition
        // With no unit, the unit clause becomes a created_by clause, so only passes this user
        // created match. For example, " AND (unit_uuid=no_unit_uuid)" becomes " AND
        // (created_by=<user uuid>)".
        if (unitUUID == "no_unit_uuid") {
            query = query.replace(
                " AND (unit_uuid=" + unitUUID + ")",
                " AND (created_by=" + userUUID + ")"
            )
        }
        val ownerCondition2 =
            "((residence_uuid=" + residenceUUID + ") AND (unit_uuid=" + unitUUID + ") AND (status=VALID) AND (((created_by=" + userUUID + ") AND (type=User)) OR (type=Guard) OR ((type=Admin) AND (user_profile_uuid=" + userUUID + "))) AND (latest_scan_type=IN) AND (end_repeat_pass_date<" + getDate + ") AND ((repeat_type LIKE %MON%) OR (repeat_type LIKE %TUE%) OR (repeat_type LIKE %WED%) OR (repeat_type LIKE %THU%) OR (repeat_type LIKE %FRI%) OR (repeat_type LIKE %SAT%) OR (repeat_type LIKE %SUN%)))"
        var query2 = ownerCondition2
        if (unitUUID == "no_unit_uuid")
            query2 = query2.replace(
                " AND (unit_uuid=" + unitUUID + ")",
                " AND (created_by=" + userUUID + ")"
            )
        // The one-time and repeating clauses are joined as "(A OR B)", so a single request returns
        // both kinds.
        query = "($query OR $query2)"
        val api = "VisitorOVER"
        RetrofitListAPI.visitorTotalAPI(
            context = this,
            callBack = this,
            filter = query,
            progress = true,
            totalString = api,
            page = this.visitorPage
        )
    }

    /**
     * Checked in means the latest scan is IN and the pass has not ended. That covers one-time
     * passes with no end_time or an end_time at or after the cutoff, and repeating passes whose
     * end_repeat_pass_date is at or after it.
     */
    private fun totalCheckin(getDate: String) {
        SetupActivity.refreshUUID(this)
        val residenceUUID = HomeFragment.selectedResidenceUUID
        val unitUUID = HomeFragment.selectedUnitUUID
        val userUUID = DHomeAccountController.profile.uuid.toString()
        val ownerCondition =
            "((residence_uuid=" + residenceUUID + ") AND (unit_uuid=" + unitUUID + ") AND (status=VALID) AND (((created_by=" + userUUID + ") AND (type=User)) OR (type=Guard) OR ((type=Admin) AND (user_profile_uuid=" + userUUID + "))) AND ((end_time is null) OR (end_time>=" + getDate + ")) AND (latest_scan_type=IN) AND (repeat_type=ONE_TIME))"
        var query = ownerCondition
        if (unitUUID == "no_unit_uuid") {
            query = query.replace(
                " AND (unit_uuid=" + unitUUID + ")",
                " AND (created_by=" + userUUID + ")"
            )
        }
        val ownerCondition2 =
            "((residence_uuid=" + residenceUUID + ") AND (unit_uuid=" + unitUUID + ") AND (status=VALID) AND (((created_by=" + userUUID + ") AND (type=User)) OR (type=Guard) OR ((type=Admin) AND (user_profile_uuid=" + userUUID + "))) AND (latest_scan_type=IN) AND (end_repeat_pass_date>=" + getDate + ") AND ((repeat_type LIKE %MON%) OR (repeat_type LIKE %TUE%) OR (repeat_type LIKE %WED%) OR (repeat_type LIKE %THU%) OR (repeat_type LIKE %FRI%) OR (repeat_type LIKE %SAT%) OR (repeat_type LIKE %SUN%)))"
        var query2 = ownerCondition2
        // Same unit-to-creator swap as for the one-time clause.
        if (unitUUID == "no_unit_uuid")
            query2 = query2.replace(
                " AND (unit_uuid=" + unitUUID + ")",
                " AND (created_by=" + userUUID + ")"
            )
        query = "($query OR $query2)"
        val api = "VisitorIN"
        RetrofitListAPI.visitorTotalAPI(
            context = this,
            callBack = this,
            filter = query,
            progress = true,
            totalString = api,
            page = this.visitorPage
        )
    }

    /**
     * Upcoming means not currently inside: the latest scan is OUT or missing. One-time passes must
     * also have checkpoint_times of 0 and no end_time or an end_time not yet passed; repeating
     * passes need end_repeat_pass_date at or after the cutoff. These rows are tagged "OUT".
     */
    private fun totalUpcoming(getDate: String) {
        SetupActivity.refreshUUID(this)
        val residenceUUID = HomeFragment.selectedResidenceUUID
        val unitUUID = HomeFragment.selectedUnitUUID
        val userUUID = DHomeAccountController.profile.uuid.toString()
        val ownerCondition =
            "((residence_uuid=" + residenceUUID + ") AND (unit_uuid=" + unitUUID + ") AND (status=VALID) AND (((created_by=" + userUUID + ") AND (type=User)) OR (type=Guard) OR ((type=Admin) AND (user_profile_uuid=" + userUUID + "))) AND ((end_time is null) OR (end_time>=" + getDate + ")) AND ((latest_scan_type=OUT) OR (latest_scan_type is null)) AND (checkpoint_times=0) AND (repeat_type=ONE_TIME))"
        var query = ownerCondition
        if (unitUUID == "no_unit_uuid") {
            query = query.replace(
                " AND (unit_uuid=" + unitUUID + ")",
                " AND (created_by=" + userUUID + ")"
            )
        }
        val ownerCondition2 =
            "((residence_uuid=" + residenceUUID + ") AND (unit_uuid=" + unitUUID + ") AND (status=VALID) AND (((created_by=" + userUUID + ") AND (type=User)) OR (type=Guard) OR ((type=Admin) AND (user_profile_uuid=" + userUUID + "))) AND ((latest_scan_type=OUT) OR (latest_scan_type is null)) AND (end_repeat_pass_date>=" + getDate + ") AND ((repeat_type LIKE %MON%) OR (repeat_type LIKE %TUE%) OR (repeat_type LIKE %WED%) OR (repeat_type LIKE %THU%) OR (repeat_type LIKE %FRI%) OR (repeat_type LIKE %SAT%) OR (repeat_type LIKE %SUN%)))"
        var query2 = ownerCondition2
        // Same unit-to-creator swap as for the one-time clause.
        if (unitUUID == "no_unit_uuid")
            query2 = query2.replace(
                " AND (unit_uuid=" + unitUUID + ")",
                " AND (created_by=" + userUUID + ")"
            )
        query = "($query OR $query2)"
        val api = "VisitorOUT"
        RetrofitListAPI.visitorTotalAPI(
            context = this,
            callBack = this,
            filter = query,
            progress = true,
            totalString = api,
            page = this.visitorPage
        )
    }

    /**
     * Tab positions 0 to 3 map to the filters "", "IN", "OUT" and "OVER", the same status strings
     * onResponseAPI gives to rows. Only selection is handled; reselecting a tab does nothing.
     */
    private fun tabLayoutSetup() {
        tabLayout.addTab(tabLayout.newTab())
        tabLayout.addTab(tabLayout.newTab())
        tabLayout.addTab(tabLayout.newTab())
        tabLayout.addTab(tabLayout.newTab())
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        setupTabIcons()

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        tabText1!!.setTextColor(resources.getColor(R.color.blackColor))
                        tabText2!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText3!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText4!!.setTextColor(resources.getColor(R.color.darkgreyColor))

                        // The "all" tab leaves visitorEmptyPage as the last tab set it. resetData
                        // comes before filter, the same order onResponseAPI uses.
                        filterString = ""
                        listVisitorAdapter.resetData()
                        listVisitorAdapter.filter.filter(filterString)
                    }
                    1 -> {
                        tabText1!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText2!!.setTextColor(resources.getColor(R.color.blackColor))
                        tabText3!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText4!!.setTextColor(resources.getColor(R.color.darkgreyColor))

                        visitorEmptyPage = getString(R.string.empty_checked_in)
                        filterString = "IN"
                        listVisitorAdapter.resetData()
                        listVisitorAdapter.filter.filter(filterString)
                    }
                    2 -> {
                        tabText1!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText2!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText3!!.setTextColor(resources.getColor(R.color.blackColor))
                        tabText4!!.setTextColor(resources.getColor(R.color.darkgreyColor))

                        visitorEmptyPage = getString(R.string.empty_upcoming)
                        filterString = "OUT"
                        listVisitorAdapter.resetData()
                        listVisitorAdapter.filter.filter(filterString)
                    }
                    3 -> {
                        tabText1!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText2!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText3!!.setTextColor(resources.getColor(R.color.darkgreyColor))
                        tabText4!!.setTextColor(resources.getColor(R.color.blackColor))

                        visitorEmptyPage = getString(R.string.empty_overtime)
                        filterString = "OVER"
                        listVisitorAdapter.resetData()
                        listVisitorAdapter.filter.filter(filterString)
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
     * Must run after the four addTab calls: getTabAt returns null for a missing tab, and
     * requireNonNull would then throw. Tab 0 starts black and the rest grey, matching the
     * listener's colours for position 0.
     */
    private fun setupTabIcons() {
        val view = LayoutInflater.from(this).inflate(R.layout.v2_tab_layout_view, null)
        tabText1 = view.findViewById(R.id.tabTextView)
        tabText1!!.setText(R.string.tab_all)
        tabText1!!.setTextColor(resources.getColor(R.color.blackColor))
        Objects.requireNonNull(tabLayout.getTabAt(0))!!.customView = view

        val view2 = LayoutInflater.from(this).inflate(R.layout.v2_tab_layout_view, null)
        tabText2 = view2.findViewById(R.id.tabTextView)
        tabText2!!.setText(R.string.tab_checked_in)
        tabText2!!.setTextColor(resources.getColor(R.color.darkgreyColor))
        Objects.requireNonNull(tabLayout.getTabAt(1))!!.customView = view2

        val view3 = LayoutInflater.from(this).inflate(R.layout.v2_tab_layout_view, null)
        tabText3 = view3.findViewById(R.id.tabTextView)
        tabText3!!.setText(R.string.tab_upcoming)
        tabText3!!.setTextColor(resources.getColor(R.color.darkgreyColor))
        Objects.requireNonNull(tabLayout.getTabAt(2))!!.customView = view3

        val view4 = LayoutInflater.from(this).inflate(R.layout.v2_tab_layout_view, null)
        tabText4 = view4.findViewById(R.id.tabTextView)
        tabText4!!.setText(R.string.tab_overtime)
        tabText4!!.setTextColor(resources.getColor(R.color.darkgreyColor))
        Objects.requireNonNull(tabLayout.getTabAt(3))!!.customView = view4

        Calligrapher(this).setFont(view)
        Calligrapher(this).setFont(view2)
        Calligrapher(this).setFont(view3)
        Calligrapher(this).setFont(view4)
    }

    /**
     * Parses server text as UTC and formats it in the device's default zone. For example, a start
     * at 16:30 UTC in a zone 8 hours ahead gives 00:30, so "dd MMM yyyy" names the next day. If
     * parsing fails, dateBeforeI stays null and the format call throws, which visitorList's catch
     * turns into a skipped row.
     */
    private fun changeTime(date: String, format: String): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        var dateBeforeI: Date? = null
        try {
            dateBeforeI = dateFormat.parse(date)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        val dateAfterF = SimpleDateFormat(format, Locale.US)
        return dateAfterF.format(dateBeforeI)
    }

    /**
     * Dispatches on the tag each request was sent with. Only the three total tags touch the shared
     * counter, so category and view responses never release loadingPage.
     */
    override fun onResponseAPI(
        response: Response<ResponseBody>?,
        api: String,
        success: Boolean
    ) {
        var responseBody: String
        if (success) {
            val gson: Gson = GsonBuilder().create()
            // The body can be read only once, so it is kept as text and parsed by each branch
            // below.
            responseBody = response!!.body()!!.string()
            if (api == "VisitorCategory") {
                val successCheck = BaseMarketplace.errorMessage(
                    context = this,
                    data = gson.fromJson(
                        responseBody,
                        RetrofitDataPOJOStatus::class.java
                    )
                )
                // A failed category check returns before the branches below, none of which match
                // this tag.
                if (!successCheck) {
                    return
                } else {
                    allCategoryList = responseBody
                }
            }
            // Handles the notification lookup once, clearing its UUID first. Each returned pass
            // opens its details screen and finishes this one; an empty result falls back to a page
            // 0 list load.
            if (api == "VisitorVIEW" && ListNotificationActivity.notificationDetailsUUID != null) {
                ListNotificationActivity.notificationDetailsUUID = null
                val pojo = gson.fromJson(responseBody, RetrofitPOJO::class.java)
                val myResource = pojo.resource!!
                for (objResource in myResource) {
                    CreateVisitorDetailsActivity.visitorDetailsUUID = objResource.uuid
                    val intent =
                        Intent(this, CreateVisitorDetailsActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    finish()
                }
                if (myResource.isEmpty()) {
                    visitorPage = 0
                    refreshVisitor(cal!!)
                }
            }
            // Each response tags its rows with the status that its tab filter matches.
            if (api == "VisitorIN" || api == "VisitorOUT" || api == "VisitorOVER") {
                val pojo = gson.fromJson(responseBody, RetrofitPOJO::class.java)
                val myResource = pojo.resource!!
                for (objResource in myResource) {
                    if (api == "VisitorIN")
                        visitorList(objResource, "IN")
                    if (api == "VisitorOUT")
                        visitorList(objResource, "OUT")
                    if (api == "VisitorOVER")
                        visitorList(objResource, "OVER")
                }

                // Re-sorting after every response merges the three responses into one descending
                // order, whatever order they arrive in.
                sortingObject(listVisitorObject, true)
                listVisitorAdapter.updateModel(listVisitorObject)
                listVisitorAdapter.notifyDataSetChanged()
                listVisitorAdapter.resetData()
                listVisitorAdapter.filter.filter(filterString)

                // An empty list hides the tabs and fades in the empty page. Otherwise the recycler
                // view fades in and newVisitorButton is shown, but both buttons stay hidden when
                // it is not activated.
                if (listVisitorObject.size == 0) {
                    tabLayout.visibility = View.GONE
                    animateReplaceSkeleton(empty_page_view)
                    newVisitorButton.visibility = View.GONE
                    if (!newVisitorButton.isActivated) {
                        newVisitorButton.visibility = View.GONE
                        newVisitorButton2.visibility = View.GONE
                    }
                } else {
                    tabLayout.visibility = View.VISIBLE
                    animateReplaceSkeleton(recyclerView)
                    empty_page_view.visibility = View.GONE
                    newVisitorButton.visibility = View.VISIBLE
                    if (!newVisitorButton.isActivated) {
                        newVisitorButton.visibility = View.GONE
                        newVisitorButton2.visibility = View.GONE
                    }
                }
                // The loading flag is released and the page dialog dismissed once all three
                // responses have been handled.
                pendingVisitorResponses--
                if (pendingVisitorResponses <= 0) {
                    loadingPage = false
                    if (progressDialog != null)
                        if (progressDialog!!.isShowing)
                            progressDialog!!.dismiss()
                }
            }
        } else {
            // If the notification lookup fails, the full list is loaded instead, and the UUID is
            // cleared so the lookup is not retried.
            if (api == "VisitorVIEW" && ListNotificationActivity.notificationDetailsUUID != null) {
                ListNotificationActivity.notificationDetailsUUID = null
                visitorPage = 0
                refreshVisitor(cal!!)
            }
            // A failed total still counts toward the three responses. When it is the last one, the
            // shimmer is stopped here, because the success path's fade-out never ran.
            if (api == "VisitorIN" || api == "VisitorOUT" || api == "VisitorOVER") {
                pendingVisitorResponses--
                if (pendingVisitorResponses <= 0) {
                    loadingPage = false
                    showSkeleton(false)
                    if (progressDialog != null)
                        if (progressDialog!!.isShowing)
                            progressDialog!!.dismiss()
                }
            }
            // Every failure, whatever its tag, is also passed on to
            // RetrofitListAPI.onErrorResponseAPI.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }

    /**
     * Compares the sort strings as text, and mod of -1 reverses the order. Text order equals time
     * order because "yyyy-MM-dd HH:mm:ss" has fixed-width fields, most significant first. Every
     * row that visitorList builds sets sort, so the !! holds.
     */
    private inner class SortingObject(desc: Boolean) :
        Comparator<ListVisitorObject> {
        private var mod = 1

        init {
            if (desc) mod = -1
        }

        override fun compare(arg0: ListVisitorObject, arg1: ListVisitorObject): Int {
            return mod * arg0.sort!!.compareTo(arg1.sort!!)
        }
    }

    /**
     * Showing removes the previous skeleton before inflating a new one, so repeated loads do not
     * stack copies. It also resets alpha to 1, undoing the fade from animateReplaceSkeleton.
     * Hiding only stops and hides the shimmer.
     */
    private fun showSkeleton(show: Boolean) {
        if (show) {
            skeletonLayout.removeAllViews()
            val inflater = this.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.v2_skeleton_listvisitor, null) as ViewGroup
            skeletonLayout.addView(view)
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
     * Fades the result in while the skeleton fades out over the same DashboardActivity.fadeTime,
     * then stops the shimmer once the fade ends.
     */
    private fun animateReplaceSkeleton(resultView: View) {
        resultView.visibility = View.VISIBLE
        resultView.alpha = 0f
        resultView.animate().alpha(1f).setDuration(DashboardActivity.fadeTime).start()

        skeletonLayout.animate()
            .alpha(0f)
            .setDuration(DashboardActivity.fadeTime)
            .withEndAction { showSkeleton(false) }
            .start()
    }

    private fun visitorList(objResource: Resource, status: String){
        // Adds at most one header and one visitor row for a resource. Any exception drops the
        // resource without a row; its UUID may already be in addedList by then, so later responses
        // skip it too.
        try {
            val getUUID = objResource.uuid
            //CHECK FOR DUPLICATE ITEM
            if (getUUID != null)
                // The duplicate check is a substring search over the list's printed form.
                if (addedList.toString().contains(getUUID))
                    return
            // A null UUID makes the !! throw, and the catch drops the resource.
            addedList.add(getUUID!!)

            val getCreatedAt = objResource.created_at
            val getUserProfileUUID = objResource.user_profile_uuid
            var getName = objResource.name
            val getPhoneNumber = objResource.phone_number
            val getEmail = objResource.email
            val getCarPlateNumber = objResource.car_plate_number
            val getRepeatType = objResource.repeat_type
            val getQRCode = objResource.qr_code
            val getStartTime = objResource.start_time
            val getEndTime = objResource.end_time
            val getCategory = objResource.category
            val getUrl = objResource.visitor_url
            var getVisitorTypeUUID = objResource.visitor_type_uuid
            val getICPassport = objResource.ic_passport
            // The day label uses the device's zone, so a pass near midnight UTC can fall under the
            // neighbouring day.
            var getDate = changeTime(objResource.start_time!!, "dd MMM yyyy")

            //IF NO ACTUAL NAME
            if (getName == null)
                getName = ""

            //ADDING TIME HEADER
            if (!listHeader.toString().contains(getDate)) {
                listHeader.add(getDate)
                val currentDate = Calendar.getInstance()
                val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
                val currentDateS = dateFormat.format(currentDate.time)
                // The header sorts at the end of its day, so in descending order it sits above all
                // of that day's rows.
                var sortingTime = changeTimeHeader(objResource.start_time, "yyyy-MM-dd") + " 23:59:59"
                if (currentDateS == getDate) {
                    getDate = "${getString(R.string.today)}, $getDate"
                    // Today's header is pinned above every other day. For example, "9999-99-99
                    // 23:59:59" sorts above any real date.
                    sortingTime = "9999-99-99 23:59:59"
                }
                // Header rows carry the type "header", the day label where visitor rows keep their
                // start time, and an empty status.
                listVisitorObject.add(
                    ListVisitorObject(
                        "header", null, null, null, null, null, null, null, getDate, null,
                        null, "", null, sortingTime, null, null, null
                    )
                )
            }

            //ADDING LIST ITEM
            var startDate = changeTimeHeader(objResource.start_time, "yyyy-MM-dd HH:mm:ss")
            val currentDate = Calendar.getInstance()
            val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.US)
            val currentDateS = dateFormat.format(currentDate.time)
            if (currentDateS == changeTime(objResource.start_time!!, "dd MMM yyyy"))
                // Today's rows share the "9999-99-99" prefix with today's header, so they sort
                // below it by time with the latest first. For example, "9999-99-99 14:00:00" sorts
                // above "9999-99-99 09:15:00".
                startDate = "9999-99-99 ${changeTimeHeader(objResource.start_time, "HH:mm:ss")}"

            listVisitorObject.add(
                ListVisitorObject(
                    getUUID,
                    getCreatedAt,
                    getUserProfileUUID,
                    getName,
                    getPhoneNumber,
                    getCarPlateNumber,
                    getRepeatType,
                    getQRCode,
                    getStartTime,
                    getEndTime,
                    getCategory,
                    status,
                    getUrl,
                    startDate,
                    getVisitorTypeUUID,
                    getEmail,
                    getICPassport
                )
            )
        } catch (e: Exception) {

        }
    }

    /**
     * Unlike changeTime, a parse failure here propagates to visitorList's catch.
     */
    @Throws(ParseException::class)
    private fun changeTimeHeader(date: String?, format: String): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val dateBeforeI = dateFormat.parse(date)
        val dateAfterF = SimpleDateFormat(format, Locale.US)
        return dateAfterF.format(dateBeforeI)
    }

    /**
     * Sorts the given list in place.
     */
    private fun sortingObject(
        itemObject: MutableList<ListVisitorObject>,
        descending: Boolean
    ) {
        Collections.sort(itemObject, SortingObject(descending))
    }

    /**
     * Shared across instances and with other screens; these values persist while the process
     * lives.
     */
    companion object {
        /**
         * Set to today's date in onCreate's setup branch.
         */
        var updateYear = 0

        var updateMonth = 0

        var updateDay = 0

        var updateCalendar = false

        /**
         * When set, the next onResume or back press reloads the list from page 0 and clears the
         * flag.
         */
        var visitorUpdate = false

        /**
         * Set by the checked-in, upcoming and overtime tabs to the matching empty-list text.
         */
        var visitorEmptyPage: String? = null

        /**
         * Raw JSON body of the last successful category response.
         */
        var allCategoryList = ""
    }
}
