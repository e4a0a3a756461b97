/*
 * Lists regions in a RecyclerView, marks the selected one and lets the user search it by name.
 * Rows are bound from data, while originalData keeps the list last given by the constructor or
 * updateModel so that resetData can restore it. The Filter from getFilter replaces data with its
 * matches and refreshes the view. Tapping a row stores the region code on ListRegionActivity and
 * calls the activity's onBackPressed.
 */
package com.melvonix.dhome.v2.listregion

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

class ListRegionAdapter(private val context: Context, private val activity: Activity, private var data: ArrayList<ListRegionObject>,
                         private var recyclerView: RecyclerView?): RecyclerView.Adapter<ListRegionAdapter.ViewHolder>(), Filterable {

    /**
     * This starts as the same list object as data; filtering assigns a new list to data and leaves
     * this one unchanged.
     */
    private var originalData: ArrayList<ListRegionObject> = data
    private var dataFilter: ListRegionAdapter.DataFilter? = null

    /**
     * This sets both references to the same list without calling notifyDataSetChanged, so the
     * caller must refresh the view.
     */
    fun updateModel(data: ArrayList<ListRegionObject>) {
        this.data = data
        this.originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.v2_adapter_listregion, parent, false)
        return ViewHolder(this.context, this.activity, v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = data[position]
        holder.bindItems(data)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The filter is created on the first call, and later calls return the same instance.
     */
    override fun getFilter(): Filter {
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }
        return dataFilter as ListRegionAdapter.DataFilter
    }

    /**
     * This does not notify the RecyclerView, so the caller must refresh it.
     */
    fun resetData() {
        this.data = originalData
    }

    private inner class DataFilter : Filter() {
        override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
            val results = Filter.FilterResults()

            // We implement here the filter logic; entries without a name are skipped
            val tempFilteredCountries: ArrayList<ListRegionObject> = ArrayList()
            // Matching is a case-insensitive substring test on the list currently in data. With
            // constraint "no", the name "North" matches because "NORTH" contains "NO", and an
            // empty constraint keeps every named entry.
            data
                .filter { it.name != null && it.name!!.toUpperCase().contains(constraint.toString().toUpperCase()) }
                .forEach { tempFilteredCountries.add(it) }

            // Set results to the new filtered list
            results.values = tempFilteredCountries
            results.count = tempFilteredCountries.size
            return results
        }

        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
            if (results.count == 0) {
                recyclerView?.invalidate()
            }

            // Assign the data to the new filtered list results
            data = results.values as ArrayList<ListRegionObject>
            notifyDataSetChanged()
        }
    }

    class ViewHolder(context: Context, activity: Activity, itemView: View): RecyclerView.ViewHolder(itemView){
        var context: Context = context
        var activity: Activity = activity

        fun bindItems(data: ListRegionObject){

            Calligrapher(context).setFont(itemView)

            val title = itemView.findViewById(R.id.title) as TextView

            title.text = data.name

            val icon = itemView.findViewById(R.id.nextImageView) as ImageView
            icon.visibility = View.GONE
            // The icon is hidden first because holders are recycled, and a null selected counts as
            // not selected.
            if(data.selected == true){
                icon.visibility = View.VISIBLE
            }

            val relativeLayout = itemView.findViewById(R.id.viewRelativeLayout) as RelativeLayout
            relativeLayout.setOnClickListener {
                ListRegionActivity.getSelected = true
                ListRegionActivity.getRegionCodeName = data.code
                activity.onBackPressed()
            }

        }

        /**
         * SRC_ATOP paints the given color resource only where the image already has pixels,
         * keeping its shape.
         */
        fun changeIconColor(getContext: Context, view: ImageView, color: Int){
            return view.setColorFilter(getContext.resources.getColor(color), PorterDuff.Mode.SRC_ATOP)
        }

    }
}
