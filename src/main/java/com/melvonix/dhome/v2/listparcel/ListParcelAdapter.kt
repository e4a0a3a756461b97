package com.melvonix.dhome.v2.listparcel

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher
import java.util.Locale

/**
 * Shows ListParcelObject rows and filters them by uuid.
 */
class ListParcelAdapter(private val context: Context,
                        private val activity: Activity,
                        private var data: ArrayList<ListParcelObject>,
                        private var recyclerView: RecyclerView?) : RecyclerView.Adapter<ListParcelAdapter.ViewHolder>(), Filterable {

    private lateinit var dataFilter: Filter
    /**
     * Starts as the same list instance as data. A filter swaps data for a new list, and resetData
     * brings this one back.
     */
    private var originalData = data

    fun updateModel(data: ArrayList<ListParcelObject>) {
        // Both fields end up on the given list. The caller must call notifyDataSetChanged
        // afterwards.
        this.data = data
        this.originalData = data
    }

    /* -- Start of ListParcelAdapter
     *************************************************** */

    //View holder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        //Inflate the layout, initialize the View Holder
        val view = LayoutInflater.from(parent.context).inflate(R.layout.v2_adapter_listparcel, parent, false)
        return ViewHolder(context, activity, view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        //Use holder to reference and change the layout of our item in the specific position
        //Bind the data from our item list to the holder
        val item: ListParcelObject = data[position]
        holder.bindItems(item)
    }

    override fun getItemCount(): Int {
        //return size of our dataset or item list
        return data.size
    }

    // This is where you would add in the onClick listener
    // for individual views in your layout
    class ViewHolder(var context: Context, var activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView) {

        // Bind layout and change according to its value
        fun bindItems(data: ListParcelObject) {
            // Set typeface and onClickListener
            Calligrapher(context).setFont(itemView)

            // Set again on each bind, replacing the previous listener, because holders are
            // recycled across positions.
            itemView.findViewById<RelativeLayout>(R.id.viewRelativeLayout).setOnClickListener {
                // Add onClickListener
            }
        }

    }
    /* -- End of ListParcelAdapter
     *************************************************** */

    /* -- Start of getFilter
     *************************************************** */
    //Return a filter that can perform filtering on your data set
    override fun getFilter(): Filter {
        // Built once and reused for every later call.
        if (!this::dataFilter.isInitialized) {
            dataFilter = DataFilter()
        }
        return dataFilter
    }

    //Notify that the data has been reset
    fun resetData() {
        // Does not notify the RecyclerView. The caller must call notifyDataSetChanged.
        data = originalData
    }

    private inner class DataFilter : Filter() {
        /**
         * Runs on a worker thread. It reads the current data, so a second filter narrows the
         * first. "ab" keeps uuid "xAB1". A null uuid throws here.
         */
        override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
            val filterResults = Filter.FilterResults()
            // Keep the items whose uuid contains the constraint, ignoring case
            val results = ArrayList<ListParcelObject>()
            for (i in data.indices) {
                if (data[i].uuid!!.toUpperCase(Locale.ENGLISH).contains(constraint.toString().toUpperCase(Locale.ENGLISH)))
                    results.add(data[i])
            }
            filterResults.values = results
            filterResults.count = results.size

            return filterResults
        }

        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
            if (results.count == 0) {
                recyclerView?.invalidate()
                // publishResults runs on the UI thread. Only data is swapped; originalData keeps
                // the full list.
                data = results.values as ArrayList<ListParcelObject>
                notifyDataSetChanged()
            } else {
                data = results.values as ArrayList<ListParcelObject>
                notifyDataSetChanged()
            }
        }
    }
}
/* -- End of getFilter
 *************************************************** */
