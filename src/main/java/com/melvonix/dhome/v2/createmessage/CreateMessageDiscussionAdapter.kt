/*
 * Shows a list of discussion messages as chat bubbles, and lets the list be filtered by a
 * substring of each message's uuid. onBindViewHolder passes each item, together with the whole
 * list and its position, to ViewHolder.bindItems. bindItems first resets every view to the
 * own-message look, then switches to the other-side layout where needed, loads avatars and
 * attachments with Glide, and wires attachment taps to viewer activities. The filter replaces data
 * with the matches and notifies, while originalData keeps the list last given to the constructor
 * or updateModel. Neither updateModel nor resetData calls notifyDataSetChanged, so the list is not
 * redrawn until something else notifies.
 */
package com.melvonix.dhome.v2.createmessage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.camera.ViewImageActivity
import com.melvonix.dhome.v2.utils.document.ViewPDFActivity
import com.melvonix.dhome.v2.utils.video.ViewVideoActivity
import com.bumptech.glide.Glide
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone

class CreateMessageDiscussionAdapter(
    private var context: Context,
    private var activity: Activity,
    private var data: ArrayList<CreateMessageDiscussionObject>,
    private var recyclerView: RecyclerView?
) : RecyclerView.Adapter<CreateMessageDiscussionAdapter.ViewHolder>(), Filterable {
    /**
     * Holds the same list reference as data until a filter result replaces data with a new list;
     * resetData uses it to bring back the unfiltered items.
     */
    private var originalData: ArrayList<CreateMessageDiscussionObject>

    init {
        originalData = data
    }

    //Replace the adapter data
    fun updateModel(data: ArrayList<CreateMessageDiscussionObject>) {
        // Both fields point at the new list, so any earlier filter result is dropped; no notify
        // call is made here.
        this.data = data
        originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        //Step 1 : call UI (ViewHolder)
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.v2_adapter_createmessagediscussion, parent, false)
        // The holder gets the adapter's own context and activity rather than the parent view's
        // context, and uses them for fonts, colours, Glide and starting activities.
        return ViewHolder(context, activity, v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        //Step 2 : Display each array according to each item
        val item: CreateMessageDiscussionObject = data[position]
        // The whole list is passed so bindItems can look at the following item when deciding
        // whether to hide the avatar.
        holder.bindItems(item, data.size, position, data)
    }

    override fun getItemCount(): Int {
        //Step 3 : Count on how much times
        return data.size
    }

    //Step 1 : custom class ViewHolder
    class ViewHolder(
        var context: Context,
        var activity: Activity,
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(
            item: CreateMessageDiscussionObject,
            count: Int,
            position: Int,
            array: ArrayList<CreateMessageDiscussionObject>
        ) {
            //Assigned Fonts
            Calligrapher(context).setFont(itemView)
            // Holders are recycled, so every bind starts from the own-message defaults; without
            // this reset, a holder reused from an other-side message would keep its left avatar,
            // label and grey bubble.
            itemView.findViewById<View>(R.id.leftCardView).visibility = View.INVISIBLE
            itemView.findViewById<View>(R.id.rightCardView).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.state).visibility = View.INVISIBLE
            (itemView.findViewById<View>(R.id.centerCardView) as CardView).setCardBackgroundColor(context.resources.getColor(R.color.lightblueColor))
            (itemView.findViewById<View>(R.id.centerTextView) as TextView).setTextColor(context.resources.getColor(R.color.blackColor))
            (itemView.findViewById<View>(R.id.timeTextView) as TextView).setTextColor(
                context.resources.getColor(
                    R.color.darkgreyColor
                )
            )
            // owner must not be null. False means the message is from the other side: it is
            // shown on the left, labelled "Admin", with a grey bubble.
            if (!item.owner!!) {
                itemView.findViewById<View>(R.id.leftCardView).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.rightCardView).visibility = View.INVISIBLE
                itemView.findViewById<View>(R.id.state).visibility = View.VISIBLE
                (itemView.findViewById<View>(R.id.state) as TextView).text = "Admin"
                (itemView.findViewById<View>(R.id.centerCardView) as CardView).setCardBackgroundColor(
                    context.resources.getColor(R.color.lightgreyColor)
                )
                (itemView.findViewById<View>(R.id.centerTextView) as TextView).setTextColor(context.resources.getColor(R.color.blackColor))
                (itemView.findViewById<View>(R.id.timeTextView) as TextView).setTextColor(
                    context.resources.getColor(
                        R.color.darkgreyColor
                    )
                )
            }
            (itemView.findViewById<View>(R.id.centerTextView) as TextView).text = item.content
            (itemView.findViewById<View>(R.id.timeTextView) as TextView).text =
                changeTime(item.created_at!!, "dd MMM yyyy, hh:mm aa")
            (itemView.findViewById<View>(R.id.centerTextView) as TextView).visibility =
                View.VISIBLE
            // A message with no text, for example one that only carries an attachment, hides the
            // text view. A null content throws here because of the non-null assertion.
            if (item.content!!.length == 0) {
                (itemView.findViewById<View>(R.id.centerTextView) as TextView).visibility =
                    View.GONE
            }

            //Displays initial name
            (itemView.findViewById<View>(R.id.leftProfileTextView) as TextView).text =
                getInitialName(item.name!!)
            (itemView.findViewById<View>(R.id.rightProfileTextView) as TextView).text =
                getInitialName(item.name)

            //Displays Profile Image
            if (item.photo_url != null) {
                // The same photo goes into both avatars because only one side is left visible
                // after the owner check.
                Glide
                    .with(context)
                    .load(item.photo_url)
                    .into((itemView.findViewById<View>(R.id.leftImageView) as ImageView)
                )

                Glide
                    .with(context)
                    .load(item.photo_url)
                    .into((itemView.findViewById<View>(R.id.rightImageView) as ImageView)
                )
            } else {
                // Clearing stops a recycled holder from still showing the previous message's
                // avatar when this item has no photo_url.
                Glide.with(context).clear(itemView.findViewById<View>(R.id.leftImageView) as ImageView)
                Glide.with(context).clear(itemView.findViewById<View>(R.id.rightImageView) as ImageView)
            }
            (itemView.findViewById<View>(R.id.centerImageView) as ImageView).visibility =
                View.GONE
            (itemView.findViewById<View>(R.id.playImageView) as ImageView).visibility = View.GONE
            (itemView.findViewById<View>(R.id.pdfLinearLayout) as LinearLayout).visibility =
                View.GONE

            //Displays attachment file
            if (item.file_url != null) {
                (itemView.findViewById<View>(R.id.centerImageView) as ImageView).visibility =
                    View.VISIBLE
                // The file URL is loaded for every attachment type. For video it is the image
                // under the play icon; for pdf the image view is hidden just below.
                Glide
                    .with(context)
                    .load(item.file_url)
                    .into((itemView.findViewById<View>(R.id.centerImageView) as ImageView)
                )

                //Displays Play Button if attachment file type is Video
                if (item.file_type == "video") {
                    (itemView.findViewById<View>(R.id.playImageView) as ImageView).visibility =
                        View.VISIBLE
                }

                //Displays PDF Layout if attachment file type is PDF
                if (item.file_type == "pdf") {
                    (itemView.findViewById<View>(R.id.centerImageView) as ImageView).visibility =
                        View.GONE
                    (itemView.findViewById<View>(R.id.pdfLinearLayout) as LinearLayout).visibility =
                        View.VISIBLE
                }

                //Sub Step 3 : Click Listener
                (itemView.findViewById<View>(R.id.centerImageView) as ImageView).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // The image view only reacts to "image" and "video" types. For pdf the
                            // image view is gone, so taps go to pdfLinearLayout instead.
                            if (item.file_type == "image") {
                                //Go to ViewImageActivity
                                val intent =
                                    Intent(context, ViewImageActivity::class.java)
                                // CLEAR_TOP means that if a viewer of this class is already in the
                                // task, the activities above it are closed rather than a second
                                // copy being stacked.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent.putExtra("getImageUrl", item.file_url)
                                context.startActivity(intent)
                                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                            }
                            if (item.file_type == "video") {
                                //Go to ViewVideoActivity
                                val intent =
                                    Intent(context, ViewVideoActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent.putExtra("getVideoUrl", item.file_url)
                                intent.putExtra("getVideoUUID", item.file_uuid)
                                // The flag is passed as the string "false", not a boolean, so the
                                // receiver must read it with getStringExtra.
                                intent.putExtra("getClear", "false")
                                context.startActivity(intent)
                                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                            }
                        }
                    })
                (itemView.findViewById<View>(R.id.pdfLinearLayout) as LinearLayout).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            if (item.file_type == "pdf") {
                                //Go to ViewPDFActivity
                                val i = Intent(context, ViewPDFActivity::class.java)
                                // The PDF viewer reads its URL and title from static fields, not
                                // intent extras, so they must be set before startActivity. For a
                                // name "Ann" the title is "PDF_Message_Ann".
                                ViewPDFActivity.pdfURL = item.file_url
                                ViewPDFActivity.pdfTitle = "PDF_Message_" + item.name
                                activity.startActivity(i)
                                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                            }
                        }
                    })
            }

            //Displays Layout for Same User
            try {
                // When the next message has the same owner, this bubble hides both avatar cards
                // and the label, so only the last message in a run shows them. With owners [false,
                // false, true], item 0 hides its avatar and items 1 and 2 show theirs. For the
                // last item, position + 1 is out of range, and the exception is caught so that
                // bubble keeps its avatar.
                if (array[position + 1].owner == item.owner) {
                    (itemView.findViewById<View>(R.id.leftCardView) as CardView).visibility =
                        View.INVISIBLE
                    (itemView.findViewById<View>(R.id.rightCardView) as CardView).visibility =
                        View.INVISIBLE
                    (itemView.findViewById<View>(R.id.state) as TextView).visibility = View.INVISIBLE
                }
            } catch (e: Exception) {
            }
        }

        //Get time in any format
        private fun changeTime(currentTime: String, patternTime: String): String {
            // Incoming timestamps are read as UTC in the fixed "yyyy-MM-dd HH:mm:ss" form;
            // Locale.US keeps the digits and month names independent of the device language.
            val utcFormat =
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            utcFormat.timeZone = TimeZone.getTimeZone("UTC")

            var date: Date? = null
            try {
                // A parse failure is only logged, and date stays null.
                date = utcFormat.parse(currentTime)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            // No time zone is set on this format, so the UTC instant is shown in the device's
            // default zone using the requested pattern.
            val pstFormat =
                SimpleDateFormat(patternTime, Locale.US)
            return pstFormat.format(date)
        }

        //Step 8 : Get Initial Name
        private fun getInitialName(name: String?): String {
            // For a name without spaces, the first two letters are upper-cased: "john" gives "JO".
            // A one-letter name makes substring(0, 2) throw, so "a" returns "A". Null or empty
            // gives "".
            if (name != null && name.length != 0) {
                val firstInitial = name.substring(0, 1).uppercase(Locale.getDefault())
                var profileName: String
                try {
                    profileName = name.substring(0, 2).uppercase(Locale.getDefault())
                } catch (e: Exception) {
                    return firstInitial
                }
                try {
                    if (name.contains(" ")) {
                        //Initials of the first and the last word
                        val stringTokenizer = StringTokenizer(name, " ")
                        val first = stringTokenizer.nextToken()
                        // countTokens counts only the words left after the first one, and each
                        // loop pass overwrites profileName. The result is the first letter of the
                        // first word plus that of the last word: "John Paul Smith" gives "JS". A
                        // name like "Al " with only a trailing space yields no further token and
                        // keeps "AL".
                        val lenari = stringTokenizer.countTokens()
                        for (i in 0 until lenari) {
                            val second = stringTokenizer.nextToken()
                            profileName = "" +
                                    first.substring(0, 1).uppercase(Locale.getDefault()) +
                                    second.substring(0, 1).uppercase(Locale.getDefault())
                        }
                    }
                } catch (e: Exception) {
                }
                return profileName
            }
            return ""
        }
    }

    //Use for Search Filter
    private inner class DataFilter : Filter() {
        /**
         * Matches are case-insensitive substrings of uuid, so an empty query keeps every item. The
         * loop reads the current data, not originalData, so a second search only narrows the first
         * search's results until resetData is called.
         */
        protected override fun performFiltering(charSequence: CharSequence): FilterResults {
            val filterResults = FilterResults()

            val result = ArrayList<CreateMessageDiscussionObject>()
            val uuid = charSequence.toString()

            for (item in data) {
                if (item.uuid!!.uppercase(Locale.getDefault()).contains(
                        uuid.uppercase(Locale.getDefault())
                    )) {
                    result.add(item)
                }
            }

            filterResults.values = result
            filterResults.count = result.size
            return filterResults
        }

        protected override fun publishResults(
            charSequence: CharSequence,
            filterResults: FilterResults
        ) {
            // Both branches swap in the result list and notify; the empty-result branch also
            // invalidates the RecyclerView.
            if (filterResults.count == 0) {
                recyclerView?.invalidate()
                data = filterResults.values as ArrayList<CreateMessageDiscussionObject>
                notifyDataSetChanged()
            } else {
                data = filterResults.values as ArrayList<CreateMessageDiscussionObject>
                notifyDataSetChanged()
            }
        }
    }

    //Use for Search Filter
    private var dataFilter: Filter? = null
    /**
     * The filter is created on first use, and the same instance is returned after that.
     */
    override fun getFilter(): Filter {
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }
        return dataFilter as Filter
    }

    //Use for Search Filter
    fun resetData() {
        // Restores the list last set by the constructor or updateModel, without notifying; the
        // view keeps showing filtered rows until the adapter is notified.
        data = originalData
    }
}
