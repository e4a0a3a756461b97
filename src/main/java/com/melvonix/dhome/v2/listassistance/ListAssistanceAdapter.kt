/*
 * Shows a searchable list of assistance entries, each with an icon, a title, a subtitle and a
 * tinted arrow, and opens the entry's target when its row is tapped. The adapter holds two list
 * references: `data` is what is displayed, and `originalData` is the list to return to. The filter
 * reads `data` and replaces it with the matching rows. `resetData` and `updateModel` point `data`
 * at the full list again. Each tap goes to one of three places: the Made4U screen, an in-app web
 * view, or an external intent built from `launch_url`, falling back to one built from
 * `play_store_url`.
 */
package com.melvonix.dhome.v2.listassistance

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
import com.melvonix.android.framework.util.IntentUtils
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.webview.WebViewActivity
import com.bumptech.glide.Glide

import java.util.Locale

class ListAssistanceAdapter(
    private var context: Context,
    private var activity: Activity,
    private var data: java.util.ArrayList<ListAssistanceObject>,
    private var recyclerView: RecyclerView?
) :
    RecyclerView.Adapter<ListAssistanceAdapter.ViewHolder>(), Filterable {
    /**
     * Starts as the same list object as `data`. The filter swaps `data` for new lists but leaves
     * this reference alone, so `resetData` can restore it.
     */
    private var originalData: ArrayList<ListAssistanceObject> = data

    class ViewHolder(context: Context, activity: Activity, itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var activity: Activity
        var context: Context

        fun bindItems(data: ListAssistanceObject) {
            var calligrapher = Calligrapher(context)
            calligrapher.setFont(itemView)

            // set the icon image
            val icon = data.icon
            // The icon is fetched from the REST base URL plus "/files/" and the row's `icon` name.
            Glide.with(context)
                .load(DHomeRestClient.BASE_URL + "/files/" + icon)
                .into(itemView.findViewById<ImageView>(R.id.image))

            // For the Made4U row, a second Glide load into the same ImageView replaces the remote
            // request with a bundled drawable.
            if (data.title == "Made4U") {
                Glide.with(context)
                    .load(R.drawable.lg_m4u)
                    .into(itemView.findViewById<ImageView>(R.id.image))
            }

            // set the title
            val titleTextView = itemView.findViewById<TextView>(R.id.title)
            titleTextView.text = data.title

            // set the subtitle
            val subtitleTextView = itemView.findViewById<TextView>(R.id.subtitle)
            subtitleTextView.text = data.subtitle

            // set the nextImageView
            val nextImageView = itemView.findViewById<ImageView>(R.id.nextImageView)
            changeIconColor(
                context,
                nextImageView,
                R.color.colorPrimary
            )

            // click on the row
            itemView.findViewById<RelativeLayout>(R.id.viewRelativeLayout).setOnClickListener {
                // Rows are recognised by their exact title, so only a row titled "Made4U" takes
                // this branch.
                if (data.title == "Made4U") {
                    val i = Intent(context, ListMade4uActivity::class.java)
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    activity.startActivity(i)
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                } else {
                    // launch URL logic
                    if (data.launch_url!!.startsWith("http")) {
                        val i = Intent(context, WebViewActivity::class.java)
                        // The web view reads its URL and title from static fields, so they must be
                        // set before the activity starts.
                        WebViewActivity.webViewURL = data.launch_url!!
                        WebViewActivity.webViewTitle = data.title
                        context.startActivity(i)
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    } else {
                        val thirdPartySharingIntent = IntentUtils.getThirdPartySharingIntent(
                            context,
                            data.launch_url,
                            context.getString(R.string.title_open_with)
                        )
                        if (thirdPartySharingIntent != null) {
                            context.startActivity(thirdPartySharingIntent)
                        } else {
                            // This is reached only when no intent could be built for `launch_url`.
                            // If the Play Store URL also yields null, the tap does nothing.
                            val thirdPartySharingIntent = IntentUtils.getThirdPartySharingIntent(
                                context,
                                data.play_store_url,
                                context.getString(R.string.title_open_with)
                            )
                            if (thirdPartySharingIntent != null) {
                                context.startActivity(thirdPartySharingIntent)
                            }
                        }
                    }
                }
            }
        }

        fun changeIconColor(getContext: Context, view: ImageView, color: Int) {
            // SRC_ATOP tints only the opaque pixels of the drawable with the given color resource.
            view.setColorFilter(getContext.resources.getColor(color), PorterDuff.Mode.SRC_ATOP)
        }

        init {
            this.context = context
            this.activity = activity
        }
    }

    fun updateModel(data: ArrayList<ListAssistanceObject>) {
        this.data = data
        originalData = data
    }

    // 1 Create a new view and a new ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.v2_adapter_listassistance, parent, false)
        return ViewHolder(context, activity, itemView)
    }

    // 2 Bind data to the ViewHolder
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemMap = data[position]
        holder.bindItems(itemMap)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    private var dataFilter: Filter? = null
    override fun getFilter(): Filter {
        // The filter is created on first request and reused afterwards.
        if (dataFilter == null)
            dataFilter = DataFilter()
        return dataFilter!!
    }

    private inner class DataFilter : Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results: FilterResults = FilterResults()
            val collectionListAssistanceFilter: ArrayList<ListAssistanceObject> = ArrayList()
            // The scan covers the current `data`, not `originalData`. A second filter therefore
            // narrows the previous result until `resetData` or `updateModel` restores the full
            // list.
            for (collectionListAssistance: ListAssistanceObject in data) {
                // Both sides are uppercased in the default locale, so matching is a
                // case-insensitive substring test. For example, "web" matches "My Website" because
                // "MY WEBSITE" contains "WEB". An empty constraint keeps every row. A null title
                // throws.
                if(collectionListAssistance.title!!.uppercase(Locale.getDefault())
                        .contains(constraint.toString().uppercase(Locale.getDefault()))) {
                    collectionListAssistanceFilter.add(collectionListAssistance)
                }
            }


            results.values = collectionListAssistanceFilter
            results.count = collectionListAssistanceFilter.size
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Both branches install the result and refresh the list. An empty result also
            // invalidates the RecyclerView.
            if (results.count == 0) {
                recyclerView?.invalidate()
                data = results.values as ArrayList<ListAssistanceObject>
                notifyDataSetChanged()
            } else {
                data = results.values as ArrayList<ListAssistanceObject>
                notifyDataSetChanged()
            }
        }
    }

    fun resetData() {
        // This does not notify the adapter, so the restored rows appear only after the next
        // refresh.
        data = originalData
    }

    init {
        this.context = context
        this.activity = activity
        this.data = data
        this.recyclerView = recyclerView
    }
}
