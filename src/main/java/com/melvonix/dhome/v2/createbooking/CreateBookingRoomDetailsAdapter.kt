/*
 * Shows a room's facilities as chips, each pairing a quantity from one list with the name and logo
 * from a second list at the same index. The adapter inflates v2_chip_facilities for each row. The
 * view holder applies the custom font, fills both text views and loads the logo with Glide. The
 * two lists are matched only by position, so they must be in the same order, and the row count
 * comes from the first list alone.
 */
package com.melvonix.dhome.v2.createbooking

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.Facilities_by_room_facilities
import com.melvonix.dhome.v2.retrofitv2.Room_facilities_by_room_uuid
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide

class CreateBookingRoomDetailsAdapter(
    private var context: Context,
    private var activity: Activity,
    private var data: List<Room_facilities_by_room_uuid>,
    private var data2: List<Facilities_by_room_facilities>
) : RecyclerView.Adapter<CreateBookingRoomDetailsAdapter.ViewHolder>() {

    /**
     * Replaces only the quantity list and leaves data2 as it was; nothing is notified here, so the
     * caller must trigger a refresh.
     */
    fun updateModel(data: List<Room_facilities_by_room_uuid>){
        this.data = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CreateBookingRoomDetailsAdapter.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.v2_chip_facilities, parent, false)
        return CreateBookingRoomDetailsAdapter.ViewHolder(context, activity, v)
    }

    override fun onBindViewHolder(holder: CreateBookingRoomDetailsAdapter.ViewHolder, position: Int) {
        val item = data[position]
        // Uses the same position as data, so data2 needs at least as many entries as data or this
        // lookup throws.
        val item2 = data2[position]
        holder.bindItems(item, item2)
    }

    override fun getItemCount(): Int {
        return data.size
    }
    class ViewHolder(
        var context: Context,
        var activity: Activity,
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(data: Room_facilities_by_room_uuid?, data2: Facilities_by_room_facilities?) {
            Calligrapher(context).setFont(itemView)
            // Both arguments are forced non-null, so a null entry in either list throws here.
            itemView.findViewById<TextView>(R.id.chipTextView).text = data!!.quantity.toString()
            itemView.findViewById<TextView>(R.id.detailsTextView).text = data2!!.name

            Glide.with(context)
                .load(data2.logo_url)
                .into(itemView.findViewById<ImageView>(R.id.chipImageView))
        }
    }
}
