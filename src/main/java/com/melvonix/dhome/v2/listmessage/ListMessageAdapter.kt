/*
 * Shows a list of messages in a RecyclerView, one row per ListMessageObject, and opens the
 * discussion screen when a row is tapped. The adapter keeps the shown list in data and a backup in
 * originalData. updateModel sets both lists, the title filter replaces data, and resetData puts
 * the backup back. Each ViewHolder fills its row from one object and asks the server to mark an
 * unseen message as seen on tap. It receives that call's result through its RetrofitCallAPI
 * callback.
 */
package com.melvonix.dhome.v2.listmessage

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

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.createmessage.CreateMessageDiscussionActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern

import okhttp3.ResponseBody

import retrofit2.Response

class ListMessageAdapter(private var context: Context, private var activity: Activity, private var data: ArrayList<ListMessageObject>, recyclerView: RecyclerView?): RecyclerView.Adapter<ListMessageAdapter.ViewHolder>(), Filterable {

    private var dataFilter: DataFilter? = null
    private var originalData = ArrayList<ListMessageObject>()//To save Backup Data
    /**
     * Only publishResults uses this, to invalidate the list when a filter matches nothing; it may
     * be null.
     */
    private var recyclerView: RecyclerView? = null

    init {
        originalData = data
        this.recyclerView = recyclerView
    }

