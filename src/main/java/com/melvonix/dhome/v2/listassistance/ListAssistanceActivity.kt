/*
 * Shows the partner assistance services in a RecyclerView and reloads them from the assistance
 * list API whenever the screen resumes or is pulled to refresh. onResponseAPI is the callback for
 * that request. It rebuilds the shared list from the response, keeping only entries allowed by the
 * companion flags or by assistanceList, and can put a Made4U entry first. Before each request a
 * shimmer skeleton is shown, and when the response arrives it cross-fades to either the list or
 * the empty page. The companion flags are read with !!, so they must be non-null by the time a
 * response arrives.
 */
package com.melvonix.dhome.v2.listassistance

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.Resource
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import java.util.ArrayList
import java.util.UUID

import kotlinx.android.synthetic.main.v2_activity_listassistance.*

import okhttp3.ResponseBody

import retrofit2.Response

class ListAssistanceActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    private lateinit var listAssistanceAdapter: ListAssistanceAdapter
    /**
     * The adapter is given this same list. Each response clears and refills it in place, then
     * passes it to updateModel again.
     */
    private var listAssistanceObject: ArrayList<ListAssistanceObject> = ArrayList()

    /**
     * Companion values live for the whole process and are shared by every instance, so other
     * screens can set them before this one loads.
     */
    companion object {
        var made4uURLString: String? = null
        var allianzInsurance: Boolean? = false
        var allianzTravelCare: Boolean? = false
        var allianzSmartHome: Boolean? = false
        var made4uBoolean: Boolean? = false
        // Any returned entry whose uuid is in this list is shown whatever its type.
        var assistanceList: ArrayList<String> = ArrayList()
    }

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_listassistance)
        val activity = this
        StatusBarUtil.setTransparent(activity)

        // Change the status bar icon color to dark
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor: View = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(activity)
        val ctx = this
        changeIconColor(ctx, leftIcon, R.color.blackColor)

        leftIcon.setOnClickListener {
            onBackPressed()
        }
        backTextView.setOnClickListener {
            onBackPressed()
        }

        titleTextView.text = getString(R.string.title_partner)

        listAssistanceAdapter = ListAssistanceAdapter(
                ctx,
                activity,
                listAssistanceObject,
                recyclerView
        )
        recyclerView.layoutManager = LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = listAssistanceAdapter
        // The spinner is cleared only by this 6000 ms timer, because response handling never
        // resets isRefreshing.
        swipeRefresh.setOnRefreshListener {
            Handler().postDelayed({
                swipeRefresh.isRefreshing = false
            }, 6000)
            refreshParcel()
        }

        SetupActivity.logEvent(applicationContext, "home_partners")
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate, so this call performs the first load when the
        // screen opens.
        refreshParcel()

        // Check if partner module still allow in the app
        val menuArrayString = HomeFragment.menuArray.toString().toLowerCase()
        if (!menuArrayString.contains("partners")) {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    fun refreshParcel() {
        // The skeleton must be visible before the request so that animateReplaceSkeleton has
        // something to fade out.
        showSkeleton(true)
        RetrofitListAPI.assistanceListAPI(
                this,
                this,
                "",
                false
        )
    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            // The body is read once as a string. The !! means a successful response with a null
            // body throws here.
            val bodyString = response!!.body()!!.string()

            if (api == "AssistanceList") {
                val responseBody = gson.fromJson(bodyString, RetrofitPOJO::class.java)
                listAssistanceObject.clear()
                // Made4U always goes first when enabled. It gets a new random uuid on each
                // refresh, uses made4uURLString as its launch URL, and has an empty type and store
                // URL.
                if (made4uBoolean!!) {
                    listAssistanceObject.add(
                            ListAssistanceObject(
                                    UUID.randomUUID().toString(),
                                    "Made4U",
                                    "Made4U",
                                    "Trusted cleaning and maintenance services for your home",
                                    made4uURLString,
                                    "",
                                    ""
                            )
                    )
                }
                // A response with a null resource list throws on the !!.
                for (i in 0 until responseBody!!.resource!!.size) {
                    var showBoolean = false
                    val retrofitModel: Resource = responseBody.resource!![i]

                    val uuid = retrofitModel.uuid
                    val icon = retrofitModel.icon
                    val title = retrofitModel.title
                    val subtitle = retrofitModel.subtitle
                    val launch_url = retrofitModel.launch_url
                    val type = retrofitModel.type.toString()
                    val play_store_url = retrofitModel.play_store_url

                    // An entry with type "AllianzATC" shows when allianzTravelCare is true, and an
                    // "AllianzSHC" entry shows when allianzSmartHome is true. Any entry also shows
                    // if its uuid is in assistanceList. For example, an entry of type "X" whose
                    // uuid is not listed is skipped.
                    if (type == "AllianzATC") {
                        if (allianzTravelCare!!) showBoolean = true
                    }
                    if (type == "AllianzSHC") {
                        if (allianzSmartHome!!) showBoolean = true
                    }

                    if (assistanceList.contains(uuid)) {
                        showBoolean = true
                    }

                    if (showBoolean) listAssistanceObject.add(
                            ListAssistanceObject(
                                    uuid,
                                    icon,
                                    title,
                                    subtitle,
                                    launch_url,
                                    type,
                                    play_store_url
                            )
                    )
                }
                listAssistanceAdapter.updateModel(listAssistanceObject)
                listAssistanceAdapter.notifyDataSetChanged()

                // An empty result fades in the empty page. Otherwise the list fades in and the
                // empty page is hidden.
                if (listAssistanceObject.size == 0) {
                    animateReplaceSkeleton(empty_page_view)
                } else {
                    animateReplaceSkeleton(recyclerView)
                    empty_page_view.visibility = View.GONE
                }
            }
        } else {
            // On failure only the shimmer stops. The list keeps its previous contents, and the
            // error is handled by onErrorResponseAPI.
            showSkeleton(false)
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }

    private fun showSkeleton(bShow: Boolean) {
        if (bShow) {
            // Clearing first keeps repeated refreshes from stacking several copies of the
            // skeleton.
            skeletonLayout.removeAllViews()
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val container = inflater.inflate(
                    R.layout.v2_skeleton_listassistance,
                    null
            ) as ViewGroup
            skeletonLayout.addView(container)
            shimmerSkeleton.visibility = View.VISIBLE
            shimmerSkeleton.startShimmerAnimation()
            skeletonLayout.visibility = View.VISIBLE
            // The alpha is reset here because the last cross-fade left the skeleton at 0.
            skeletonLayout.alpha = 1f
            skeletonLayout.bringToFront()
        } else {
            // Only the shimmer is stopped and hidden. skeletonLayout keeps its visibility and
            // alpha, which after a fade is 0.
            shimmerSkeleton.stopShimmerAnimation()
            shimmerSkeleton.visibility = View.GONE
        }
    }

    /**
     * Fades the result from 0 to 1 while the skeleton fades from 1 to 0 over the same fadeTime.
     * The shimmer is stopped only in the end action, so it keeps animating during the fade.
     */
    private fun animateReplaceSkeleton(resultView: View) {
        resultView.visibility = View.VISIBLE
        resultView.alpha = 0f

        resultView.animate()
                .alpha(1f)
                .setDuration(DashboardActivity.fadeTime)
                .start()

        skeletonLayout.animate()
                .alpha(0f)
                .setDuration(DashboardActivity.fadeTime)
                .withEndAction {
                    showSkeleton(false)
                }
                .start()
    }

}
