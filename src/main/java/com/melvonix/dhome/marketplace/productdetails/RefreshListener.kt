package com.melvonix.dhome.marketplace.productdetails

import android.os.Handler
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.CSwipeRefreshLayout

/**
 * this has been created to hold
 * [ProductDetailsActivity] [OnRefreshListener]
 * logic
 *
 */
class RefreshListener(private val activity: ProductDetailsActivity) :  SwipeRefreshLayout.OnRefreshListener{

    /**
     * this is what happens when the use swiped
     * from the top to refresh the product details
     *
     */
    override fun onRefresh() {
        // Handler() binds to the calling thread's looper, so the delayed reset runs on the UI
        // thread.
        val handler = Handler()
        //after 6 seconds, disable refreshing animation
        handler.postDelayed({
            val swipeRefresh : CSwipeRefreshLayout =  activity.findViewById(R.id.swipeRefresh)
            swipeRefresh.isRefreshing = false
        }, 6000)

        // The six-second spinner reset is scheduled regardless of when this refresh completes.
        activity.refreshDetails()

    }

}
