/*
 * Binds a list of notification entries to RecyclerView rows and narrows it with a text filter.
 * Rows whose uuid equals "header" are drawn as section titles, and every other row shows its
 * message, time and an unread dot. Tapping a normal row marks the entry seen, passes its uuid and
 * category_uuid to ListNotificationActivity through static fields, goes back, then opens the
 * screen for its category. DataFilter replaces data with the matches and refreshes the adapter,
 * while originalData keeps the full list so that resetData can restore it.
 */
package com.melvonix.dhome.v2.listnotification

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.listannouncement.ListAnnouncementActivity
import com.melvonix.dhome.v2.listbill.ListBillActivity
import com.melvonix.dhome.v2.listfacility.ListFacilityActivity
import com.melvonix.dhome.v2.listform.ListFormActivity
import com.melvonix.dhome.v2.listmessage.ListMessageActivity
import com.melvonix.dhome.v2.listparcel.ListParcelActivity
import com.melvonix.dhome.v2.listvisitor.ListVisitorActivity
import com.melvonix.dhome.v2.utils.Calligrapher
import kotlinx.android.synthetic.main.v2_adapter_listnotification.view.*

class ListNotificationAdapter(private val context: Context, private val activity : Activity, private var data : ArrayList<ListNotificationObject>,private var recyclerView: RecyclerView?) : RecyclerView.Adapter<ListNotificationAdapter.ViewHolder>(), Filterable {
    // Holds the full unfiltered list, which resetData copies back into data after filtering has
    // narrowed it.
    private var originalData = data
    // Created on the first getFilter call and reused afterwards.
    private var dataFilter: DataFilter? = null
    // Both fields receive the same list reference, so any earlier filter result is dropped.
    fun updateModel(data: ArrayList<ListNotificationObject>) {
        this.data = data
        originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.v2_adapter_listnotification, parent, false)
        return ViewHolder(context, activity, v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(data[position], position)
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

    // Only swaps the reference and does not call notifyDataSetChanged itself.
    fun resetData() {
        data = originalData
    }

    class ViewHolder(var context: Context, var activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(data: ListNotificationObject, position: Int) {
            val thisFont = Calligrapher(context)
            thisFont.setFont(itemView)

            val uuid = data.uuid
            val category = data.category
            val message = data.message
            val isSeen = data.is_seen
            val timeAt = data.time_at

            // The literal uuid "header" marks a section title row, which uses message as its title
            // and hides the content layout.
            if (uuid == "header") {
                itemView.headerTextView.visibility = View.VISIBLE
                itemView.viewLinearLayout.visibility = View.GONE
                itemView.headerTextView.text = message
            }else{
                itemView.headerTextView.visibility = View.GONE
                itemView.viewLinearLayout.visibility = View.VISIBLE
                itemView.contentTextView.text = message
                itemView.timeTextView.text = timeAt

                // A null is_seen counts as unseen, so the dot is shown.
                if (isSeen == true)
                    itemView.notificationDot.visibility = View.GONE
                else
                    itemView.notificationDot.visibility = View.VISIBLE

                // For example, category "bills" opens ListBillActivity, while an unknown or null
                // category leaves intent null, so the tap only marks the entry seen and goes back.
                itemView.viewLinearLayout.setOnClickListener {
                    val intent: Intent?
                    when (category) {
                        "parcel" -> intent = Intent(context, ListParcelActivity::class.java)
                        "messages" -> intent = Intent(context, ListMessageActivity::class.java)
                        "bills" -> intent = Intent(context, ListBillActivity::class.java)
                        "announcements" -> intent = Intent(context, ListAnnouncementActivity::class.java)
                        "applications" -> intent = Intent(context, ListFormActivity::class.java)
                        "visitors" -> intent = Intent(context, ListVisitorActivity::class.java)
                        "bookings" -> intent = Intent(context, ListFacilityActivity::class.java)
                        else -> intent = null
                    }
                    // Changes the shared object in place, so the dot stays hidden if the row is
                    // bound again; the static fields tell ListNotificationActivity which entry to
                    // refresh.
                    data.is_seen = true
                    ListNotificationActivity.refreshUUID = data.uuid
                    ListNotificationActivity.refreshList = true
                    ListNotificationActivity.notificationDetailsUUID = data.category_uuid

                    // Leaves the notification screen first, then starts the target with CLEAR_TOP
                    // so that an existing instance in the back stack is brought forward.
                    activity.onBackPressed()
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        context.startActivity(intent)
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }
                }
            }

        }
    }

    private inner class DataFilter : Filter() {
        /**
         * Picks matches from the list currently held in data, not originalData, so a second
         * constraint searches the earlier result unless resetData runs in between.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            val tempList = ArrayList<ListNotificationObject>()
            for (data in data) {
                // This is a case-insensitive substring test, so constraint "bill" matches the
                // message "Your Bill is ready"; a null message throws here.
                if (data.message!!.toUpperCase().contains(constraint.toString().toUpperCase())) {
                    tempList.add(data)
                }
            }
            results.values = tempList
            results.count = tempList.size
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Both branches replace data and refresh the whole list, and an empty result also asks
            // the RecyclerView to redraw.
            if (results.count == 0) {
                recyclerView?.invalidate()
                data = results.values as ArrayList<ListNotificationObject>
                notifyDataSetChanged()
            } else {
                data = results.values as ArrayList<ListNotificationObject>
                notifyDataSetChanged()
            }
        }
    }
}
