/*
 * Lists countries as tappable rows in a RecyclerView and filters them by name. The rows show data,
 * while originalData holds the full list from the constructor or updateModel. Each filter pass
 * searches only what data currently holds, so resetData must come first when a query gets broader.
 * A tap stores the country's code on ListCountryActivity and goes back.
 */
package com.melvonix.dhome.v2.listcountry

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher

class ListCountryAdapter(private var context: Context, private var activity : Activity, private var data: ArrayList<ListCountryObject>, private var recyclerView: RecyclerView?) : RecyclerView.Adapter<ListCountryAdapter.ViewHolder>(), Filterable {

    private var originalData = data

    private var dataFilter: DataFilter? = null

    /**
     * Sets both the shown list and the list resetData returns to; the caller must notify the
     * RecyclerView.
     */
    fun updateModel(data: ArrayList<ListCountryObject>) {
        this.data = data
        this.originalData = data
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.v2_adapter_listcountry, viewGroup, false)
        return ViewHolder(context, activity, v)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val o = data[position]
        viewHolder.bindItems(o)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Creates the filter on first use and hands back that same instance afterwards.
     */
    override fun getFilter(): Filter {
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }
        return dataFilter!!
    }

    private inner class DataFilter : Filter() {

        /**
         * Matches are case-insensitive substrings of the name: with the query "an", both "Japan"
         * and "ANGOLA" stay. A null name is skipped, and the results are a new list.
         */
        override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
            val filterResults = Filter.FilterResults()
            val tempList = ArrayList<ListCountryObject>()
            for (o in data) {
                // Items without a name never match
                if (o.name != null && o.name!!.toUpperCase().contains(constraint.toString().toUpperCase())) {
                    tempList.add(o)
                }
            }
            filterResults.values = tempList
            filterResults.count = tempList.size
            return filterResults
        }

        /**
         * Android's Filter calls this on the main thread with the list built by performFiltering.
         */
        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
            if (results.count == 0) {
                if (recyclerView != null) {
                    recyclerView!!.invalidate()
                }
                data = results.values as ArrayList<ListCountryObject>
                notifyDataSetChanged()
            } else {
                data = results.values as ArrayList<ListCountryObject>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The RecyclerView is not told; the full list shows only after the next notify.
     */
    fun resetData() {
        data = originalData
    }

    class ViewHolder(var context: Context, var activity : Activity, itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Called on every bind, so the font, title, tint and listener always match the item now in
         * this row.
         */
        fun bindItems(data: ListCountryObject) {
            Calligrapher(context).setFont(itemView)
            itemView.findViewById<TextView>(R.id.title).text = data.name
            changeIconColor(context,itemView.findViewById<ImageView>(R.id.nextImageView),R.color.colorPrimary)

            itemView.findViewById<RelativeLayout>(R.id.viewRelativeLayout).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The code is set before onBackPressed, so it is already stored by the time
                    // this screen starts to close.
                    ListCountryActivity.getCountryCode = data.code
                    activity.onBackPressed()
                }
            })
        }
        /**
         * Tints the image with the colour resource's value using SRC_ATOP, so only the image's own
         * pixels change.
         */
        fun changeIconColor(getContext : Context,view : ImageView,color : Int) {
            view.setColorFilter(getContext.resources.getColor(color), PorterDuff.Mode.SRC_ATOP)
        }
    }
}
