/*
 * Shows guide entries as a RecyclerView list of titles and opens the chosen entry's file in
 * ViewPDFActivity when a row is tapped. The adapter holds the list on screen in `data` and the
 * full list in `originalData`; updateModel sets both to the same list. The filter builds a new
 * list of matching entries and swaps it into `data`, and resetData points `data` back at
 * `originalData`. Neither updateModel nor resetData notifies the RecyclerView, so the caller has
 * to do that. Each ViewHolder binds one entry and handles its own row tap.
 */
package com.melvonix.dhome.v2.listguide

import android.app.Activity
import android.content.Context
import android.content.Intent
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

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.document.ViewPDFActivity

class ListGuideAdapter(private var context: Context, private var activity: Activity, private var data: ArrayList<ListGuideObject>, private var recyclerView: RecyclerView?) : RecyclerView.Adapter<ListGuideAdapter.ViewHolder>(), Filterable {

    /**
     * This starts as the same list object as `data`, not a copy, so changes made in place to one
     * show in the other.
     */
    private var originalData: ArrayList<ListGuideObject> = data
    /**
     * Created on the first getFilter call and then reused for every later filter request.
     */
    private var dataFilter: Filter? = null

    fun updateModel(data: ArrayList<ListGuideObject>) {
        this.data = data
        this.originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.v2_adapter_listguide, parent, false)
        return ListGuideAdapter.ViewHolder(context, activity, view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        holder.bindItems(item)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun getFilter(): Filter {
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }
        return dataFilter as Filter
    }

    private inner class DataFilter : Filter() {

        override fun performFiltering(constraint: CharSequence): FilterResults {

            val result = FilterResults()


            val filtered = ArrayList<ListGuideObject>()

            // Walks the current `data`, which may already be a filtered list; call resetData first
            // to search the full list again.
            for (member in data) {
                // Matching is a substring test with both sides upper-cased, so "fire" matches
                // "Fire Safety". A null title throws here.
                if (member.title!!.toUpperCase().contains(constraint.toString().toUpperCase())) {
                    filtered.add(member)
                }
            }

            result.values = filtered
            result.count = filtered.size

            return result
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {

            // Both branches replace `data` with the filtered list and refresh the adapter. An
            // empty result also invalidates the RecyclerView when one was given.
            if (results.count == 0) {
                if (recyclerView != null) {
                    recyclerView!!.invalidate()
                }
                data = results.values as ArrayList<ListGuideObject>
                notifyDataSetChanged()
            } else {
                data = results.values as ArrayList<ListGuideObject>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Only swaps the reference; notifyDataSetChanged must follow for the list on screen to change.
     */
    fun resetData() {
        data = originalData
    }

    class ViewHolder(var context: Context, var activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bindItems(data: ListGuideObject) {
            Calligrapher(context).setFont(itemView)

            val titleTextView = itemView.findViewById<TextView>(R.id.title)
            titleTextView.text = data.title

            changeIconColor(context, itemView.findViewById(R.id.nextImageView), R.color.colorPrimary)
            itemView.findViewById<RelativeLayout>(R.id.viewRelativeLayout).setOnClickListener {
                val intent = Intent(context, ViewPDFActivity::class.java)
                // The intent carries no extras, so the viewer reads its URL and title from these
                // static fields, which must be set before startActivity. For example, file "a.pdf"
                // gives BASE_URL + "/files/a.pdf".
                ViewPDFActivity.pdfURL = DHomeRestClient.BASE_URL + "/files/" + data.file
                ViewPDFActivity.pdfTitle = data.title
                context.startActivity(intent)
                // Called right after startActivity so the fade replaces the default transition
                // into the viewer.
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }

        }

        /**
         * SRC_ATOP keeps the icon's shape and replaces its colour. `color` is a resource id, which
         * getColor resolves to a colour value.
         */
        fun changeIconColor(getContext: Context, view: ImageView, color: Int) {
            view.setColorFilter(getContext.resources.getColor(color), PorterDuff.Mode.SRC_ATOP)
        }

    }
}