    //To Update The Model
    fun updateModel(data: ArrayList<ListMessageObject>){
        // Both lists take the new one so a later resetData returns to it; nothing is redrawn until
        // the caller notifies the adapter.
        this.data = data
        originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListMessageAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.v2_adapter_listmessage, parent, false)
        return ViewHolder(context, activity, v)
    }

    override fun onBindViewHolder(holder: ListMessageAdapter.ViewHolder, position: Int) {
        val data = data[position]
        holder.bindItems(data)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * One row; it also serves as the callback for the mark-seen request it starts, so the response
     * comes back here with this row's context and activity.
     */
    class ViewHolder(var context: Context, var activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView), RetrofitCallAPI.CallBack {
        fun bindItems(data: ListMessageObject) {
            Calligrapher(context).setFont(itemView)
            // Preview text is chosen in this order: a non-empty getMessage, else "Attachment" when
            // getAttachment is set, else details; e.g. an empty message with an attachment shows
            // "Attachment".
            var description=data.details
            if(data?.getMessage!=null&&data?.getMessage!!.isNotEmpty()){
                description=data?.getMessage
            }
            if(data?.getAttachment!=null&&data?.getAttachment!!.isNotEmpty()){
                itemView.findViewById<ImageView>(R.id.attachmentImageView).visibility= View.VISIBLE
                changeIconColor(context, itemView.findViewById(R.id.attachmentImageView), R.color.darkgreyColor)
                if(data?.getMessage==null||data?.getMessage!!.isEmpty()){
                    description="Attachment"
                }
            }else{
                itemView.findViewById<ImageView>(R.id.attachmentImageView).visibility= View.GONE
            }
            itemView.findViewById<TextView>(R.id.title).text= data.title
            itemView.findViewById<TextView>(R.id.state).text= capitalize(data.state)
            itemView.findViewById<TextView>(R.id.details).text=description
            // updated_at is read as a UTC timestamp and shown in the device zone in the given
            // pattern.
            itemView.findViewById<TextView>(R.id.time).text=changeTime(data.updated_at!!, "dd MMM yyyy, hh:mm aa")

            // Pending and ongoing share one badge; any other state, null included, gets the
            // unresolved badge.
            if(data.state?.lowercase(Locale.getDefault()) == "resolved"){
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_resolved)
            }else if(data.state?.lowercase(Locale.getDefault()) == "pending"){
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_pending)
            }else if(data.state?.lowercase(Locale.getDefault()) == "ongoing"){
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_pending)
            }else{
                itemView.findViewById<TextView>(R.id.state).setBackgroundResource(R.drawable.v2_state_unresolved)
            }
            // The unread dot shows only for an explicit false; a null flag counts as seen.
            if(data?.is_seen_landlord!=null&&!data?.is_seen_landlord!!){
                itemView.findViewById<View>(R.id.messageDot).visibility= View.VISIBLE
            }else{
                itemView.findViewById<View>(R.id.messageDot).visibility= View.GONE
            }
            itemView.findViewById<RelativeLayout>(R.id.viewRelativeLayout).setOnClickListener{
                // The mark-seen request is sent only for unseen messages, and its result arrives
                // in onResponseAPI.
                if(data?.is_seen_landlord!=null&&!data?.is_seen_landlord!!){
                    RetrofitListAPI.messageMarkSeenAPI(context, this, data?.uuid)
                }
                // The discussion screen gets its message through these static fields, so they are
                // all set before startActivity.
                CreateMessageDiscussionActivity.messageUUID = data?.uuid
                CreateMessageDiscussionActivity.messageName = data?.title
                CreateMessageDiscussionActivity.messageDetails = data?.details
                CreateMessageDiscussionActivity.messageAttachment = data?.attachment
                CreateMessageDiscussionActivity.messageDate = data?.created_at
                CreateMessageDiscussionActivity.messageInitiated = data?.initiated_by
                CreateMessageDiscussionActivity.messageInitiatedName = data?.initiated_name
                CreateMessageDiscussionActivity.messageInitiatedImage = data?.initiated_image
                // Reset first so a value left from an earlier tap is overwritten; only a resolved
                // state turns it true.
                CreateMessageDiscussionActivity.messageResolved = false
                CreateMessageDiscussionActivity.messageResolvedUUID = data?.resolver_uuid
                CreateMessageDiscussionActivity.messageResolvedDate = data?.resolved_at
                if(data.state?.lowercase(Locale.getDefault()) == "resolved") CreateMessageDiscussionActivity.messageResolved = true
                val intent = Intent(context, CreateMessageDiscussionActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(intent)
                // Called right after startActivity so the fade replaces the default transition.
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }

        /**
         * Rewrites each run of letters as one capital followed by lowercase, keeping other
         * characters as they are; "ON HOLD" gives "On Hold" and null gives an empty string.
         */
        private fun capitalize(capString: String?): String {
            if (capString == null) return ""
            val capBuffer = StringBuffer()
            val capMatcher = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(capString)
            while (capMatcher.find()) {
                capMatcher.appendReplacement(capBuffer, capMatcher.group(1).uppercase(Locale.getDefault()) + capMatcher.group(2).lowercase(Locale.getDefault()))
            }
            return capMatcher.appendTail(capBuffer).toString()
        }

        private fun changeTime(date: String, pattern: String): String{
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            // Source timestamps are read as UTC, while the output format has no zone set and so
            // uses the device default; a UTC time of 14:05:00 prints as 02:05 PM on a UTC device.
            simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
            var d: Date? = null
            try {
                d = simpleDateFormat.parse(date)
            } catch (e1: ParseException) {
                e1.printStackTrace()
            }
            val cdf = SimpleDateFormat(pattern, Locale.US)
            return cdf.format(d)
        }

        private fun changeIconColor(context: Context, imageView: ImageView, color: Int) {
            // SRC_ATOP tints only the icon's drawn pixels and leaves transparent areas clear.
            imageView.setColorFilter(context.resources.getColor(color), PorterDuff.Mode.SRC_ATOP)
        }

        //Responses from API
        override fun onResponseAPI(response: Response<ResponseBody>?, from: String, isSuccess: Boolean) {
            if(isSuccess){
                GsonBuilder().create()
                response!!.body()!!.string()
                if(from == "MarkSeen"){

                }
            }else{
                // A failed call goes to the shared error handler with this row's context and
                // activity.
                RetrofitListAPI.onErrorResponseAPI(context, activity, response)
            }
        }
    }

    override fun getFilter(): Filter {
        // One DataFilter is created on first request and reused for every later search.
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }
        return dataFilter!!
    }

    // Filters the list by title, ignoring case
    inner class DataFilter : Filter() {

        /**
         * Filter runs this off the UI thread. It keeps items whose upper-cased title contains the
         * upper-cased query, so "rent" matches "Late Rent". It scans the list currently shown, so
         * searching the full set needs resetData first.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            val filteredState = ArrayList<ListMessageObject>()
            for (data in data) {
                val name: String = data.title!!.uppercase(Locale.getDefault())
                if (name.contains(constraint.toString().uppercase(Locale.getDefault()))) {
                    filteredState.add(data)
                }
            }
            results.values = filteredState
            results.count = filteredState.size
            return results
        }

        override fun publishResults(constraint: CharSequence, filterResults: FilterResults) {
            // Both branches swap in the matches and refresh; an empty result also invalidates the
            // RecyclerView when one was given.
            if (filterResults.count == 0) {
                if (recyclerView != null) {
                    recyclerView!!.invalidate()
                }
                data = filterResults.values as ArrayList<ListMessageObject>
                notifyDataSetChanged()
            } else {
                data = filterResults.values as ArrayList<ListMessageObject>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Puts the backup list back without notifying the adapter, so the caller must refresh the
     * view.
     */
    fun resetData() {
        data = originalData
    }
}
