/*
 * Shows announcements in a RecyclerView: rows whose uuid is "header" render as section headings,
 * and other rows show a title, content and a preview taken from the first attachment present. The
 * adapter keeps the visible list in data and a second reference in originalData. The filter
 * replaces data with title matches and notifies. updateModel and resetData swap the list without
 * notifying. Tapping a row stores its uuid in ListAnnouncementDetailsActivity.announcementUUID
 * before starting that activity with a fade transition.
 */
package com.melvonix.dhome.v2.listannouncement

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide

/**
 * The activity is kept alongside the context so a row click can call overridePendingTransition
 * after startActivity.
 */
class ListAnnouncementAdapter(private var context: Context, private var activity: Activity, private var data: ArrayList<ListAnnouncementObject>, private var recyclerView: RecyclerView?) : RecyclerView.Adapter<ListAnnouncementAdapter.ViewHolder>(), Filterable {

    /**
     * Starts as the same list object as data, so it is only a separate list after the filter or
     * updateModel assigns a new one to data.
     */
    private var originalData: ArrayList<ListAnnouncementObject> = data
    /**
     * Created lazily by getFilter and then reused, so every getFilter call returns the same
     * instance.
     */
    private var dataFilter : DataFilter? = null

    class ViewHolder(var context: Context, var activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Sets visibility for every toggled view on each bind because holders are recycled, and a
         * view left visible by an earlier row would otherwise stay shown.
         */
        fun bindItems(data: ListAnnouncementObject) {

            Calligrapher(context).setFont(itemView)

            val uuid = data.uuid
            val title = data.title
            val content = data.content
            val attachment1 = data.attachment1
            val attachment2 = data.attachment2
            val attachment3 = data.attachment3
            val attachment4 = data.attachment4
            val attachment5 = data.attachment5

            var attachmentFileUUID : String ? = null
            var attachmentFileType : String ? = null

            // "header" marks a heading row: only its title is used, and the card frame is hidden,
            // so it gets no click listener.
            if (uuid == "header") {

                itemView.findViewById<TextView>(R.id.headerTextView).visibility = View.VISIBLE
                itemView.findViewById<FrameLayout>(R.id.viewFrameLayout).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.headerTextView).text = title

            } else {

                itemView.findViewById<TextView>(R.id.headerTextView).visibility = View.GONE
                itemView.findViewById<FrameLayout>(R.id.viewFrameLayout).visibility = View.VISIBLE
                itemView.findViewById<ImageView>(R.id.playImageView).visibility = View.INVISIBLE
                itemView.findViewById<LinearLayout>(R.id.newsLinearLayout).visibility = View.INVISIBLE
                itemView.findViewById<LinearLayout>(R.id.pdfLinearLayout).visibility = View.INVISIBLE
                // Cancels any pending Glide load and blanks the image so a recycled row never
                // shows the previous item's picture.
                Glide.with(context).clear(itemView.findViewById<ImageView>(R.id.imageView))
                itemView.findViewById<ImageView>(R.id.imageView).setImageResource(0)

                // Takes the first non-null attachment in order 1 to 5. For example, with
                // attachment1 null and attachment2 of type "image/png", the preview uses
                // attachment2's uuid.
                if (attachment1 != null) {

                    attachmentFileUUID = attachment1.uuid
                    attachmentFileType = attachment1.type

                } else {

                    if (attachment2 != null) {

                        attachmentFileUUID = attachment2.uuid
                        attachmentFileType = attachment2.type

                    } else {

                        if (attachment3 != null) {

                            attachmentFileUUID = attachment3.uuid
                            attachmentFileType = attachment3.type

                        } else {

                            if (attachment4 != null) {

                                attachmentFileUUID = attachment4.uuid
                                attachmentFileType = attachment4.type

                            } else {

                                if (attachment5 != null) {

                                    attachmentFileUUID = attachment5.uuid
                                    attachmentFileType = attachment5.type

                                }

                            }

                        }

                    }

                }

                // Types are matched by substring, and the checks are independent, so a type
                // containing both "image" and "pdf" would load the image and also show the PDF
                // badge.
                if (attachmentFileUUID != null && attachmentFileType != null) {

                    if (attachmentFileType.contains("image")) {

                        // Builds the URL as BASE_URL + "/files/" + uuid, for example
                        // BASE_URL/files/abc.
                        Glide.with(context)
                                .load(DHomeRestClient.BASE_URL + "/files/" + attachmentFileUUID)
                                .into(itemView.findViewById<ImageView>(R.id.imageView))

                    }

                    if (attachmentFileType.contains("pdf")) {

                        itemView.findViewById<LinearLayout>(R.id.pdfLinearLayout).visibility = View.VISIBLE

                    }

                    if (attachmentFileType.contains("video")) {

                        itemView.findViewById<ImageView>(R.id.imageView).setImageResource(0)
                        itemView.findViewById<ImageView>(R.id.playImageView).visibility = View.VISIBLE

                    }

                } else {

                    // With no usable attachment, or with only a uuid or only a type, the row falls
                    // back to the plain news badge.
                    itemView.findViewById<ImageView>(R.id.imageView).setImageResource(0)
                    itemView.findViewById<LinearLayout>(R.id.newsLinearLayout).visibility = View.VISIBLE

                }

                itemView.findViewById<TextView>(R.id.titleTextView).text = title
                itemView.findViewById<TextView>(R.id.contentTextView).text = content

                itemView.findViewById<FrameLayout>(R.id.viewFrameLayout).setOnClickListener {

                    // The uuid is passed through this shared field rather than the intent, so it
                    // must be set before startActivity.
                    ListAnnouncementDetailsActivity.announcementUUID = uuid
                    val intent = Intent(context, ListAnnouncementDetailsActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    context.startActivity(intent)
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

                }

            }

        }

    }

