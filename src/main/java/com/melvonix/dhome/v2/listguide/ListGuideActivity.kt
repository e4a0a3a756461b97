/*
 * Shows the selected residence's guides in a vertical RecyclerView, with a shimmering skeleton
 * over it while loading. refreshGuide runs on every resume and on swipe-to-refresh: it shows the
 * skeleton and asks RetrofitListAPI for the guide list, with this activity as the callback.
 * onResponseAPI rebuilds listGuideObject from a "GuideList" reply and passes it to the adapter. It
 * then cross-fades from the skeleton to either the list or the empty view. Failed calls go to
 * RetrofitListAPI.onErrorResponseAPI.
 */
package com.melvonix.dhome.v2.listguide

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import io.supercharge.shimmerlayout.ShimmerLayout
import okhttp3.ResponseBody
import retrofit2.Response

class ListGuideActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_listguide)

        StatusBarUtil.setTransparent(this)
        // The light status bar flag needs API 23; it makes the status bar icons dark over the
        // transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView: View = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this@ListGuideActivity).setFont(this)

        changeIconColor(this,
            findViewById<ImageView>(R.id.leftIcon), R.color.blackColor)
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.titleTextView).text = getString(R.string.guide)

        // The adapter is built here, before onResume first calls refreshGuide, because
        // listGuideAdapter is lateinit and onResponseAPI uses it.
        listGuideAdapter = ListGuideAdapter(this,this,
            listGuideObject,findViewById<RecyclerView>(R.id.recyclerView))

        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).layoutManager = androidx.recyclerview.widget.LinearLayoutManager(
            this,
            RecyclerView.VERTICAL,false
        )
        findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recyclerView).adapter = listGuideAdapter

        // The spinner is cleared only by the 6000 ms timer and not by the response, so it stays
        // for six seconds even when the list arrives sooner.
        findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            android.os.Handler().postDelayed({
                findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }, 6000)
            refreshGuide()
        }
    }

    override fun onResume() {
        super.onResume()
        refreshGuide()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /*----------------List GuideAdapter----------------*/

    private lateinit var listGuideAdapter: ListGuideAdapter

    /*----------------List GuideObject----------------*/

    private val listGuideObject = ArrayList<ListGuideObject>()

    /*----------------Function----------------*/

    fun refreshGuide(){
        showSkeleton(true)
        SetupActivity.refreshUUID(this)
        // The residence is read from HomeFragment's shared state after SetupActivity.refreshUUID
        // has run.
        val selectedResidenceUUID = HomeFragment.selectedResidenceUUID
        HomeFragment.selectedUnitUUID
        // With a residence uuid of abc, this gives "((deleted_at is null) AND
        // (residence_uuid=abc))", with the uuid inserted without quotes.
        val globalFilter = "((deleted_at is null) AND (residence_uuid=" + selectedResidenceUUID + "))"
        RetrofitListAPI.guideListAPI(this,this,
            globalFilter,false)
    }

    /*----------------Retrofit----------------*/

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if(success){
            val gson = GsonBuilder().create()
            // The body is read into a string once and parsed from that string.
            val string = response!!.body()!!.string()

            // A reply for any other api name is ignored and leaves the skeleton up.
            if(api == "GuideList"){
                val pojo = gson.fromJson(string, RetrofitPOJO::class.java)
                // The list is cleared first because each resume refetches; without this, entries
                // would duplicate.
                listGuideObject.clear()
                for (i in 0 until pojo!!.resource!!.size){
                    val resource = pojo.resource!![i]
                    // A guide without a file gets an empty file, but a file whose uuid is
                    // null throws.
                    listGuideObject.add(
                        ListGuideObject(
                            uuid = resource.uuid,
                            title = resource.title,
                            file = resource.file?.let { it.uuid!! } ?: ""
                        )
                    )
                }
                listGuideAdapter.updateModel(listGuideObject)
                listGuideAdapter.notifyDataSetChanged()

                // The empty_page_view is hidden in the non-empty branch because an earlier empty
                // result may have left it visible.
                if(listGuideObject.size == 0){
                    animateReplaceSkeleton(findViewById<LinearLayout>(R.id.empty_page_view))
                } else {
                    animateReplaceSkeleton(findViewById<RecyclerView>(R.id.recyclerView))
                    findViewById<LinearLayout>(R.id.empty_page_view).visibility = View.GONE
                }

            }

        } else {
            // This path does not hide the skeleton itself.
            RetrofitListAPI.onErrorResponseAPI(this,this,response)
        }
    }

    /*----------------Skeleton----------------*/

    private fun showSkeleton(show: Boolean){
        // A fresh skeleton is inflated each time after removeAllViews, so repeated refreshes don't
        // stack copies. The alpha is reset to 1 because the last cross-fade left it at 0, and
        // bringToFront puts it over the list.
        if(show){
            findViewById<LinearLayout>(R.id.skeletonLayout).removeAllViews()
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                    as LayoutInflater

            findViewById<LinearLayout>(R.id.skeletonLayout).addView(inflater
                .inflate(R.layout.v2_skeleton_listguide,null) as ViewGroup)
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.VISIBLE
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).startShimmerAnimation()

            findViewById<LinearLayout>(R.id.skeletonLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.skeletonLayout).alpha = 1.0f
            findViewById<LinearLayout>(R.id.skeletonLayout).bringToFront()

        } else {
            // Hiding only stops and hides the shimmer; skeletonLayout keeps the alpha of 0 left by
            // the fade.
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).stopShimmerAnimation()
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.GONE
        }
    }

    /**
     * Cross-fades over DashboardActivity.fadeTime: resultView goes from alpha 0 to 1 while
     * skeletonLayout goes from 1 to 0.
     */
    private fun animateReplaceSkeleton(resultView : View){
        resultView.visibility = View.VISIBLE
        resultView.alpha = 0.0f
        resultView.animate().alpha(1.0f).setDuration(DashboardActivity.fadeTime).start()
        // The shimmer is stopped only once the skeleton's fade has finished, so it keeps animating
        // while it fades out.
        findViewById<LinearLayout>(R.id.skeletonLayout).animate().alpha(0.0f).setDuration(DashboardActivity.fadeTime).withEndAction {
            showSkeleton(false)
        }.start()
    }

}
