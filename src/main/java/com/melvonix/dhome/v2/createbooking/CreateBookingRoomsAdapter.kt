/*
 * Lists bookable rooms as cards showing name, price with duration, guest capacity and an image,
 * and highlights the currently selected room. The highlight depends on the static
 * CreateBookingDetailsActivity.selectedRoom, read only at bind time, so rows must be rebound after
 * the selection changes. A tap stores the room's uuid and a room_view flag in static fields of
 * CreateBookingRoomDetailsActivity before starting it, so that activity gets them from those
 * fields rather than from intent extras. updateModel swaps the list without notifying, leaving the
 * refresh to the caller.
 */
package com.melvonix.dhome.v2.createbooking

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide

class CreateBookingRoomsAdapter(
    private var context: Context,
    private var activity: Activity,
    private var data: List<CreateBookingRoomsObject>
) : RecyclerView.Adapter<CreateBookingRoomsAdapter.ViewHolder>() {
    private var originalData = data

    fun updateModel(data: List<CreateBookingRoomsObject>){
        this.data = data
        this.originalData = data
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CreateBookingRoomsAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.v2_adapter_createbookingrooms, parent, false)
        return CreateBookingRoomsAdapter.ViewHolder(context, activity, v)
    }
    override fun onBindViewHolder(holder: CreateBookingRoomsAdapter.ViewHolder, position: Int) {
        val item = data[position]
        holder.bindItems(item)
    }
    override fun getItemCount(): Int {
        return data.size
    }
    class ViewHolder(
        var context: Context,
        var activity: Activity,
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(data: CreateBookingRoomsObject) {
            Calligrapher(context).setFont(itemView)
            var price = context.getString(R.string.free)
            // A null or zero price keeps the free label; for example price_per_slot 15 becomes
            // "RM15.00".
            if (data.price_per_slot != null && data.price_per_slot > 0) {
                price = "RM" + data.price_per_slot + ".00"
            }
            var duration_string = ""
            // Hours and minutes are each added only when positive: 1h and 30m gives "1h 30m", 0h
            // and 45m gives " 45m" with a leading space, and both zero leaves it empty.
            if (data.duration_hour != null && data.duration_hour > 0) {
                duration_string = data.duration_hour.toString() + "h"
            }
            if (data.duration_min != null && data.duration_min > 0) {
                duration_string = "$duration_string ${data.duration_min}m"
            }
            itemView.findViewById<TextView>(R.id.nameTextView).text = data.name
            // Renders the price bold in blue, followed by the duration in smaller grey text inside
            // parentheses.
            itemView.findViewById<TextView>(R.id.priceTextView).text = Html.fromHtml(
                "<font color=#00A3EA><b>" + price + "</b></font>" +
                        "<font color=#9B9B9B><small> (" + duration_string + ")</small></font>")

            // With no duration the styled text is replaced by the plain price, so empty
            // parentheses are never shown.
            if (duration_string.isEmpty()) {
                itemView.findViewById<TextView>(R.id.priceTextView).text = price
            }
            var filename = ""
            if (data.files_by_room_images != null) {
                // The value is used as the file id after BASE_URL/files/; when it is null the URL
                // ends at "/files/".
                filename = data.files_by_room_images
            }

            var capacity = 0.toLong()
            if (data.capacity != null) {
                capacity = data.capacity
            }
            var capacity_string = "$capacity ${context.getString(R.string.guest2)}"
            // A capacity of 0 or 1, including a null capacity treated as 0, uses guest1, and 2 or
            // more uses guest2; for example 3 gives "3 " followed by the guest2 text.
            if (capacity <= 1) {
                capacity_string = "$capacity ${context.getString(R.string.guest1)}"
            }
            itemView.findViewById<TextView>(R.id.detailsTextView).text = capacity_string

            Glide.with(context)
                .load(DHomeRestClient.BASE_URL + "/files/" + filename)
                .into(itemView.findViewById<ImageView>(R.id.roomsImageView))

            if (CreateBookingDetailsActivity.selectedRoom == data.uuid) {
                // Both branches set visibility explicitly because recycled holders may still carry
                // the previous row's state.
                itemView.findViewById<FrameLayout>(R.id.selectedView).visibility = View.VISIBLE
            } else {
                itemView.findViewById<FrameLayout>(R.id.selectedView).visibility = View.GONE
            }

            itemView.findViewById<LinearLayout>(R.id.viewLinearLayout).setOnClickListener {
                // The static fields must be set before startActivity, since the details screen
                // reads them instead of intent extras.
                CreateBookingRoomDetailsActivity.room_view = false
                CreateBookingRoomDetailsActivity.room_uuid = data.uuid
                val i = Intent(context, CreateBookingRoomDetailsActivity::class.java)
                // CLEAR_TOP brings back an existing details screen and drops anything above it,
                // rather than opening a second copy.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(i)
                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }

        }
    }
}
