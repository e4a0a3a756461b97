/*
 * Pages through a room's images, one full-width page per image record. Each page is inflated,
 * given the custom font, loaded through Glide from the server's files path plus the record's
 * file_uuid, and added to the container. Tapping the image opens ViewImageActivity with that same
 * URL. The inflated view itself serves as the page key: destroyItem removes it and
 * isViewFromObject matches on it. No adapter state is saved or restored.
 */
package com.melvonix.dhome.v2.createbooking

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.retrofitv2.Room_images_by_room_uuid
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.camera.ViewImageActivity
import com.bumptech.glide.Glide

class CreateBookingRoomDetailsViewPager(
    private val context: Context,
    private val activity: Activity,
    private val room_images_by_room_uuid: List<Room_images_by_room_uuid>
) : PagerAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getPageWidth(position: Int): Float {
        // A width factor of 1 makes each page fill the whole pager width.
        return 1f
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return room_images_by_room_uuid.size
    }
    override fun instantiateItem(view: ViewGroup, position: Int): Any {
        val myImageLayout = inflater.inflate(R.layout.v2_slider_viewroomsdetails, view, false)
        Calligrapher(context).setFont(myImageLayout)
        val myImage = myImageLayout.findViewById(io.dhome.android.R.id.roomsImageView) as ImageView
        val getImageUrl = room_images_by_room_uuid[position].file_uuid
        Glide.with(context)
            .load(DHomeRestClient.BASE_URL + "/files/" + getImageUrl)
            .into(myImage)
        view.addView(myImageLayout, 0)
        myImage.setOnClickListener {
            val i = Intent(context, ViewImageActivity::class.java)
            // CLEAR_TOP makes an existing ViewImageActivity in the task come forward with the
            // activities above it cleared, rather than stacking a second copy.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            i.putExtra("getImageUrl", DHomeRestClient.BASE_URL + "/files/" + getImageUrl)
            context.startActivity(i)
            // Replaces the default transition with a fade, and must be called right after
            // startActivity to apply.
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        return myImageLayout
    }
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Identity comparison works because instantiateItem returns the inflated layout as the key
        // object.
        return view == obj
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {

    }

    override fun saveState(): Parcelable? {
        // Returning null means there is no adapter state to keep, which matches the empty
        // restoreState.
        return null
    }

}