    private inner class DataFilter : Filter() {

        /**
         * Scans the current data, not originalData. A second filter call therefore only searches
         * the rows kept by the previous one unless resetData or updateModel runs in between.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterResults = FilterResults()

            val tempList = arrayListOf<ListAnnouncementObject>()

            //constraint is the result from text you want to filter against.
            //case-insensitive match on the title
            for (d in data) {
                // Both sides are upper-cased, so the match ignores case. An empty constraint keeps
                // every row, including header rows.
                if (d.title!!.toUpperCase().contains(constraint.toString().toUpperCase())) {
                    tempList.add(d)
                }
            }

            filterResults.values = tempList
            filterResults.count = tempList.size

            return filterResults
        }

        /**
         * Both branches assign the filtered list and call notifyDataSetChanged. An empty result
         * additionally invalidates the RecyclerView.
         */
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            if (results.count == 0) {
                recyclerView?.invalidate()
                data = results.values as ArrayList<ListAnnouncementObject>
                notifyDataSetChanged()
            } else {
                data = results.values as ArrayList<ListAnnouncementObject>
                notifyDataSetChanged()
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.v2_adapter_listannouncement, parent, false)
        // The holder receives the adapter's context and activity, not the parent's, because those
        // are used for fonts, Glide and navigation.
        return ViewHolder(context, activity, v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(data[position])
    }

    override fun getItemCount(): Int {
        return data.count()
    }

    /**
     * Returns the cached DataFilter.
     */
    override fun getFilter(): Filter {

        if (dataFilter == null) {
            dataFilter = DataFilter()
        }
        return dataFilter as Filter
    }

    /**
     * Both fields end up pointing to the same list, and nothing is notified here, so the caller
     * must refresh the adapter to show the new rows.
     */
    fun updateModel(data: ArrayList<ListAnnouncementObject>) {
        this.data = data
        this.originalData = data
    }

    /**
     * Restores the list that the last updateModel or constructor set. It does not call
     * notifyDataSetChanged.
     */
    fun resetData() {
        data = originalData
    }

}
