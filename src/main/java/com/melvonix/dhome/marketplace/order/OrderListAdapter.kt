/*
 * Shows a list of orders in a RecyclerView, lets the list be narrowed by a text query on each
 * order's id, and opens an order detail screen when a row is tapped. The adapter reads rows from
 * data, while originalData holds the full list so resetData can bring it back after filtering.
 * getFilter hands out one lazily created DataFilter, whose publishResults replaces data with the
 * matches and refreshes the view. ViewHolder binds each row, turning the UTC order time into a
 * display string and passing the order's fields to the detail screen as extras.
 */
package com.melvonix.dhome.marketplace.order

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class OrderListAdapter(private var context: Context, private var activity: Activity,
                       private var data: ArrayList<OrderListObject>,
                       private var recyclerView: RecyclerView?) : RecyclerView.Adapter<OrderListAdapter.ViewHolder>(), Filterable  {

    private var dataFilter: DataFilter? = null
    /**
     * Keeps the unfiltered list; filtering reassigns data but leaves this reference alone.
     */
    private var originalData: ArrayList<OrderListObject>

    init{
        this.originalData = data
    }

    /**
     * Points both lists at the same new list, which drops any filter that was applied.
     */
    fun updateModel(data: ArrayList<OrderListObject>){
        this.data = data
        this.originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_orderlist, parent, false)
        return ViewHolder(context, activity, v)

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int){
        holder.bindItems(data[position])
    }

    override fun getItemCount(): Int{
        return data.size
    }

    /**
     * Creates the filter once and reuses it on later calls.
     */
    override fun getFilter(): Filter {
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }
        return dataFilter as DataFilter
    }


    class ViewHolder(var context: Context, var activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView){
        fun bindItems(data: OrderListObject){
            // Applies the font to the whole row each time the row is bound, not once when the
            // holder is created.
            val calligrapher = Calligrapher(context)
            calligrapher.setFont(itemView)

            val orderIDValue = itemView.findViewById<TextView>(R.id.orderIDValue)
            orderIDValue.text = data.orderID
            if(data.groupBuy){
                itemView.findViewById<TextView>(R.id.groupproductLabel).visibility = View.VISIBLE
            }
            else{
                itemView.findViewById<TextView>(R.id.groupproductLabel).visibility = View.GONE
            }
            val orderTimeValue = itemView.findViewById<TextView>(R.id.orderTimeValue)
            orderTimeValue.text = changeTime(data.orderTime, "dd MMM yyyy hh:mm aa")


            val layout = itemView.findViewById<FrameLayout>(R.id.orderView)
            layout.setOnClickListener {

                // Payment status goes through this static field rather than the intent, so it is
                // set before the screen starts.
                OrderDetailsActivity.orderPaymentStatus = data.paymentStatus

                val intent = Intent(context, OrderDetailsActivity::class.java)
                // The groupBuy flag is sent as the string "true" or "false", not as a boolean
                // extra.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("id",data.id)
                intent.putExtra("orderID",data.orderID)
                intent.putExtra("orderType",data.orderType)
                intent.putExtra("orderTime",data.orderTime)
                if(data.groupBuy){
                    intent.putExtra("groupBuy","true")
                }
                else{
                    intent.putExtra("groupBuy","false")
                }
                intent.putExtra("sellerProductID",data.sellerProductID)
                intent.putExtra("sellerTypeID",data.sellerTypeID)
                context.startActivity(intent)
                activity.overridePendingTransition(com.melvonix.dhome.R.anim.fade_in, com.melvonix.dhome.R.anim.fade_out)




            }

        }

        /**
         * Reads date as "yyyy-MM-dd HH:mm:ss" in UTC and formats it with pattern in the device's
         * default time zone. If parsing fails, the input string is returned unchanged.
         */
        fun changeTime(date:String, pattern: String):String{
            val originalFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            originalFormat.timeZone = TimeZone.getTimeZone("UTC")
            var date1: Date? = null
            try{
                date1 = originalFormat.parse(date)
            }
            catch (e: ParseException){
                e.printStackTrace()
            }

            val changedFormat = SimpleDateFormat(pattern,Locale.US)
            return if (date1 != null) changedFormat.format(date1) else date
        }
    }

    /**
     * Only swaps the list reference back; the view shows the full list after the next notify call.
     */
    fun resetData() {
        data = originalData
    }

    private inner class DataFilter : Filter() {

        /**
         * Matches are case-insensitive substrings of id, so an empty query keeps every row. The
         * loop reads the list currently shown, so a second query narrows the first one's result
         * unless resetData runs in between.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            val list = ArrayList<OrderListObject>()

            for (item in data) {
                if (item.id.toUpperCase()
                        .contains(constraint.toString().toUpperCase())) {
                    list.add(item)
                }
            }

            results.values = list
            results.count = list.size
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // With no matches, the RecyclerView is also invalidated before the empty list is set.
            if (results.count == 0) {
                if (recyclerView != null) {
                    recyclerView!!.invalidate()
                }
                data = results.values as ArrayList<OrderListObject>
                notifyDataSetChanged()
            } else {
                data = results.values as ArrayList<OrderListObject>
                notifyDataSetChanged()
            }
        }
    }
}
