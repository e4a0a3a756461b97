/*
 * Shows a unit's car plates split into a permanent list and a temporary list, plus a horizontal
 * strip of tickets, and reloads them from the server each time the screen resumes. refreshParking
 * shows a shimmer skeleton, builds a filter condition and sends two list requests. onResponseAPI
 * tells the two replies apart by their api name, rebuilds the backing lists, toggles the empty
 * views and notifies the adapters. The parking reply also sets limitParking, which the add button
 * reads to choose between opening AddCarplateActivity and showing a limit dialog. The shared
 * refreshList flag makes a back press reload the lists once instead of leaving.
 */
package com.melvonix.dhome.v2.parking.klive

import android.content.Context
import android.content.Intent
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJODataArray
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import kotlinx.android.synthetic.main.v2_activity_listcarplate.*

import okhttp3.ResponseBody

import retrofit2.Response

class ListCarplateActivity: DHomeBaseActivity(), RetrofitCallAPI.CallBack{

    private lateinit var ticketAdapter: TicketAdapter
    /**
     * Backs TicketAdapter. A successful TicketList reply clears and refills it; a failed one
     * leaves the earlier contents in place.
     */
    private val ticketObject = ArrayList<TicketObject>()

    private lateinit var mainListCarplateAdapter: MainListCarplateAdapter
    private lateinit var tempListCarplateAdapter: TempListCarplateAdapter
    /**
     * Main holds records whose valid_type is 0 and temp holds those with valid_type 1. A record
     * with any other valid_type goes into neither list.
     */
    private val mainCarplateObject = ArrayList<ListCarplateObject>()
    private val tempCarplateObject = ArrayList<ListCarplateObject>()

    /**
     * When true, the add button shows the limit dialog instead of opening the add screen. Only
     * onResponseAPI sets it.
     */
    private var limitParking = false

    companion object{
        /**
         * Companion fields are shared by every instance. refreshList is read and cleared in
         * onBackPressed.
         */
        var refreshList = false
        var tempTicketData: String? = null
        var carLockBoolean: Boolean? = false

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_listcarplate)
        StatusBarUtil.setTransparent(this)
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23 (M), so on older devices the
        // transparent status bar keeps its default icon colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        Calligrapher(this).setFont(this)

        changeIconColor(this, leftIcon, R.color.blackColor)
        leftIcon.setOnClickListener{
            onBackPressed()
        }
        backTextView.setOnClickListener{
            onBackPressed()
        }

        titleTextView.visibility = View.GONE

        //initRecyclerView
        ticketAdapter = TicketAdapter(this, this, ticketObject, ticketRecyclerView)
        ticketRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        ticketRecyclerView.adapter = ticketAdapter
        ticketRecyclerView.isNestedScrollingEnabled = false

        mainListCarplateAdapter = MainListCarplateAdapter(this, this, mainCarplateObject, mainRecyclerView)
        mainRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mainRecyclerView.adapter = mainListCarplateAdapter
        mainRecyclerView.isNestedScrollingEnabled = false

        tempListCarplateAdapter = TempListCarplateAdapter(this, this, tempCarplateObject, mainRecyclerView)
        tempRecyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        tempRecyclerView.adapter = tempListCarplateAdapter
        tempRecyclerView.isNestedScrollingEnabled = false

