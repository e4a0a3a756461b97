/*
 * Shows car plate records in a RecyclerView list, with validity dates and a status badge for each
 * row, and narrows the list by plate text through a Filter. The adapter swaps between `data`, the
 * list that is bound, and `originalData`, the list that `resetData` brings back. Each row can open
 * a bottom options dialog for edit or remove. Edit hands the record to `EditCarplateActivity`
 * through its static `editResource` field. Remove asks for confirmation, calls `RetrofitListAPI`,
 * and gets the answer back in the holder's own `onResponseAPI`, which sets
 * `ListCarplateActivity.refreshList` and leaves the screen.
 */
package com.melvonix.dhome.v2.parking.klive

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.InsetDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Takes both a Context and an Activity because rows start activities and run transitions.
 * `recyclerView` may be null and is used only to invalidate it when a filter finds nothing.
 */
class TempListCarplateAdapter(

    private var context: Context,
    private var activity: Activity,
    private var data: ArrayList<ListCarplateObject>,
    private val recyclerView: RecyclerView?)

    : RecyclerView.Adapter<TempListCarplateAdapter.ViewHolder>(), Filterable {

    /**
     * Starts as the same list reference as `data`, not a copy. Filtering gives `data` a new list,
     * so this keeps the unfiltered one.
     */
    private var originalData = data
    private var dataFilter: Filter? = null

    /**
     * Replaces both references with the new list, so a later `resetData` returns to this list and
     * not to an older one. It does not call notify itself.
     */
    fun updateModel(data: ArrayList<ListCarplateObject>) {
        this.data = data
        this.originalData = this.data
    }

    /**
     * Hands every holder the adapter's own context and activity rather than the parent's context,
     * since the holders need the activity for transitions and API error handling.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {

        //Inflate the layout, initialize the View Holder
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.v2_adapter_listcarplate, viewGroup, false)
        return ViewHolder(context, activity, v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
        //Use the provided View Holder on the onCreateViewHolder method to populate the current row on the RecyclerView
        val item = data[i]
        viewHolder.bindItems(item)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Creates the filter on first use and returns the same instance after that.
     */
    override fun getFilter(): Filter {
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }
        return dataFilter!!
    }

    private inner class DataFilter : Filter() {
        /**
         * Searches `data`, the list currently shown, so a second constraint narrows the last
         * result unless `resetData` runs first.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val result = FilterResults()

            val filterData = arrayListOf<ListCarplateObject>()
            for (i in data) {
                // Rows with no resource or no plate number never match and drop out of the result.
                i.resource?.car_plate_no?.let {
                    // Case-insensitive substring match, with both sides upper-cased in the default
                    // locale. For example, a constraint of "ab1" matches the plate "XAB12".
                    if (it.uppercase(Locale.getDefault()).contains(constraint.toString().uppercase(Locale.getDefault()))) {
                        filterData.add(i)
                    }
                }
            }
            result.values = filterData
            result.count = filterData.size
            return result
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Both branches bind the filtered list. An empty result also invalidates the
            // RecyclerView, if one was passed in, before the change is announced.
            if (results.count == 0) {
                recyclerView?.invalidate()
                data = results.values as ArrayList<ListCarplateObject>
                notifyDataSetChanged()
            } else {
                data = results.values as ArrayList<ListCarplateObject>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Points `data` back at the unfiltered list. The display follows only after a later notify or
     * filter pass.
     */
    fun resetData() {
        data = originalData
    }

    /**
     * Implements the API callback so that a remove started from this row reports its result back
     * to this holder.
     */
    class ViewHolder(var context: Context, var activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView), RetrofitCallAPI.CallBack {

        fun bindItems(data: ListCarplateObject) {

            /** Calligrapher typeface*/
            val textPalette = Calligrapher(context)
            // Applies the custom typeface to the whole row view on every bind, since rows are
            // recycled.
            textPalette.setFont(itemView)

            /** Local variables*/
            val plate = itemView.findViewById<View>(R.id.carplateTextView) as TextView
            plate.text = data.resource?.car_plate_no

            // Shows "N/A" when a bound is missing. Otherwise the UTC timestamp is shown as a day,
            // short month and year in the device zone.
            var fromDate = "N/A"
            data.resource?.valid_from?.let {
                fromDate = changeTime(data.resource!!.valid_from!!, "dd MMM yyyy")
            }

            var untilDate = "N/A"
            data.resource?.valid_until?.let {
                untilDate = changeTime(data.resource!!.valid_until!!, "dd MMM yyyy")
            }

            var expired = false
            data.resource?.valid_until?.let {
                val today = Calendar.getInstance()
                // A record counts as expired once its `valid_until` instant is at or before now. A
                // record with no `valid_until` is never expired.
                expired = (changeTimeLong(data.resource!!.valid_until!!) - today.timeInMillis) <= 0
            }

            // Elvis binds tighter than `!=`, so this reads as (flag != null) && !flag. A null flag
            // counts as active, and only an explicit false is inactive.
            val inActive = data.resource?.active_flag ?: null != null && !data.resource!!.active_flag!!

            val carPlateDate = itemView.findViewById<View>(R.id.dateTextView) as TextView
            carPlateDate.text = "$fromDate - $untilDate"

            val state = itemView.findViewById<View>(R.id.stateTextView) as TextView
            // Made visible again on every bind because recycled rows may carry older state.
            state.visibility = View.VISIBLE

            // The expired check comes first, so an expired record shows grey "expired" even when
            // its flag is false.
            when {
                expired -> {
                    itemView.findViewById<TextView>(R.id.stateTextView)
                        .setBackgroundResource(R.drawable.v2_state_grey)
                    (itemView.findViewById<View>(R.id.stateTextView) as TextView).text =
                        context.getString(R.string.expired)
                }
                inActive -> {
                    itemView.findViewById<TextView>(R.id.stateTextView)
                        .setBackgroundResource(R.drawable.v2_state_unresolved)
                    (itemView.findViewById<View>(R.id.stateTextView) as TextView).text =
                        context.getString(R.string.inactive2)
                }
                else -> {
                    itemView.findViewById<TextView>(R.id.stateTextView)
                        .setBackgroundResource(R.drawable.v2_state_resolved)
                    (itemView.findViewById<View>(R.id.stateTextView) as TextView).text =
                        context.getString(R.string.active)
                }
            }

            val dots = itemView.findViewById<View>(R.id.dotsImageView) as ImageView
            dots.setOnClickListener { view ->

                //Inflate
                val inflater = LayoutInflater.from(context)
                // Inflated with no parent because the dialog becomes its container.
                val parkingView = inflater.inflate(R.layout.v2_dialog_parking, null)

                //Set up a dialog with custom views
                val dialog = Dialog(context, R.style.DialogTheme2)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(parkingView)

                //Set up position
                val win = dialog.window
                win?.setGravity(Gravity.BOTTOM)
                // Full-width, content-height window pinned to the bottom, so the dialog appears as
                // a sheet over the list.
                win?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                dialog.show()

                //Set up calligrapher
                val calligrapher = Calligrapher(context)
                // Fonts are applied after `show`, once the dialog's views exist.
                calligrapher.setViewFont(parkingView)

                //Buttons
                val editTextView = dialog.findViewById<View>(io.dhome.android.R.id.editTextView) as TextView
                val removeTextView = dialog.findViewById<View>(io.dhome.android.R.id.removeTextView) as TextView
                val cancelTextView = dialog.findViewById<View>(io.dhome.android.R.id.cancelTextView) as TextView
                cancelTextView.setOnClickListener { dialog.cancel() }
                editTextView.setOnClickListener {

                    dialog.cancel()

                    // Expired plates cannot be edited. The same rule guards the row click below.
                    if (expired) {
                        BaseMarketplace.showToastMessage(context, context.getString(R.string.car_plate_valid_error))
                    } else {

                        // The record is passed through a static field rather than Intent extras,
                        // so it must be set before the activity starts.
                        EditCarplateActivity.editResource = data.resource
                        val editEmailPhoneActivity = Intent(context, EditCarplateActivity::class.java)
                    editEmailPhoneActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context.startActivity(editEmailPhoneActivity)
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }
                }

                removeTextView.setOnClickListener {
                    dialog.cancel()
                    // Removal needs the uuid, the inserted id and the plate to be present; `!!`
                    // throws if any is null.
                    val uuid = data.resource?.uuid!!
                    val licenseInsertedID = data.resource?.lpr_inserted_id!!
                    val carPlate = data.resource?.car_plate_no!!

                    //Alert dialog
                    alertSure(context, activity, uuid, licenseInsertedID, carPlate)
                }
            }

            val rl = itemView.findViewById<View>(R.id.viewRelativeLayout) as RelativeLayout
            rl.setOnClickListener {
                if (expired) {
                    BaseMarketplace.showToastMessage(context, context.getString(R.string.car_plate_valid_error))
                } else {
                    EditCarplateActivity.editResource = data.resource
                    val editEmailPhoneActivity = Intent(context, EditCarplateActivity::class.java)
                    editEmailPhoneActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context.startActivity(editEmailPhoneActivity)
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            }
        }

        /**
         * Tints the image with a color resource. SRC_ATOP keeps the icon's alpha shape and
         * replaces its colour.
         */
        fun changeIconColor(getContext: Context, view: ImageView, color: Int) {
            view.setColorFilter(getContext.resources.getColor(color), PorterDuff.Mode.SRC_ATOP)
        }

        fun changeTime(date: String, pattern: String): String {

            // Incoming timestamps are read as UTC. The output formatter keeps the device's default
            // zone, so a time near midnight UTC can show as the next or previous local day.
            val utcSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            utcSdf.timeZone = TimeZone.getTimeZone("UTC")
            var utcDate: Date? = null
            try {
                utcDate = utcSdf.parse(date)

            } catch (e: ParseException) {
                e.printStackTrace()
            }

            val eventDate = SimpleDateFormat(pattern, Locale.US)

            // Takes the pattern from the caller and uses the US locale for month names.
            return eventDate.format(utcDate)
        }

        /**
         * Gives the UTC timestamp as epoch milliseconds so `bindItems` can compare it with the
         * current time.
         */
        fun changeTimeLong(date: String): Long {

            val utcSdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            utcSdf.timeZone = TimeZone.getTimeZone("UTC")
            var utcDate: Date? = null
            try {
                utcDate = utcSdf.parse(date)

            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return utcDate!!.time
        }

        private fun alertSure(context: Context, activity: Activity, uuid: String, licenseInsertedID: Long, carPlate: String) {

            val inflater = context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val myLayout = inflater.inflate(R.layout.v2_alert_remove_parking, activity.findViewById<ViewGroup?>(R.id.custom))
            // The layout draws its own translucent black backdrop. The dialog window's background
            // is made fully transparent below, so only this layout shows.
            myLayout.setBackgroundColor(context.resources.getColor(R.color.transparentBlackColor))
            val textPalette = Calligrapher(context)
            textPalette.setViewFont(myLayout)
            val alertButton = myLayout.findViewById<View>(R.id.alertButton) as AppCompatButton
            val cancelButton = myLayout.findViewById<View>(io.dhome.android.R.id.cancelButton) as AppCompatButton
            val builder = AlertDialog.Builder(context)
            builder.setView(myLayout)
            val dialog = builder.create()
            dialog.show()
            val drawable = dialog.window!!.decorView.background
            (drawable as InsetDrawable).alpha = 0
            dialog.window!!.setGravity(Gravity.CENTER)

            alertButton.setOnClickListener {

                dialog.cancel()

                // Passes this holder as the callback, so the outcome lands in `onResponseAPI`
                // below.
                RetrofitListAPI.licensePlateRemoveAPI(context, this, uuid, carPlate, licenseInsertedID)
            }

            cancelButton.setOnClickListener {
                dialog.cancel()

            }
        }

        //Interface callback:

        /** 1. On response or return of API  */
        override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {

            /** Check response from success response*/
            if (success) {

                //Gson
                val gson = GsonBuilder().create()
                // The body stream can be read only once, so it is read into a string before
                // parsing.
                val jsonString = response!!.body()!!.string()

                when (api) {

                    "ParkingRemove" -> {

                        // Only the "ParkingRemove" tag is handled. A success for any other tag
                        // does nothing here.
                        val pojo = gson.fromJson(jsonString, RetrofitPOJO::class.java)
                        if (pojo != null) {
                            BaseMarketplace.showToastMessage(context, context.getString(R.string.temp_license_updated))
                            // Flags the list screen to reload and closes the current one, so the
                            // removed plate disappears on return.
                            ListCarplateActivity.refreshList = true
                            activity.onBackPressed()
                        }
                    }
                }
            } else {
                /** Error response display*/
                RetrofitListAPI.onErrorResponseAPI(context, activity, response)
            }
        }
    }
}
