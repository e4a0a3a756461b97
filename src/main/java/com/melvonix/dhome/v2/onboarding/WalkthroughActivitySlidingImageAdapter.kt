/*
 * A PagerAdapter that builds one page per WalkthroughActivityImageModel, filling the title and
 * body text and loading the image with Glide from BASE_URL + "/files/" + image. instantiateItem
 * adds the inflated view to the container and returns that same view as the page key, so
 * isViewFromObject compares by equality and destroyItem removes it. No adapter state is saved, so
 * pages are rebuilt from the list when needed.
 */
package com.melvonix.dhome.v2.onboarding

import android.content.Context
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.R
import com.bumptech.glide.Glide

class WalkthroughActivitySlidingImageAdapter(
        private val context: Context,
        private val imageModelArrayList: ArrayList<WalkthroughActivityImageModel>) : PagerAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        return imageModelArrayList.size
    }

    override fun instantiateItem(view: ViewGroup, position: Int): Any {
        val title = imageModelArrayList[position].title
        val body = imageModelArrayList[position].body
        val image = imageModelArrayList[position].image

        // Inflating with attachToRoot false lets the page be added explicitly below.
        val imageLayout = inflater.inflate(R.layout.v2_pager_walkthrough, view, false)!!

        val titleTextView = imageLayout
                .findViewById<View>(io.dhome.android.R.id.titleTextView) as TextView
        val bodyTextView = imageLayout.findViewById<View>(R.id.bodyTextView) as TextView
        val jsonImageVIew = imageLayout.findViewById<View>(R.id.jsonImageVIew) as ImageView

        titleTextView.text = title
        bodyTextView.text = body

        // An image value of "abc" yields BASE_URL + "/files/abc".
        val uri = DHomeRestClient.BASE_URL + "/files/" + image
        Glide.with(context).load(uri).into(jsonImageVIew)

        view.addView(imageLayout, 0)
        return imageLayout
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    /**
     * restoreState ignores its input and saveState returns null, so nothing is carried across
     * recreation.
     */
    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}

    override fun saveState(): Parcelable? {
        return null
    }

}
