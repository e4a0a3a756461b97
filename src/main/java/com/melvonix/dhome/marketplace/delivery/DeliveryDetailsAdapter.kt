/*
 * Shows delivery details in a RecyclerView, where each DeliveryDetailsObject's id picks the row
 * layout: "0" shows only the purchase label, "1" shows the address, method and time block, and any
 * other id shows an item line. The adapter keeps the shown list in data and a second reference in
 * originalData. The filter replaces data with a matching subset, and resetData puts originalData
 * back. Neither updateModel nor resetData notifies, so the caller must refresh the view after
 * them.
 */
package com.melvonix.dhome.marketplace.delivery

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher

import kotlinx.android.synthetic.main.adapter_deliverydetails.view.*

class DeliveryDetailsAdapter(private val context: Context, private val activity: Activity, data: ArrayList<DeliveryDetailsObject>, recyclerView: RecyclerView?) : RecyclerView.Adapter<DeliveryDetailsAdapter.ViewHolder>(), Filterable{

    private var recyclerView: RecyclerView? = null
    private var data = ArrayList<DeliveryDetailsObject>()
    // Same list object as data until a filter result is assigned to data; resetData restores it.
    private var originalData = ArrayList<DeliveryDetailsObject>()   // For data filter

    init {
        this.data = data
        this.recyclerView = recyclerView
        this.originalData = data
    }

    // Points both lists at the given list without notifying, so any filtered view is dropped.
    fun updateModel(data: ArrayList<DeliveryDetailsObject>) {
        this.data = data
        originalData = data
    }

    class ViewHolder(context: Context, activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView) {
        var context: Context
        var activity: Activity

        init {
            this.context = context
            this.activity = activity
        }
        @SuppressLint("SetTextI18n")
        fun bindItems(data: DeliveryDetailsObject) {
            Calligrapher(context).setFont(itemView)

            // Every branch sets all three sections' visibility because recycled holders keep the
            // previous row's state.
            when (data.id) {
                "0" -> {
                    itemView.purchaseLabel.visibility = View.VISIBLE
                    itemView.tableItem.visibility = View.GONE
                    itemView.descriptionView.visibility = View.GONE

                }

                "1" -> {
                    itemView.purchaseLabel.visibility = View.GONE
                    itemView.tableItem.visibility = View.GONE
                    itemView.descriptionView.visibility = View.VISIBLE

                    itemView.addressValue.text = data.address
                    itemView.methodValue.text = data.method

                    // An empty time leaves timeValue with whatever text it already had, possibly
                    // from a recycled row.
                    if (data.time.isNotEmpty()) {
                        itemView.timeValue.text = data.time
                    }
                }

                else -> {
                    itemView.purchaseLabel.visibility = View.GONE
                    itemView.tableItem.visibility = View.VISIBLE
                    itemView.descriptionView.visibility = View.GONE

                    itemView.nameValue.text = data.itemName
                    // A count of 3 shows as "x3".
                    itemView.countValue.text = "x" + data.itemCount.toString()
                    itemView.priceValue.text = data.itemPrice

                    // Marquee scrolling needs single-line text and a selected view, so all three
                    // are set.
                    itemView.nameValue.ellipsize = TextUtils.TruncateAt.MARQUEE
                    itemView.nameValue.isSingleLine = true
                    itemView.nameValue.isSelected = true

                    // Both branches set a colour so a recycled row doesn't keep orange from an
                    // unavailable item.
                    if (data.itemName.contains("Item not available")) {
                        itemView.nameValue.setTextColor(context.resources.getColor(R.color.orangeColor))
                    } else {
                        itemView.nameValue.setTextColor(context.resources.getColor(R.color.blackColor))
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_deliverydetails, parent, false)
        // Holders get the adapter's context and activity, while inflation uses the parent's
        // context.
        return ViewHolder(context, activity, v)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(data[position])
    }

    override fun getItemCount(): Int {
        return data.count()
    }

    override fun getFilter(): Filter {
        // Created on the first request and reused for later calls.
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }

        return dataFilter as Filter
    }
    private var dataFilter: Filter? = null

    private inner class DataFilter : Filter() {

        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()     // Holds the results of a filtering operation

            val filterList = java.util.ArrayList<DeliveryDetailsObject>()

            // Scans the list currently shown, not originalData, so a second query narrows the
            // previous result. Both sides are uppercased, so "ab" matches "Cable". Rows with id
            // "0" or "1" are also tested by itemName.
            for (obj in data) {
                if (obj.itemName.toUpperCase().contains(constraint.toString().toUpperCase())) {
                    filterList.add(obj)
                }
            }

            results.values = filterList
            results.count = filterList.count()

            return results
        }
        @SuppressLint("NotifyDataSetChanged", "RestrictedApi")
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Both branches replace data with the matches and notify; an empty result also
            // invalidates the RecyclerView when one was given.
            if (results.count == 0) {
                if (recyclerView != null) {
                    recyclerView!!.invalidate()
                }
                data = results.values as java.util.ArrayList<DeliveryDetailsObject>
                notifyDataSetChanged()
            } else {
                data = results.values as java.util.ArrayList<DeliveryDetailsObject>
                notifyDataSetChanged()
            }
        }
    }

    fun resetData() {
        // Only swaps the reference; nothing here calls notifyDataSetChanged.
        data = originalData
    }
}
