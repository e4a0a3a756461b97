/*
 * Supplies the product details image pager with one page per image entry. Each page loads its
 * image from the server's files path and opens a full-screen viewer when tapped. Pages are
 * inflated on demand, added to the container and returned as their own key. That is why
 * isViewFromObject compares the view to that key and destroyItem removes it.
 */
package com.melvonix.dhome.marketplace.productdetails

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
import com.melvonix.dhome.v2.utils.camera.ViewImageActivity
import com.bumptech.glide.Glide
import java.util.ArrayList

class ProductDetailsImageViewPager(private val context: Context, private val imageModelArrayList: ArrayList<ProductDetailsImageObject>) : PagerAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return imageModelArrayList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun instantiateItem(view: ViewGroup, position: Int): Any {


        val imageLayout = inflater.inflate(R.layout.slider_productdetails, view, false)!!
        val imageView = imageLayout
                .findViewById<View>(R.id.image) as ImageView


        val newVal: String? = imageModelArrayList[position].imageUrl

        // The address is BASE_URL + "/files/" + the entry's path, and the same address goes to the
        // viewer as the "getImageUrl" extra.
        Glide.with(context).load(DHomeRestClient.BASE_URL + "/files/" + newVal).into(imageView)
        imageView.setOnClickListener {
            val intent = Intent(context, ViewImageActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("getImageUrl", DHomeRestClient.BASE_URL + "/files/" + newVal)
            context.startActivity(intent)
        }

        // The layout was inflated without attaching, so it must be added here before it is
        // returned as the page key.
        view.addView(imageLayout, 0)
        return imageLayout
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    /**
     * No pager state is kept, so saveState returns null and restoreState ignores what it is given.
     */
    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}

    override fun saveState(): Parcelable? {
        return null
    }
}
