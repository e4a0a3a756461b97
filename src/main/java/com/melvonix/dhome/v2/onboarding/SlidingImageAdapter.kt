/*
 * Supplies ViewPager pages by inflating one layout per ImageModel key. The inflated view itself is
 * returned as the page object, so isViewFromObject compares the view with that object and
 * destroyItem removes the same view. Pager state is neither saved nor restored.
 */
package com.melvonix.dhome.v2.onboarding

import android.content.Context
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.melvonix.dhome.R

class SlidingImageAdapter(context: Context, private val imageModelArrayList: ArrayList<ImageModel>) : PagerAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return imageModelArrayList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun instantiateItem(view: ViewGroup, position: Int): Any {
        val imageModel = imageModelArrayList[position]
        var imageLayout: View = inflater.inflate(R.layout.v2_pager_home, view, false)
        // The home layout is inflated first and replaced when the key matches; any unmatched key
        // therefore shows the home page.
        if(imageModel.image.equals("pre-register")) imageLayout = inflater.inflate(R.layout.v2_pager_preregister, view, false)
        if(imageModel.image.equals("messages")) imageLayout = inflater.inflate(R.layout.v2_pager_messages, view, false)
        if(imageModel.image.equals("more")) imageLayout = inflater.inflate(R.layout.v2_pager_more, view, false)
        // The view was inflated without attaching to the root, so it must be added to the
        // container here.
        view.addView(imageLayout, 0)
        return imageLayout
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {

    }

    override fun saveState(): Parcelable? {
        return null
    }

}
