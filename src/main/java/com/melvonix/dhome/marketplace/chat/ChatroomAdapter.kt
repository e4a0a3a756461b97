/*
 * Displays chat messages in a RecyclerView, putting each message in a right or left bubble based
 * on its boolean flag and reformatting its timestamp for display. The adapter keeps a current list
 * for display and a saved list. updateModel sets both lists, the Filter replaces only the current
 * list, and resetData copies the saved list back. resetData does not call notifyDataSetChanged, so
 * the caller must refresh the view after calling it.
 */
package com.melvonix.dhome.marketplace.chat

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ChatroomAdapter(private var context: Context, private var activity: Activity, private var data: ArrayList<ChatroomObject>, private var recyclerView: RecyclerView?):RecyclerView.Adapter<ChatroomAdapter.ViewHolder>(), Filterable {
    /**
     * This is the same list object as data, not a copy, until filtering assigns a new list to
     * data.
     */
    private var originalData = data
    private var dataFilter: Filter? = null

    fun updateModel(data: ArrayList<ChatroomObject>) {
        this.data = data
        originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_chatroom, parent, false)
        return ViewHolder(context, activity, view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = data[position]
        holder.bindItems(data)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class ViewHolder(var context:Context, var activity: Activity, itemView: View):RecyclerView.ViewHolder(itemView) {
        fun bindItems(data: ChatroomObject) {
            Calligrapher(context).setFont(itemView)
            // When position is true the message goes in the right bubble, otherwise in the left.
            // The other bubble is set to GONE because recycled holders keep their previous
            // visibility.
            if (data.position) {
                itemView.findViewById<CardView>(R.id.leftBubble).visibility = View.GONE
                itemView.findViewById<CardView>(R.id.rightBubble).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.rightMessage).text = data.message
                itemView.findViewById<TextView>(R.id.rightTime).text = changeTime(data.time, "hh:mm aa, dd MMM yyyy")
            } else {
                itemView.findViewById<CardView>(R.id.leftBubble).visibility = View.VISIBLE
                itemView.findViewById<CardView>(R.id.rightBubble).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.leftMessage).text = data.message
                itemView.findViewById<TextView>(R.id.leftTime).text = changeTime(data.time, "hh:mm aa, dd MMM yyyy")
            }
        }

        /**
         * Parses the stored text as a UTC time in the form dd/MM/yyyy hh:mm:ss aa, then formats it
         * with the given pattern in the device's default time zone. For example, 05/03/2021
         * 02:30:00 PM on a device at UTC+2 gives 04:30 PM, 05 Mar 2021. If the text cannot be
         * parsed, it is returned unchanged.
         */
        fun changeTime(date: String, pattern: String): String {
            val oldFormat = SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa", Locale.US)
            oldFormat.timeZone = TimeZone.getTimeZone("UTC")
            var dateValue:Date? = null
            try {
                dateValue = oldFormat.parse(date)
            }catch (e: ParseException) {
                e.printStackTrace()
            }

            val newFormat = SimpleDateFormat(pattern, Locale.US)
            return if (dateValue != null) newFormat.format(dateValue) else date
        }
    }

    override fun getFilter(): Filter {
        // The filter is created once, on first request, and the same instance is reused after
        // that.
        if(dataFilter == null) dataFilter = DataFilter()
        return dataFilter as Filter
    }

    fun resetData() {
        data = originalData
    }

    private inner class DataFilter: Filter() {
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val filterResults = FilterResults()
            val data = ArrayList<ChatroomObject>()
            // This scans the current list rather than originalData, so each new query narrows the
            // previous result until resetData is called.
            for(i in this@ChatroomAdapter.data) {
                // The match is a case-insensitive substring test, done by uppercasing both the
                // message and the query.
                if(i.message.toUpperCase().contains(constraint.toString().toUpperCase())){
                    data.add(i)
                }
            }
            filterResults.values = data
            filterResults.count = data.size
            return filterResults
        }
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Both branches replace data and notify the adapter; an empty result also invalidates
            // the RecyclerView.
            if(results.count == 0) {
                recyclerView?.invalidate()
                data = results.values as ArrayList<ChatroomObject>
                notifyDataSetChanged()
            } else {
                data = results.values as ArrayList<ChatroomObject>
                notifyDataSetChanged()
            }
        }
    }
}
