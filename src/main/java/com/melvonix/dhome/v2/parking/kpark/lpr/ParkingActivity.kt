/*
 * Shows the user's active parking tickets in a horizontal, snapping list and their registered car
 * plates in a vertical list, loading both through RetrofitListAPI with this activity as the
 * callback. Every reply arrives in onResponseAPI, which uses the api name to pick which list to
 * refill and which adapter to notify. The two ArrayLists are owned here and refilled in place, so
 * the adapters keep pointing at the same objects. Pull-to-refresh reloads only the tickets, and a
 * "ReconnectPark" reply reloads both lists.
 */
package com.melvonix.dhome.v2.parking.kpark.lpr

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.parking.kpark.pojo.CarPlate
import com.melvonix.dhome.v2.parking.kpark.pojo.RetrofitParkingCarPlatePOJO
import com.melvonix.dhome.v2.parking.kpark.pojo.RetrofitParkingTicketPOJO
import com.melvonix.dhome.v2.parking.kpark.pojo.TicketData
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.v2_activity_parking.*
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Response

/****************
 *
 * Lists the active parking tickets and registered car plates
 *
 */
class ParkingActivity: DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * These lists are handed to the adapters in onCreate and are cleared and refilled in place by
     * onResponseAPI.
     */
    private val listParkingTicket = ArrayList<TicketData>()
    private val listCarPlate = ArrayList<CarPlate>()
    private lateinit var parkingTicketAdapter: ParkingTicketAdapter
    private lateinit var licensePlateAdapter: LicensePlateAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE stops screenshots and hides the window's content in the recent-apps preview,
        // since the screen shows tickets and plates.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContentView(R.layout.v2_activity_parking)

        //          For 6.0 onwards, use dark status bar icons
        StatusBarUtil.setTransparent(this)
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23 (Android 6.0), so older devices
        // keep the default icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        val context = this

        val fontMgr = Calligrapher(context)
        fontMgr.setFont(this)

        changeIconColor(context, leftIcon, R.color.blackColor)
        leftIcon.setOnClickListener {
            this.onBackPressed()
        }

        backTextView.setOnClickListener {
            this.onBackPressed()
        }

        titleTextView.visibility = View.GONE
        refreshTicketList()
        refreshCarPlateList()

        parkingTicketAdapter = ParkingTicketAdapter(context, this, listParkingTicket)
        ticket_recyclerview.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        // Support snap scrolling functionality to item
        if (ticket_recyclerview.onFlingListener == null) {
            val snapHelper = LinearSnapHelper()
            snapHelper.attachToRecyclerView(ticket_recyclerview)
        }

        ticket_recyclerview.adapter = parkingTicketAdapter

        licensePlateAdapter = LicensePlateAdapter(context, this, listCarPlate)
        license_plate_recyclerview.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        license_plate_recyclerview.adapter = licensePlateAdapter

        // Google's Material Design Swipe to Refresh feature
        swipeRefreshLayout.setOnRefreshListener {

            // Dismiss SwipeRefreshing animation after 6 seconds
            Handler().postDelayed(object: Runnable {
                override fun run() {
                    swipeRefreshLayout.isRefreshing = false
                }
            }, 6000)

            // Only the ticket list is reloaded on swipe; car plates are not refetched here.
            refreshTicketList()
        }

        add_car_plate_btn.setOnClickListener {
            addCarPlate()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun addCarPlate() {
        val i = Intent(this@ParkingActivity, AddLicensePlateActivity::class.java)
        // With FLAG_ACTIVITY_CLEAR_TOP, if AddLicensePlateActivity is already in the task, the
        // activities above it are closed instead of a second copy being stacked.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(i)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun refreshCarPlateList() {
        RetrofitListAPI.carPlateListAPI(this@ParkingActivity, this@ParkingActivity, true)
    }

    fun refreshTicketList() {
        RetrofitListAPI.ticketListAPI(this@ParkingActivity, this@ParkingActivity, true)
    }

    /**
     * Called only for the "ReconnectPark" reply, reloading plates and then tickets.
     */
    private fun refreshPage() {
        refreshCarPlateList()
        refreshTicketList()
    }

    // Shared response from multiple API responses
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        // When success is false, response may be null and is passed to the error handler as it is.
        if (success) {

            val gson = GsonBuilder().create()
            // The body stream can be read only once, so it is read into a string here and then
            // parsed twice: as a JSONObject for the status check and by Gson into the typed model.
            val jsonResponse = response!!.body()!!.string()

            try {
                val responseJSON = JSONObject(jsonResponse)

                // Both reply shapes are accepted: {"success":true} passes, and so does
                // {"status":"success"}, while {"success":false} with no status key goes to the
                // error handler.
                if ((responseJSON.has("success") && responseJSON.getBoolean("success")) ||
                    (responseJSON.has("status") && responseJSON.getString("status").equals("success"))) {

                    if (api == "TicketList") {

                        val ticketList = gson.fromJson(jsonResponse, RetrofitParkingTicketPOJO::class.java)

                        // Tickets are filtered by service type. For example, a reply with three
                        // tickets where only one has service_type "TCR" leaves listParkingTicket
                        // with one item.
                        listParkingTicket.clear()
                        // Retain tickets with a service type of TCR
                        for (i in 0 until ticketList.data!!.size) {
                            if (ticketList.data!![i].service_type == "TCR") {
                                listParkingTicket.add(ticketList.data!![i])
                            }
                        }

                        parkingTicketAdapter.updateModel(listParkingTicket)
                        parkingTicketAdapter.notifyDataSetChanged()

                        // INVISIBLE keeps the list's space in the layout while the "no active
                        // ticket" view is shown.
                        if (listParkingTicket.size == 0) {
                            ticket_recyclerview.visibility = View.INVISIBLE
                            no_active_ticket.visibility = View.VISIBLE
                        } else {
                            ticket_recyclerview.visibility = View.VISIBLE
                            no_active_ticket.visibility = View.GONE
                        }

                    } else if (api == "CarPlateList") {
                        val carPlateList = gson.fromJson(jsonResponse, RetrofitParkingCarPlatePOJO::class.java)
                        listCarPlate.clear()
                        // A reply whose data is null still counts as success and ends with an
                        // empty plate list and the "no car plate" view.
                        if (carPlateList.data != null) {
                            listCarPlate.addAll(carPlateList.data)
                        }

                        licensePlateAdapter.updateModel(listCarPlate)
                        licensePlateAdapter.notifyDataSetChanged()

                        if (listCarPlate.size == 0) {
                            license_plate_recyclerview.visibility = View.INVISIBLE
                            no_car_plate.visibility = View.VISIBLE
                        } else {
                            license_plate_recyclerview.visibility = View.VISIBLE
                            no_car_plate.visibility = View.GONE
                        }

                    } else if (api == "ReconnectPark") {
                        refreshPage()

                    }
                } else {
                    // The JSON was well formed but reported failure, so it goes to the same error
                    // handler as a failed call.
                    RetrofitListAPI.onParkingErrorResponseAPI(this@ParkingActivity, this, response)

                }

            } catch (e: JSONException) {
                showToastMessage(getString(R.string.error_jsonexception))
            }

        } else {
            RetrofitListAPI.onParkingErrorResponseAPI(this@ParkingActivity, this, response)
        }
    }
}
