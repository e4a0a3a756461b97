/*
 * Shows parking tickets as list rows that can be filtered by licence plate, and lets the user lock
 * or unlock a car from a row. The adapter keeps the current list in data and a base list in
 * originalData, and the filter swaps data for the rows it keeps. Each ViewHolder fills its row
 * from one TicketObject and, on a lock button tap, starts the lock or unlock request with itself
 * as the callback. Before the request it stores the intended action and the ticket in static
 * fields on ListCarplateActivity, and onResponseAPI reads them back to pick the toast or to retry
 * after a reconnect.
 */
package com.melvonix.dhome.v2.parking.klive

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.parking.kpark.lpr.ParkingUtil
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

class TicketAdapter(private val context: Context,
                    private val activity: Activity,
                    private var data: ArrayList<TicketObject>,
                    private var recyclerView: RecyclerView?
                    )
    : RecyclerView.Adapter<TicketAdapter.ViewHolder>(), Filterable {


    /**
     * Starts as the very same list object as data, not a copy, so both names point to one list
     * until the filter assigns a new list to data.
     */
    private var originalData: ArrayList<TicketObject> = data
    private var dataFilter: DataFilter? = null

    /**
     * Sets both lists to the given list but does not call notifyDataSetChanged, so the caller must
     * refresh the view.
     */
    fun updateModel(data: ArrayList<TicketObject>) {
        this.data = data
        originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.v2_adapter_ticket, parent, false)
        // The holder gets the adapter's context and activity, not the parent's, because it shows
        // toasts and finishes the screen through them.
        return ViewHolder(context, activity, view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        holder.bindItems(item)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun getFilter(): Filter {

        // The filter is created lazily and then reused, so every getFilter call returns the same
        // instance.
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }
        return dataFilter!!
    }

    /**
     * Only restores the list reference; the view does not change until something notifies the
     * adapter.
     */
    fun resetData() {
        data = originalData
    }

    class ViewHolder(var context: Context,
                     var activity: Activity,
                     itemView: View) : RecyclerView.ViewHolder(itemView), RetrofitCallAPI.CallBack {

        /**
         * Each value is written to two views (such as entryTimeValue and entryTimeValue2), and
         * both must be kept in sync when fields change.
         */
        fun bindItems(data: TicketObject) {

            Calligrapher(context).setFont(itemView)

            val obj = data.data
            val lockStatus = obj?.lock_status
            val entryTime = obj?.entry_time
            var date: String?
            if (entryTime != null && entryTime.isNotEmpty()) {
                date = ParkingUtil.changeDateFormat(entryTime)
                itemView.findViewById<TextView>(R.id.entryTimeValue).text = date
                itemView.findViewById<TextView>(R.id.entryTimeValue2).text = date
            } else {
                date = context.getString(R.string.empty_placeholder)
                itemView.findViewById<TextView>(R.id.entryTimeValue).text = date
                itemView.findViewById<TextView>(R.id.entryTimeValue2).text = date
            }

            itemView.findViewById<TextView>(R.id.placeTextView).text = obj?.site_name
            itemView.findViewById<TextView>(R.id.placeTextView2).text = obj?.site_name

            val type = context.getString(R.string.resident)
            itemView.findViewById<TextView>(R.id.typeValue).text = type
            itemView.findViewById<TextView>(R.id.typeValue2).text = type
            itemView.findViewById<TextView>(R.id.licensePlateValue).text = obj?.plate_no
            itemView.findViewById<TextView>(R.id.licensePlateValue2).text = obj?.plate_no

            // A null status counts as locked, and only 0 counts as unlocked; for example, a status
            // of 1 shows "unlock now" with the lock_open icon.
            if (lockStatus == null || lockStatus != 0) {
                itemView.findViewById<TextView>(R.id.statusValue).text = context.getString(R.string.locked)
                itemView.findViewById<TextView>(R.id.lockLabel).text = context.getString(R.string.unlock_now)
                itemView.findViewById<ImageView>(R.id.lockImageView).setImageResource(R.drawable.lock_open)
                itemView.findViewById<TextView>(R.id.noteValue).text = context.getString(R.string.unlock_msg)
                itemView.findViewById<TextView>(R.id.noteValue2).text = context.getString(R.string.unlock_msg)
            } else {
                itemView.findViewById<TextView>(R.id.statusValue).text = context.getString(R.string.unlocked)
                itemView.findViewById<TextView>(R.id.lockLabel).text = context.getString(R.string.lock_now)
                itemView.findViewById<ImageView>(R.id.lockImageView).setImageResource(R.drawable.lock)
                itemView.findViewById<TextView>(R.id.noteValue).text = context.getString(R.string.lock_msg)
                itemView.findViewById<TextView>(R.id.noteValue2).text = context.getString(R.string.lock_msg)
            }

            itemView.findViewById<LinearLayout>(R.id.lockButton).setOnClickListener {

                // A tap on a row without ticket_data does nothing, and no request is sent.
                if (obj?.ticket_data != null) {
                    val currentLockStatus = obj?.lock_status
                    // True when the car is unlocked now, meaning this tap asks to lock it;
                    // onResponseAPI later reads this flag to choose the toast.
                    ListCarplateActivity.carLockBoolean = currentLockStatus != null && currentLockStatus == 0
                    // Saved so that a ReconnectPark reply can resend the same lock or unlock
                    // request.
                    ListCarplateActivity.tempTicketData = obj?.ticket_data

                    RetrofitListAPI.lockUnlockAPI(context, this@ViewHolder, true, obj!!.ticket_data!!)
                }
            }
        }

        fun changeIconColor(getContext: Context, view: ImageView, color: Int) {
            // color is a colour resource id, not an ARGB value, and it is looked up before the
            // tint is applied.
            view.setColorFilter(getContext.resources.getColor(color), PorterDuff.Mode.SRC_ATOP)
        }

        fun changeTime(date: String, pattern: String): String {

            // The input must be "yyyy-MM-dd" and is read as UTC midnight; the output uses the
            // caller's pattern with US locale names.
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            var newDate: Date? = null
            try {
                newDate = sdf.parse(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            val sdf2 = SimpleDateFormat(pattern, Locale.US)
            return sdf2.format(newDate)
        }

        override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {

            if (success) {
                // OkHttp's string() uses up the body, so it can only be read once per response.
                val jsonData = response!!.body()!!.string()

                try {
                    val jsonObject = JSONObject(jsonData)
                    // The reply counts as a success if it has either a boolean success set to true
                    // or a status string equal to "success".
                    if (jsonObject.has("success") && jsonObject.getBoolean("success")
                            || jsonObject.has("status") && jsonObject.getString("status") == "success") {

                        if (api == "LockUnlock") {

                            // toast message, refresh list
                            if (ListCarplateActivity.carLockBoolean!!) {
                                BaseMarketplace.showToastMessage(context, context.getString(R.string.car_locked))
                            } else {
                                BaseMarketplace.showToastMessage(context, context.getString(R.string.car_unlocked))
                            }

                            // The flag is set before leaving this screen, so the previous list can
                            // reload when it resumes.
                            ListCarplateActivity.refreshList = true
                            activity.onBackPressed()
                        }
                        else if (api == "ReconnectPark") {

                            if (ListCarplateActivity.tempTicketData != null) {
                                // After a reconnect, the stored ticket is sent again as a lock or
                                // unlock request, with this holder still as the callback.
                                RetrofitListAPI.lockUnlockAPI(context, this, true, ListCarplateActivity.tempTicketData!!)
                            }
                        }

                    } else {

                        // A reply that is valid JSON but not marked as a success goes to the same
                        // error handler as a failed call.
                        RetrofitListAPI.onParkingErrorResponseAPI(context, this, response)
                    }

                } catch (e: JSONException) {
                    // A reply that is not JSON has no error body, so the parking error handler
                    // would show nothing.
                    BaseMarketplace.showToastMessage(context, context.getString(R.string.error_jsonexception))
                }

            } else {
                RetrofitListAPI.onParkingErrorResponseAPI(context, this, response)
            }
        }
    }

    @SuppressLint("DefaultLocale")
    private inner class DataFilter : Filter() {

        override fun performFiltering(constraint: CharSequence): FilterResults {

            val results = FilterResults()
            val arrayList = ArrayList<TicketObject>()

            // Searches data, not originalData, so once a query has narrowed the list, a wider
            // query finds only the rows still there until resetData or updateModel brings back the
            // base list.
            for (p in data) {
                val plateNo = p.data?.plate_no
                // The match is a case-insensitive substring, and rows with a null plate are always
                // dropped; an empty query keeps every row that has a plate.
                if (plateNo != null && plateNo.toUpperCase().contains(constraint.toString().toUpperCase())) {
                    arrayList.add(p)
                }
            }
            results.values = arrayList
            results.count = arrayList.size
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {

            if (results.count == 0) {
                recyclerView?.invalidate()
            }

            // The visible list is replaced by the filtered list, and originalData still points to
            // the earlier list.
            data = results.values as ArrayList<TicketObject>
            notifyDataSetChanged()
        }
    }
}
