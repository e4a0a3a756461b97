/*
 * Shows car plate records in a RecyclerView and narrows them by plate text through an Android
 * Filter. Each row's ViewHolder fills in the plate and an active/inactive badge. A row tap or the
 * edit option in a bottom dialog stores the record in EditCarplateActivity's static editResource
 * field and opens that activity. The dialog's remove option asks for confirmation in alertSure and
 * calls the remove API with the holder as callback; onResponseAPI then flags ListCarplateActivity
 * for refresh and goes back. Filtering replaces data, while originalData keeps the list that
 * resetData restores.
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
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.ResponseBody
import retrofit2.Response

class MainListCarplateAdapter(private val context: Context,
                              private val activity: Activity,
                              private var data: ArrayList<ListCarplateObject>,
                              private var recyclerView: RecyclerView?) : RecyclerView.Adapter<MainListCarplateAdapter.ViewHolder>(), Filterable {

    /**
     * Created lazily by getFilter and then reused for every filter call.
     */
    private var dataFilter: DataFilter? = null
    /**
     * Starts as the same list object as data, not a copy. Only updateModel changes it, so
     * resetData returns to the list last passed to the constructor or to updateModel.
     */
    private var originalData: ArrayList<ListCarplateObject> = data

    /**
     * Points both the shown list and the reset list at the new list. It does not notify the
     * RecyclerView, so the caller must do that for the change to appear.
     */
    fun updateModel(data: ArrayList<ListCarplateObject>){
        this.data = data
        originalData = data
    }

    /**
     * Holds the adapter's context and activity rather than the parent view's, and acts as the
     * Retrofit callback for the remove request started from its own row.
     */
    class ViewHolder(var context: Context, var activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView),
            RetrofitCallAPI.CallBack{

        /**
         * Called from onBindViewHolder for each position, so every listener set here replaces the
         * one left by the row this holder showed before.
         */
        fun bindItems(data: ListCarplateObject) {

            Calligrapher(context).setFont(itemView)

            val carplateTextView = itemView.findViewById<TextView>(R.id.carplateTextView)
            carplateTextView.text = data.resource?.car_plate_no

            val dateTextView = itemView.findViewById<TextView>(R.id.dateTextView)
            // Every row gets the same fixed date text, whatever the record holds.
            dateTextView.text = "No validity period"

            val stateTextView = itemView.findViewById<TextView>(R.id.stateTextView)
            // Reset to visible first because a recycled holder may still be invisible from an
            // earlier row whose active_flag was null.
            stateTextView.visibility = View.VISIBLE
            // true gives the resolved style with the active text, false gives the unresolved style
            // with inactive2, and null hides the badge while keeping its space in the layout.
            if (data.resource?.active_flag != null) {
                if (data.resource?.active_flag!!){
                    itemView.findViewById<TextView>(R.id.stateTextView)
                            .setBackgroundResource(R.drawable.v2_state_resolved)
                    itemView.findViewById<TextView>(R.id.stateTextView).text = context.getString(R.string.active)
                } else {
                    itemView.findViewById<TextView>(R.id.stateTextView)
                            .setBackgroundResource(R.drawable.v2_state_unresolved)
                    itemView.findViewById<TextView>(R.id.stateTextView).text = context.getString(R.string.inactive2)
                }
            } else {
                itemView.findViewById<TextView>(R.id.stateTextView).visibility = View.INVISIBLE
            }

            // Bottom dialog with edit / remove / cancel options
            itemView.findViewById<ImageView>(R.id.dotsImageView).setOnClickListener {
                // Inflated with no parent, so the dialog's content view supplies the layout. The
                // window is then set to full width at the bottom of the screen.
                val view = LayoutInflater.from(context).inflate(R.layout.v2_dialog_parking, null)

                val dialog = Dialog(context, R.style.DialogTheme2)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(view)
                dialog.window?.setGravity(Gravity.BOTTOM)
                dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                dialog.show()

                Calligrapher(context).setViewFont(view)

                val editTextView = dialog.findViewById<TextView>(io.dhome.android.R.id.editTextView)
                val removeTextView = dialog.findViewById<TextView>(io.dhome.android.R.id.removeTextView)
                val cancelTextView = dialog.findViewById<TextView>(io.dhome.android.R.id.cancelTextView)

                cancelTextView.setOnClickListener {
                    dialog.cancel()
                }

                editTextView.setOnClickListener {
                    dialog.cancel()

                    // EditCarplateActivity reads the record from this static field, so it has to
                    // be set before the activity starts.
                    EditCarplateActivity.editResource = data.resource

                    val intent = Intent(context, EditCarplateActivity::class.java)
                    // With CLEAR_TOP, an EditCarplateActivity already in the task is brought
                    // forward and the activities above it are closed, instead of a second copy
                    // being stacked.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context.startActivity(intent)
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }

                removeTextView.setOnClickListener {
                    dialog.cancel()

                    // alertSure takes non-null values, so the three fields are unwrapped here
                    // before the confirmation shows.
                    val uuid = data.resource?.uuid!!
                    val lpr_inserted_id = data.resource?.lpr_inserted_id!!
                    val car_plate = data.resource?.car_plate_no!!
                    alertSure(context, activity, uuid, lpr_inserted_id, car_plate)
                }
            }

            // Tapping the row body opens the edit screen the same way as the dialog's edit option.
            itemView.findViewById<RelativeLayout>(R.id.viewRelativeLayout).setOnClickListener {

                EditCarplateActivity.editResource = data.resource

                val intent = Intent(context, EditCarplateActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(intent)
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }

        fun changeIconColor(getContext: Context, view: ImageView, color: Int){
            val colorColor = getContext.resources.getColor(color)
            view.setColorFilter(colorColor, PorterDuff.Mode.SRC_ATOP)
        }

        fun changeTime(date: String, pattern: String): String{
            val stringp = date

            val timeFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

            timeFormat.timeZone = TimeZone.getTimeZone("UTC")

            var newtime: Date? = null
            try {
                newtime = timeFormat.parse(stringp)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            val timeStampFormat = SimpleDateFormat(pattern, Locale.US)
            return timeStampFormat.format(newtime)
        }

        fun changeTimeLong(date: String): Long{
            val stringp = date

            val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

            timeFormat.timeZone = TimeZone.getTimeZone("UTC")

            var newTime: Date? = null
            try {
                newTime = timeFormat.parse(stringp)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return newTime!!.time
        }

        /**
         * Only a successful "ParkingRemove" reply whose body parses to a RetrofitPOJO shows the
         * toast, sets refreshList so the list screen reloads, and leaves the current screen. Any
         * unsuccessful reply goes to onErrorResponseAPI.
         */
        override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
            if (success){
                val gson = GsonBuilder().create()
                // The body is read once as a string, and a successful reply is expected to carry
                // one.
                val body = response!!.body()!!.string()

                    if (api == "ParkingRemove")
                        if (gson.fromJson(body, RetrofitPOJO::class.java) != null) {
                            val message = context.getString(R.string.residence_license_updated)
                            BaseMarketplace.showToastMessage(context, message)

                            ListCarplateActivity.refreshList = true
                            activity.onBackPressed()
                        }
            } else RetrofitListAPI.onErrorResponseAPI(context, activity, response)
        }

        /**
         * Shows a centered confirmation for removing one plate. Only the alert button sends the
         * request, passing uuid, car_plate and lpr_inserted_id, and this holder receives the
         * result in onResponseAPI.
         */
        fun alertSure(context: Context, activity: Activity, uuid: String, lpr_inserted_id: Long, car_plate: String) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout = inflater.inflate(R.layout.v2_alert_remove_parking, activity.findViewById(R.id.custom) as ViewGroup?)
            layout.setBackgroundColor(context.resources.getColor(R.color.transparentBlackColor))

            Calligrapher(context).setViewFont(layout)

            val alertButton: AppCompatButton = layout.findViewById(R.id.alertButton)
            val cancelButton: AppCompatButton = layout.findViewById(io.dhome.android.R.id.cancelButton)

            val builder = AlertDialog.Builder(context)
            builder.setView(layout)
            val dialog = builder.create()

            dialog.show()
            val decorView = dialog.window!!.decorView
            (decorView.background as InsetDrawable).alpha = 0
            dialog.window!!.setGravity(Gravity.CENTER)

            alertButton.setOnClickListener {
                dialog.cancel()
                RetrofitListAPI.licensePlateRemoveAPI(context, this, uuid, car_plate, lpr_inserted_id)
            }

            cancelButton.setOnClickListener { dialog.cancel() }
        }
    }

    /**
     * Every holder gets the adapter's own context and activity, which its dialogs and navigation
     * use.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.v2_adapter_listcarplate, parent, false)
        return ViewHolder(context, activity, view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun getFilter(): Filter {
        if (dataFilter == null) dataFilter = this.DataFilter()
        return dataFilter!!
    }

    private inner class DataFilter : Filter() {

        /**
         * Runs off the main thread and matches without regard to case, because both sides are
         * upper-cased: query "ab" keeps "XAB123". Rows with a null plate are always dropped, and
         * an empty query keeps every other row.
         */
        override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {
            val filterResults = Filter.FilterResults()
            val filteredList = ArrayList<ListCarplateObject>()

            // Scans the currently shown data, not originalData, so a second query narrows the last
            // result unless resetData runs first.
            for (i in data.indices){
                val name = data[i].resource?.car_plate_no

                if(name != null){
                    if (name.toUpperCase().contains(charSequence.toString().toUpperCase())){
                        filteredList.add(data[i])
                    }
                }
            }

            filterResults.values = filteredList
            filterResults.count = filteredList.size
            return filterResults

        }


        /**
         * Runs on the main thread. Both branches swap in the result list and refresh, and an empty
         * result also invalidates the RecyclerView.
         */
        override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
            if (filterResults.count == 0) {
                recyclerView?.invalidate()
                data = filterResults.values as ArrayList<ListCarplateObject>
                notifyDataSetChanged()
            } else {
                data = filterResults.values as ArrayList<ListCarplateObject>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Restores the list without notifying, so it appears only after the next notify or filter
     * result.
     */
    fun resetData(){
        data = originalData
    }
}
