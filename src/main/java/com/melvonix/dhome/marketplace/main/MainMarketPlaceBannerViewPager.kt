/*
 * Supplies ViewPager pages for the marketplace banner list, one full-width page per entry.
 * instantiateItem inflates a banner card, attaches it to the container and returns the view itself
 * as the page key, which isViewFromObject and destroyItem rely on. Only entries whose imageUrl is
 * "0" get a drawable and a click that opens a non-cancelable campaign dialog. Other entries show
 * an empty card.
 */
package com.melvonix.dhome.marketplace.main

import android.app.Activity
import android.content.Context
import android.graphics.drawable.InsetDrawable
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.viewpager.widget.PagerAdapter
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide
import java.util.Objects

class MainMarketPlaceBannerViewPager(private val context: Context,
                                     private val activity: Activity,
                                     private val imageModelArrayList: ArrayList<MainMarketPlaceBannerObject>)
    : PagerAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun getCount(): Int {
        return imageModelArrayList.size
    }

    override fun instantiateItem(view: ViewGroup, position: Int): Any {
        // Inflated unattached, since addView below does the attaching; the container only supplies
        // layout params.
        val imageLayout: View = inflater.inflate(R.layout.slider_banner, view, false)

        val cardView = imageLayout.findViewById<View>(R.id.imageCardView) as CardView
        val imageView = imageLayout.findViewById<View>(R.id.image) as ImageView
        val image = imageModelArrayList[position].imageUrl

        // An image URL of "0" stands for the bundled MCO campaign banner
        if (image == "0"){
            Glide.with(context)
                    .load(R.drawable.bg_banner_mco)
                    .into(imageView)
        }

        cardView.setOnClickListener {
            // Any other URL matches no branch, so its card ignores clicks.
            when(image) {
                "0" -> openAlertMCO()
            }
        }

        view.addView(imageLayout, 0)
        return imageLayout
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Works because instantiateItem returns the page view itself as the key.
        return view == `object`
    }

    override fun getPageWidth(position: Int): Float {
        return 1.0f
    }

    override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}

    /**
     * Returning null and ignoring restoreState means no adapter state survives a save.
     */
    override fun saveState(): Parcelable? {
        return null
    }

    private fun openAlertMCO() {

        SetupActivity.logEvent(context, "COVID_marketplace_banner")

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.dialog_campaign_mco, activity.findViewById<ViewGroup>(R.id.custom))
        Calligrapher(context).setViewFont(layout)
        val alertCancel = layout.findViewById<View>(R.id.alertCancel) as ImageView
        val alertButton = layout.findViewById<View>(R.id.alertButton) as AppCompatButton
        val mBuilder = AlertDialog.Builder(context)
        mBuilder.setView(layout)
        // With cancel off, back presses and outside taps do not close it; only the two buttons
        // below dismiss it.
        mBuilder.setCancelable(false)
        val mAlertDialog = mBuilder.create()
        mAlertDialog.show()
        // Runs after show so the window exists; requireNonNull throws if it does not, and zero
        // alpha hides the default window background around the custom layout.
        val back = Objects.requireNonNull(mAlertDialog.window).decorView.background as InsetDrawable
        back.alpha = 0
        alertCancel.setOnClickListener { mAlertDialog.dismiss() }
        alertButton.setOnClickListener { mAlertDialog.dismiss() }

    }

}
