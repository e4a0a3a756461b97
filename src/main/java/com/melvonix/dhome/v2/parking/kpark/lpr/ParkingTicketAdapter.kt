/*
 * Shows parking tickets as horizontal cards in a RecyclerView and lets the user lock or unlock a
 * ticket from its card. The adapter works out one card width from the screen width, and every
 * holder it binds applies that width. Each ViewHolder is its own API callback: tapping the lock
 * button sends the ticket's data, and a successful LockUnlock reply asks ParkingActivity to reload
 * the list. A ReconnectPark reply instead resends the lock request with the ticket data saved from
 * the last tap.
 */
package com.melvonix.dhome.v2.parking.kpark.lpr

import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.parking.kpark.pojo.TicketData
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

class ParkingTicketAdapter(
    private var context: Context,
    private var activity: ParkingActivity,
    private var data: ArrayList<TicketData>
) : RecyclerView.Adapter<ParkingTicketAdapter.ViewHolder>() {
    /**
     * Set when a holder is created and read by each later bind, so every card gets the width
     * chosen at that moment.
     */
    var itemWidth: Int = 0

    fun updateModel(data: ArrayList<TicketData>) {
        // Only swaps the backing list; getItemCount and onBindViewHolder read the new list, and
        // the RecyclerView shows it once it is told of a change.
        this.data = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Narrower cards when several tickets are shown so the next one peeks in
        if (itemCount > 1){
            itemWidth = (displayMetrics.widthPixels * 0.8).toInt()
        }
        else{
            itemWidth = (displayMetrics.widthPixels * 0.9).toInt()
        }
        val v = LayoutInflater.from(parent.context).inflate(R.layout.v2_adapter_listparkingticket, parent, false)
        return ViewHolder(context, activity, v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        holder.bindItems(item, itemWidth)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class ViewHolder(
        var context: Context,
        var activity: ParkingActivity,
        itemView: View
    ) : RecyclerView.ViewHolder(itemView), RetrofitCallAPI.CallBack{
        private val type = itemView.findViewById<TextView>(R.id.type)
        private val license_plate = itemView.findViewById<TextView>(R.id.license_plate)
        private val entry_time = itemView.findViewById<TextView>(R.id.entry_time)
        private val car_status = itemView.findViewById<TextView>(R.id.car_status)
        private val button_lock = itemView.findViewById<Button>(R.id.button_lock)
        private val button_lock_icon = itemView.findViewById<ImageView>(R.id.button_lock_icon)
        private val merchant_name = itemView.findViewById<TextView>(R.id.merchant_name)
        private val lock_btn_layout = itemView.findViewById<LinearLayout>(R.id.lock_btn_layout)
        private val note = itemView.findViewById<TextView>(R.id.note)
        val cardView = itemView.findViewById<CardView>(R.id.cardView)
        /**
         * Holds the ticket data of the last tapped card so a ReconnectPark reply can send the same
         * lock request again.
         */
        private lateinit var tempTicketData : String

        fun bindItems(ticket: TicketData, itemWidth: Int) {
            Calligrapher(context).setFont(itemView)

            val cardViewParams = cardView.layoutParams
            cardViewParams.height = cardViewParams.height
            cardViewParams.width = itemWidth
            itemView.findViewById<CardView>(R.id.cardView).layoutParams = cardViewParams

            merchant_name.text = ticket.site_name
            type.text = context.getString(R.string.resident)
            license_plate.text = ticket.plate_no
            // A null or empty entry time shows the placeholder; text that doesn't parse as
            // "yyyy-MM-dd HH:mm:ss" is shown unchanged.
            if (ticket.entry_time != null && ticket.entry_time!!.isNotEmpty()) {
                val dateFormat =
                    ParkingUtil.changeDateFormat(ticket.entry_time!!)
                entry_time.text = dateFormat
            }
            else{
                entry_time.text = context.getString(R.string.empty_placeholder)
            }
            // Only a lock_status of 0 counts as unlocked; null or any other value, such as 1,
            // shows the card as locked and offers to unlock.
            if (ticket.lock_status == null || ticket.lock_status != 0) {
                car_status.text = context.getString(R.string.locked)
                button_lock.text = context.getString(R.string.unlock_now)
                note.text = context.getString(R.string.unlock_msg)
                button_lock_icon.setImageResource(R.drawable.lock_open)
            } else {
                car_status.text = context.getString(R.string.unlocked)
                button_lock.text = context.getString(R.string.lock_now)
                note.text = context.getString(R.string.lock_msg)
                button_lock_icon.setImageResource(R.drawable.lock)
            }

            lock_btn_layout.setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(view: View?) {
                    // A tap on a ticket with no ticket_data sends nothing.
                    if (ticket.ticket_data != null) {
                        tempTicketData = ticket.ticket_data!!
                        RetrofitListAPI.lockUnlockAPI(context, this@ViewHolder, true, ticket.ticket_data!!)
                    }
                }
            })
        }

        override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
            if(success){
                val body = response!!.body()
                // The body text is read once here and parsed below.
                val bodyString = body!!.string()

                try {
                    // Malformed JSON shows the parse error toast, as ParkingActivity does
                    val parse = JSONObject(bodyString) //string to object

                    // Getting the success checking to check the response
                    if((parse.has("success") && parse.getBoolean("success")) || (parse.has("status") && parse.getString("status") == "success")){
                        if(api == "LockUnlock") {

                            // Refresh the ticket list to show the latest lock status
                            activity.refreshTicketList()

                        }else if(api == "ReconnectPark"){

                            if (tempTicketData != null){
                                RetrofitListAPI.lockUnlockAPI(context, this, true, tempTicketData)
                            }
                        }
                    }else{
                        // The body parsed but reported failure, so the whole response goes to the
                        // shared parking error handling.
                        RetrofitListAPI.onParkingErrorResponseAPI(context, this, response)
                    }
                }catch (e: JSONException) {
                    activity.showToastMessage(context.getString(R.string.error_jsonexception))
                }
            }else{
                // A failed call also goes to the same error handling, with whatever response is
                // available.
                RetrofitListAPI.onParkingErrorResponseAPI(context, this, response)
            }
        }
        
    }


}
