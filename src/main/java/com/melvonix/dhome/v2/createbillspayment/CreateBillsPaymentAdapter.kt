/*
 * Feeds a RecyclerView with bill rows: each item is either a section header or a selectable bill
 * row showing description, capitalised status, ringgit amount and formatted billing date. The
 * adapter keeps two list references, the displayed data and originalData, and the Filter narrows
 * data by description text. resetData puts the full list back. Tapping a bill row flips its select
 * flag, raises CreateBillsPaymentActivity.refreshTotalPrice and then calls back on the hosting
 * activity, so selection is communicated through that shared static flag.
 */
package com.melvonix.dhome.v2.createbillspayment

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher

import kotlinx.android.synthetic.main.v2_adapter_createbilspayment.view.*

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone
import java.util.regex.Pattern

class CreateBillsPaymentAdapter(private var context: Context, private var activity: Activity, private var data: ArrayList<CreateBillsPaymentObject>, private var recyclerView: RecyclerView?) : RecyclerView.Adapter<CreateBillsPaymentAdapter.ViewHolder>(), Filterable {
    private var dataFilter: Filter? = null
    /**
     * Holds the list last given through the constructor or updateModel, so resetData can undo
     * filtering.
     */
    private var originalData: ArrayList<CreateBillsPaymentObject>

    init {
        originalData = data
    }

    /**
     * Both references point to the same list, so a later filter starts from the full set; the
     * caller still has to notify the adapter.
     */
    fun updateModel(data: ArrayList<CreateBillsPaymentObject>) {
        this.data = data
        originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.v2_adapter_createbilspayment, parent, false)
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
        if (dataFilter == null)
            dataFilter = DataFilter()
        return dataFilter!!
    }

    private inner class DataFilter : Filter() {
        /**
         * Matching is a case-insensitive substring test on description, over the currently shown
         * data rather than originalData, so successive filters narrow further. Any item with a
         * null description throws.
         */
        override fun performFiltering(charSequence: CharSequence): FilterResults {
            val filterResults = FilterResults()

            val tempList = ArrayList<CreateBillsPaymentObject>()
            // search the bill descriptions
            for (data in data) {
                if (data.description!!.toUpperCase().contains(charSequence.toString().toUpperCase())) {
                    tempList.add(data)
                }
            }

            filterResults.values = tempList
            filterResults.count = tempList.size
            return filterResults
        }

        /**
         * Both branches swap in the filtered list and redraw; an empty result also invalidates the
         * RecyclerView so the old rows disappear.
         */
        override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            if (filterResults.count == 0) {
                recyclerView?.invalidate()

                data = filterResults.values as ArrayList<CreateBillsPaymentObject>
                notifyDataSetChanged()
            } else {
                data = filterResults.values as ArrayList<CreateBillsPaymentObject>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Only restores the reference; notifyDataSetChanged must be called for the rows to redraw.
     */
    fun resetData() {
        data = originalData
    }

    class ViewHolder(var context: Context, var activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(data: CreateBillsPaymentObject) {
            Calligrapher(context).setFont(itemView)

            // These four uuid values mark section headers; such an item shows only its uuid as the
            // header text, and the bill content is hidden.
            if (data.uuid == "Management" || data.uuid == "Utility" || data.uuid == "Statement of Account" || data.uuid == "Late payment interest") {
                itemView.headerView.visibility = View.VISIBLE
                itemView.contentView.visibility = View.GONE
                itemView.headerView.text = data.uuid
            } else {
                itemView.headerView.visibility = View.GONE
                itemView.contentView.visibility = View.VISIBLE

                // amount_cents is a Double, so dividing by 100 keeps the fraction: 123450.0 gives
                // "1234.5", and the padding step below makes it "1234.50".
                var amount = (data.amount_cents!! / 100).toString()

                try {
                    val stringTokenizer = StringTokenizer(amount, ".")
                    val everythingBeforePeriod = stringTokenizer.nextToken()
                    val everythingAfterPeriod = stringTokenizer.nextToken()

                    // Pads a one-digit fraction to two digits, so "1234.0" becomes "1234.00";
                    // longer fractions are left as they are.
                    if (everythingAfterPeriod.length == 1) {
                       amount += "0"
                    }
                }catch (e: Exception){
                    // Reached when the tokenizer finds no second token, in which case ".00" is
                    // added instead.
                    amount += ".00"
                }

                itemView.title.text = data.description!!.replace("\\n", System.getProperty("line.separator")!!, true)
                itemView.state.text = capitalize(data.status)
                itemView.details.text = "RM$amount"
                itemView.time.text = changeTime(data.billing_date!!, "dd MMM yyyy")
                // The status comparison ignores case: "paid" and "pending" get their own
                // backgrounds, and every other value, including null, gets the unresolved style.
                if (data.status?.toLowerCase() == "paid") {
                    itemView.state.setBackgroundResource(R.drawable.v2_state_resolved)
                } else {
                    if (data.status?.toLowerCase() == "pending") {
                        itemView.state.setBackgroundResource(R.drawable.v2_state_pending)
                    } else {
                        itemView.state.setBackgroundResource(R.drawable.v2_state_unresolved)
                    }
                }

                //Select / Unselect Bill to be Payment
                itemView.selectView.setImageResource(R.drawable.v2_ic_tick)
                // The tick is set first and swapped only when unselected, because recycled views
                // may still show the previous item's icon.
                if(!data.select!!){
                    itemView.selectView.setImageResource(R.drawable.v2_ic_untick)
                }

                // The flag is toggled on the bound object itself, so the change stays in the
                // adapter's list after the view is recycled.
                itemView.viewRelativeLayout.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        if (data.select!!) {
                            data.select = false
                            if(!data.select!!){
                                itemView.selectView.setImageResource(R.drawable.v2_ic_untick)
                            }
                        } else {
                            data.select = true
                            itemView.selectView.setImageResource(R.drawable.v2_ic_tick)
                        }

                        // The static flag is raised before the back press, so the screen that is
                        // returning knows it should recompute the total.
                        CreateBillsPaymentActivity.refreshTotalPrice = true
                        activity.onBackPressed()
                    }
                })
            }
        }

        /**
         * Each run of letters becomes initial-upper, rest-lower while other characters stay in
         * place: "NOT paid" gives "Not Paid".
         */
        private fun capitalize(capString: String?): String {
            if (capString == null || capString.isEmpty()) {
                return ""
            }

            val capBuffer = StringBuffer()
            val capMatcher = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(capString)
            while (capMatcher.find()) {
                capMatcher.appendReplacement(capBuffer, capMatcher.group(1).toUpperCase() + capMatcher.group(2).toLowerCase())
            }

            return capMatcher.appendTail(capBuffer).toString()
        }

        /**
         * Reads the date as yyyy-MM-dd and writes it with the given pattern, both in UTC, so the
         * calendar day does not shift with the device time zone.
         */
        fun changeTime(date: String, pattern:String): String {
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            var scanTime: Date? = null
            try {
                scanTime = sdf.parse(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            val sdf2 = SimpleDateFormat(pattern, Locale.US)
            sdf2.timeZone = TimeZone.getTimeZone("UTC")
            return sdf2.format(scanTime)
        }
    }
}