        addButton.setOnClickListener {
            if(!limitParking){
                val intent = Intent(this, AddCarplateActivity::class.java)
                // FLAG_ACTIVITY_CLEAR_TOP reuses an AddCarplateActivity already in the task and
                // drops the activities above it, rather than stacking a second copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
            else{
                openAlert()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the add screen shows the new plate without a
        // manual reload.
        refreshParking()
    }

    override fun onBackPressed() {
        // While refreshList is set, the first back press only clears the flag and reloads. The
        // next back press finishes the screen.
        if(refreshList){
            refreshList = false
            refreshParking()
        }
        else {
            super.onBackPressed()
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
    }

    private fun refreshParking(){
        showSkeleton(true)
        // Called before the selected residence and unit UUIDs are read from HomeFragment.
        SetupActivity.refreshUUID(this)
        val residenceUUID = HomeFragment.selectedResidenceUUID
        val unitUUID = HomeFragment.selectedUnitUUID
        // For a unit UUID of abc the condition becomes "((unit_uuid=abc) AND (deleted_at is NULL)
        // AND (is_deleted=0))".
        var condition = "((unit_uuid="+unitUUID+") AND (deleted_at is NULL) AND (is_deleted=0))"

        if(unitUUID == "no_unit_uuid"){
            // The replace removes the unit clause, leaving "((deleted_at is NULL) AND
            // (is_deleted=0))", so the list is not filtered by unit.
            condition = condition.replace("(unit_uuid="+unitUUID+") AND ", "")
        }

        // The two requests run independently, and their replies may arrive in either order. Each
        // reply is routed by its api name in onResponseAPI.
        RetrofitListAPI.parkingListAPI(this, this, condition, false)
        RetrofitListAPI.ticketListAPI(this, this, false)
    }

    /**
     * Handles the replies to both requests from refreshParking. It matches on the api string, so
     * any other api name changes nothing here.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if(success) {
            val gson = GsonBuilder().create()
            // The body is read once as a string and used by whichever branch matches api.
            val loginResponse = response!!.body()!!.string()
            if (api == "ParkingList") {
                mainCarplateObject.clear()
                tempCarplateObject.clear()
                // Reset before the new count is checked below, so a shorter list can lift an
                // earlier limit.
                limitParking = false

                val data: RetrofitPOJO = gson.fromJson(loginResponse, RetrofitPOJO::class.java)!!
                for (x in 0 until data.resource!!.size) {

                    val uuid = data.resource!![x].uuid
                    val faceId = data.resource!![x].lpr_inserted_id
                    val carplateNo = data.resource!![x].car_plate_no
                    val validFrom =  data.resource!![x].valid_from
                    val validUntil =  data.resource!![x].valid_until
                    val visitor = data.resource!![x].is_visitor
                    val status = data.resource!![x].active_flag
                    val tempCarplate = data.resource!![x].valid_type

                    //TEMP Carplate.
                    if(tempCarplate == 1){
                        tempCarplateObject.add(ListCarplateObject(data.resource!![x]))
                    }

                    //Main Carplate.
                    if(tempCarplate == 0){
                        mainCarplateObject.add(ListCarplateObject(data.resource!![x]))
                    }
                }

                //Animate Out Skeleton and Show Content.
                animateReplaceSkeleton(carplateView)
                //Modify empty text.
                if(mainCarplateObject.size == 0){
                    mainEmptyView.visibility = View.VISIBLE
                }
                else{
                    mainEmptyView.visibility = View.GONE
                }

                if(tempCarplateObject.size == 0){
                    tempEmptyView.visibility = View.VISIBLE
                }
                else{
                    tempEmptyView.visibility = View.GONE
                }

                mainListCarplateAdapter.updateModel(mainCarplateObject)
                tempListCarplateAdapter.updateModel(tempCarplateObject)
                mainListCarplateAdapter.notifyDataSetChanged()
                tempListCarplateAdapter.notifyDataSetChanged()

                // The count covers every returned record, including those in neither list. With a
                // limit of 3, three records set limitParking and two do not. A null limit never
                // blocks adding.
                if(HomeFragment.kliveParkLimit != null && data.resource!!.size.toLong() >= HomeFragment.kliveParkLimit!!){
                    limitParking = true
                }
            }
            if (api == "TicketList") {
                ticketObject.clear()
                val data: RetrofitPOJODataArray = gson.fromJson(loginResponse, RetrofitPOJODataArray::class.java)!!
                for (x in 0 until data.data!!.size) {
                    ticketObject.add(TicketObject(data.data!![x]))
                }
                if(ticketObject.size == 0){
                    ticketEmptyView.visibility = View.VISIBLE
                }
                else{
                    ticketEmptyView.visibility = View.GONE
                }
                ticketAdapter.updateModel(ticketObject)
                ticketAdapter.notifyDataSetChanged()
            }
        }
        else{
            // On failure the ticket strip shows whatever tickets were loaded before, and the empty
            // view appears only if there were none.
            if (api == "TicketList") {
                RetrofitListAPI.onParkingErrorResponseAPI(this, this, response)
                if(ticketObject.size == 0){
                    ticketEmptyView.visibility = View.VISIBLE
                }
                else{
                    ticketEmptyView.visibility = View.GONE
                }
                ticketAdapter.updateModel(ticketObject)
                ticketAdapter.notifyDataSetChanged()
            }
            // The parking lists are left as they were, and the skeleton still fades so the screen
            // does not stay in its loading state.
            if (api == "ParkingList") {
                RetrofitListAPI.onErrorResponseAPI(this, this, response)
                //Animate Out Skeleton and Show Content.
                animateReplaceSkeleton(carplateView)

                //Modify empty text.
                if(mainCarplateObject.size == 0){
                    mainEmptyView.visibility = View.VISIBLE
                }
                else{
                    mainEmptyView.visibility = View.GONE
                }

                if(tempCarplateObject.size == 0){
                    tempEmptyView.visibility = View.VISIBLE
                }
                else{
                    tempEmptyView.visibility = View.GONE
                }

                mainListCarplateAdapter.updateModel(mainCarplateObject)
                tempListCarplateAdapter.updateModel(tempCarplateObject)
                mainListCarplateAdapter.notifyDataSetChanged()
                tempListCarplateAdapter.notifyDataSetChanged()
                // After a failed parking load the add button opens the limit dialog instead of the
                // add screen.
                limitParking = true
            }
        }
    }

    /**
     * Passing true rebuilds and shows the shimmer placeholder. Passing false only stops and hides
     * the shimmer and leaves skeletonLayout in place.
     */
    private fun showSkeleton(value: Boolean){
        if(value){
            // Clearing first stops each refresh from stacking another copy of the placeholder.
            skeletonLayout.removeAllViews()

            val layoutResource = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val skeletonViews: ViewGroup = layoutResource.inflate(R.layout.v2_skeleton_listparcel, null) as ViewGroup

            skeletonLayout.addView(skeletonViews)

            shimmerSkeleton.visibility = View.VISIBLE
            shimmerSkeleton.startShimmerAnimation()

            // animateReplaceSkeleton fades this layout to alpha 0, so the alpha must be reset here
            // or later refreshes would show an invisible skeleton.
            skeletonLayout.alpha = 1f
            skeletonLayout.visibility = View.VISIBLE
            // Brings the skeleton above carplateView, which stays visible from an earlier load.
            skeletonLayout.bringToFront()
        }
        else{
            shimmerSkeleton.stopShimmerAnimation()
            shimmerSkeleton.visibility = View.GONE
        }
    }

    /**
     * Cross-fades over DashboardActivity.fadeTime: resultView goes from 0 to 1 while the skeleton
     * goes from 1 to 0. The shimmer stops only when the skeleton fade ends.
     */
    private fun animateReplaceSkeleton(resultView: View){
        resultView.visibility = View.VISIBLE
        resultView.alpha = 0f
        resultView.animate().alpha(1f).setDuration(DashboardActivity.fadeTime).start()
        skeletonLayout.animate().alpha(0f).setDuration(DashboardActivity.fadeTime).withEndAction {
            showSkeleton(false)
        }.start()
    }

    private fun openAlert() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val customLayout = inflater.inflate(R.layout.dialog_parking_limit, findViewById<ViewGroup>(R.id.custom))
        Calligrapher(this).setViewFont(customLayout)
        val alertButton: AppCompatButton = customLayout.findViewById(R.id.alertButton)

        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setView(customLayout)
        // Not cancelable, so a back press or an outside tap does not close it. Only alertButton
        // dismisses it.
        dialogBuilder.setCancelable(false)
        val alertDialog = dialogBuilder.create()
        alertDialog.show()

        val window = alertDialog.window
        // The window background is read after show(). Setting the InsetDrawable alpha to 0 hides
        // the dialog's default frame, so only the custom layout is drawn.
        val insetDrawable = window!!.decorView.background as InsetDrawable
        insetDrawable.alpha = 0

        alertButton.setOnClickListener {
            alertDialog.dismiss()
        }
    }

}
