/*
 * Shows chat entries in a RecyclerView: each row has the product name and a reformatted timestamp,
 * drawn bold when the entry's status is "false", and a tap on the row opens ChatroomActivity. The
 * adapter keeps two list references. `data` is what the rows show, and `originalData` is what
 * resetData restores. The filter builds a new list from entries whose product name contains the
 * query, ignoring case, then swaps that list into `data` and notifies the adapter. Each ViewHolder
 * binds one entry, converts its UTC time string for display and builds the chat room intent from
 * the entry's fields.
 */
package com.melvonix.dhome.marketplace.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ChatListAdapter(
    private val context: Context,
    private val activity: Activity,
    private var data: ArrayList<ChatListObject>,
    private var recyclerView: RecyclerView?
) : RecyclerView.Adapter<ChatListAdapter.ViewHolder>(), Filterable {
    /**
     * Starts as the same list object as data; filtering swaps a new list into data and leaves this
     * one untouched, which is what lets resetData undo a filter.
     */
    private var originalData: ArrayList<ChatListObject> = data
    /**
     * Created on the first getFilter call and reused after that.
     */
    private var dataFilter: Filter? = null
    /* The data model */
    fun updateModel(data: ArrayList<ChatListObject>) {
        // Both references point at the one given list, so a later resetData returns to it; the
        // adapter is not notified here.
        this.data = data
        this.originalData = data
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.adapter_chatlist, parent,
            false)
        return ViewHolder(context, activity, view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = data[position]
        holder.bindItems(data)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class ViewHolder(var context: Context, var activity: Activity,
                     itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(data: ChatListObject) {
            /** Initialize Calligrapher  */
            val mCalligrapher = Calligrapher(context)

            /** Set Font of TextViews  */
            mCalligrapher.setFont(itemView)
            val chatIDValue = itemView.findViewById<TextView>(R.id.chatIDValue)
            chatIDValue.text = data.productName
            val chatTimeValue = itemView.findViewById<TextView>(R.id.chatTimeValue)
            // Shows the stored UTC time in this pattern, or the raw string if it cannot be parsed.
            chatTimeValue.text = changeTime(data.chatTime, "dd MMM yyyy hh:mm aa")
            // Only the exact string "false" gives bold text; any other value gives normal text.
            // Both branches are needed because a recycled view keeps the typeface from its
            // previous row.
            when(data.status) {
                "false" -> {
                    val typeface: Typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                    itemView.findViewById<TextView>(R.id.chatIDValue).typeface = typeface
                    itemView.findViewById<TextView>(R.id.chatTimeValue).typeface = typeface
                }
                else -> {
                    val typeface: Typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                    itemView.findViewById<TextView>(R.id.chatIDValue).typeface = typeface
                    itemView.findViewById<TextView>(R.id.chatTimeValue).typeface = typeface
                }
            }
            val imageView = itemView.findViewById<FrameLayout>(R.id.chatView)
            imageView.setOnClickListener {
                // The comparison below is a case-sensitive equality against this uppercased ID.
                val currentUserID: String = (DHomeAccountController.profile.uuid.toString()).uppercase(Locale.getDefault())
                val i = Intent(context, ChatroomActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                i.putExtra("productUUID", data.productUUID)
                i.putExtra("typeUUID", data.productTypeUUID)
                i.putExtra("senderUUID", currentUserID)
                // The receiver is the other party: the chat's initiator when the current user owns
                // the product, otherwise the product owner.
                if (data.productOwnerUUID == currentUserID) {
                    i.putExtra("receiverUUID", data.intiatedby)
                } else {
                    i.putExtra("receiverUUID", data.productOwnerUUID)
                }
                i.putExtra("owner", data.owner)
                i.putExtra("generateID", data.id)
                // A chat opened from this list always sends amount "0" and an empty order time.
                i.putExtra("amount", "0")
                i.putExtra("orderTime", "")
                context.startActivity(i)
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                // Only the views turn normal; the entry's status is unchanged, so a later bind
                // with "false" makes the row bold again.
                val typeface: Typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                itemView.findViewById<TextView>(R.id.chatIDValue).typeface = typeface
                itemView.findViewById<TextView>(R.id.chatTimeValue).typeface = typeface
            }
        }
        /**
         * Parses with a fixed day/month/year, 12-hour pattern in UTC, then formats with the given
         * pattern in the default time zone, because the second formatter sets none. A
         * ParseException is printed and the input string is returned unchanged.
         */
        fun changeTime(date: String, pattern: String): String {
            val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa",
                Locale.US)
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            var parsedDate: Date? = null
            try {
                parsedDate = simpleDateFormat.parse(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            val simpleDateFormat2 = SimpleDateFormat(
                pattern,
                Locale.US
            )
            return if (parsedDate == null) date else simpleDateFormat2.format(parsedDate)
        }
    }

    override fun getFilter(): Filter {
        if (dataFilter == null) dataFilter = DataFilter()
        return dataFilter as Filter
    }

    private inner class DataFilter : Filter() {
        /**
         * Matches against the list currently shown, not originalData, so a second query narrows
         * the first result unless resetData runs before it. An empty constraint matches every
         * entry.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            val filtersList = ArrayList<ChatListObject>()
            for (chatListObject in data) {
                if (chatListObject.productName.uppercase(Locale.getDefault()).contains(
                        constraint.toString().uppercase(
                            Locale.getDefault()
                        )
                    )
                ) {
                    filtersList.add(chatListObject)
                }
            }
            results.values = filtersList
            results.count = filtersList.size
            return results
        }

        /**
         * Both branches replace data with the filtered list and notify the adapter; an empty
         * result also invalidates the RecyclerView.
         */
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            if (results.count == 0) {
                recyclerView?.invalidate()
                data = results.values as ArrayList<ChatListObject>
                notifyDataSetChanged()
            } else {
                data = results.values as ArrayList<ChatListObject>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Restores the list given at construction or by updateModel, without notifying, so rows change
     * on the next refresh.
     */
    fun resetData() {
        data = originalData
    }
}
