/*
 * Pager adapter that shows one page per entry in the given image list. Each page's image is loaded
 * from its imageUrl with Glide. Tapping an image opens ViewImageActivity with a file URL built
 * from that entry. The ViewPager drives the adapter: instantiateItem inflates and attaches a page,
 * isViewFromObject matches a page to its key, and destroyItem detaches it. No pager state is kept
 * across save and restore.
 */
package com.melvonix.dhome.marketplace.bookstore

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
import com.melvonix.dhome.marketplace.productdetails.ProductDetailsImageObject
import com.melvonix.dhome.v2.utils.camera.ViewImageActivity
import com.bumptech.glide.Glide

class BookStoreDetailsImageViewPager(private val context: Context, private val imageModelArrayList: ArrayList<ProductDetailsImageObject>) : PagerAdapter() {

    private val inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(context)
    }

    @Override
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // instantiateItem returns the inflated layout itself as the page key, so this cast holds
        // and removes exactly that page.
        container.removeView(`object` as View)
    }

    @Override
    override fun getCount(): Int {
        return imageModelArrayList.size
    }

    @Override
    override fun instantiateItem(view: ViewGroup, position: Int): Any {
        val imageLayout = inflater.inflate(R.layout.slider_productdetails, view, false)
        // The slider layout must contain an ImageView with id image; otherwise the cast fails at
        // runtime.
        val imageView = imageLayout!!.findViewById<View>(R.id.image) as ImageView
        val image = imageModelArrayList[position].imageUrl
        Glide.with(context).load(image).into(imageView)

        imageView.setOnClickListener { v ->
            val i = Intent(context, ViewImageActivity::class.java)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // The viewer gets BASE_URL + "/files/" + imageUrl, while Glide above loads imageUrl as
            // given.
            i.putExtra("getImageUrl", DHomeRestClient.BASE_URL + "/files/" + image)
            context.startActivity(i)
        }

        view.addView(imageLayout, 0)

        return imageLayout
    }

    @Override
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The page view doubles as its key, so a plain equality check is enough.
        return view == `object`
    }

    @Override
    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {
    }

    @Override
    override fun saveState(): Parcelable? {
        // Null means nothing is saved, which matches the empty restoreState.
        return null
    }
}
