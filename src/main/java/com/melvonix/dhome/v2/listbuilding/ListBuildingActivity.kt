/*
 * An activity that shows a searchable, pull-to-refresh list of buildings fetched from the server,
 * and offers a button to open the QR scanner. Each time the screen resumes, refreshBuilding shows
 * a shimmering placeholder, clears the search box and requests the building list. The result
 * arrives in onResponseAPI through the RetrofitCallAPI callback. There the JSON array is turned
 * into ListBuildingObject rows, which fill the shared list behind the adapter. The list or the
 * empty page then fades in while the placeholder fades out. The search box filters the adapter.
 * Camera permission is checked before the scanner opens.
 */
package com.melvonix.dhome.v2.listbuilding

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.retrofitv2.blocks_by_residence_uuid
import com.melvonix.dhome.v2.utils.Calligrapher
import com.melvonix.dhome.v2.utils.qr.QRScanActivity
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import io.supercharge.shimmerlayout.ShimmerLayout

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Response

class ListBuildingActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    private lateinit var listBuildingAdapter: ListBuildingAdapter
    /**
     * Request code for the camera permission; onRequestPermissionsResult only acts when the
     * returned code equals it.
     */
    private val MY_PERMISSIONS_REQUEST = 40
    /**
     * The adapter is built with this same list instance, and each BuildingList response clears and
     * refills it in place.
     */
    private val listBuildingObject = arrayListOf<ListBuildingObject>()

    /**
     * These fields live on the companion, so there is one copy for the whole process rather than
     * one per activity; nothing in this class writes them.
     */
    companion object {
        var selectedBuildingType: String? = null
        var selectedBuildingUUID: String? = null
        var selectedBuildingName: String? = null
        var selectedBuildingBlockArray: JSONArray? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_listbuilding)

        val context = this
        val activity = this

        StatusBarUtil.setTransparent(activity)
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR only exists from API 23 (M), hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(context).setFont(activity)

        changeIconColor(context, findViewById<ImageView>(R.id.leftIcon), R.color.blackColor)

        /** Back Button */
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.backTextView).setOnClickListener {
            onBackPressed()
        }

        findViewById<TextView>(R.id.titleTextView).visibility = View.GONE

        listBuildingAdapter = ListBuildingAdapter(context, activity, listBuildingObject, findViewById<RecyclerView>(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = listBuildingAdapter

        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            // The spinner is hidden after 6000 ms whether or not the response has arrived, because
            // neither refreshBuilding nor onResponseAPI clears isRefreshing.
            Handler().postDelayed({
                findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }, 6000)
            refreshBuilding()
        }

        findViewById<EditText>(R.id.searchEdit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(searchString: Editable) {
            }

            override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(searchString: CharSequence, start: Int, before: Int, count: Int) {
                val text = searchString.toString().toLowerCase()
                // Any removed text (before > 0) resets the adapter before filtering, so the new
                // query is applied again after the reset instead of only to the narrower result of
                // the old one.
                if (before > 0) {
                    listBuildingAdapter.resetData()
                }
                listBuildingAdapter.filter.filter(text)
            }
        })

        // Without camera permission this only asks for it, and onRequestPermissionsResult opens
        // the scanner once it is granted. finish() removes this screen, so Back from the scanner
        // does not return here.
        findViewById<TextView>(R.id.switchQR).setOnClickListener {
            if (ActivityCompat.checkSelfPermission(this@ListBuildingActivity,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this@ListBuildingActivity,
                        arrayOf(Manifest.permission.CAMERA), MY_PERMISSIONS_REQUEST)
            } else {
                val intent = Intent(this@ListBuildingActivity, QRScanActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            }
        }
    }

    /**
     * This runs on the first start after onCreate as well as on every return to the screen, so the
     * list is always reloaded when it becomes visible.
     */
    override fun onResume() {
        super.onResume()
        refreshBuilding()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == MY_PERMISSIONS_REQUEST) {
            // The permission is checked again here instead of reading grantResults, so the outcome
            // depends only on the current permission state.
            if (ActivityCompat.checkSelfPermission(this@ListBuildingActivity, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(this@ListBuildingActivity, QRScanActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                finish()
            } else {
                showToastMessage("Permission Denied")
            }
        }
    }

    fun refreshBuilding() {
        showSkeleton(true)
        // If the box held text, clearing it fires onTextChanged with before > 0, which resets the
        // adapter and filters with an empty query before the new data arrives.
        findViewById<EditText>(R.id.searchEdit).setText("")
        // The query string is passed to buildingListAPI unchanged, and the reply comes back in
        // onResponseAPI under the name BuildingList.
        RetrofitListAPI.buildingListAPI(this, this@ListBuildingActivity, "((type!=residence))", true)
    }

    /**
     * response is only dereferenced on the success path. The body is read into a string once,
     * since an OkHttp ResponseBody can only be consumed a single time.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, callingAPI: String, isSuccessful: Boolean) {
        if (isSuccessful) {
            val gson = GsonBuilder().create()
            val myResponseString = response!!.body()!!.string()

            when (callingAPI) {
                "BuildingList" -> {
                    // The list is cleared first so that a refresh replaces the rows instead of
                    // appending to them.
                    listBuildingObject.clear()

                    try {
                        val responseBuildingJSONArray = JSONArray(myResponseString)
                        // The raw array is handed to QRScanActivity before parsing, so it gets the
                        // full server data even if a later element fails to parse.
                        QRScanActivity.getBuildingArray = responseBuildingJSONArray
                        val responseBuildingLength = responseBuildingJSONArray.length()
                        for (i in 0 until responseBuildingLength) {
                            // Each element is turned back into a JSON string and parsed by Gson
                            // into a RetrofitPOJO.
                            val data: RetrofitPOJO = gson.fromJson(responseBuildingJSONArray.getString(i),
                                    RetrofitPOJO::class.java)
                            val uuid = data.uuid
                            val name = data.name
                            val type = data.type

                            // The blocks are reduced to a JSONArray of {uuid, name} objects. With
                            // two blocks this gives [{"uuid":…,"name":…},{"uuid":…,"name":…}], and
                            // null blocks give an empty array.
                            val blocks: List<blocks_by_residence_uuid>? = data.blocks_by_residence_uuid
                            val blockJsonArray = JSONArray()
                            if(blocks != null) {
                                for(j in blocks.indices){
                                    val block = JSONObject()
                                    block.put("uuid", blocks[j].uuid)
                                    block.put("name", blocks[j].name)
                                    blockJsonArray.put(block)
                                }
                            }


                            val newListBuildingObject = ListBuildingObject(uuid, name, type, blockJsonArray)
                            listBuildingObject.add(newListBuildingObject)

                        }
                    } catch (e: Exception) {
                    }

                    listBuildingAdapter.updateModel(listBuildingObject)
                    listBuildingAdapter.notifyDataSetChanged()

                    // With zero rows the empty page fades in. Otherwise the list fades in and the
                    // empty page is hidden.
                    if(listBuildingObject.isEmpty()) {
                        animateReplaceSkeleton(findViewById<LinearLayout>(R.id.empty_page_view))
                    }else{
                        animateReplaceSkeleton(findViewById<RecyclerView>(R.id.recyclerView))
                        findViewById<LinearLayout>(R.id.empty_page_view).visibility = View.GONE
                    }
                }
            }
        } else {
            // Failed calls are handed to RetrofitListAPI's shared error handler, and the list and
            // placeholder are left untouched.
            RetrofitListAPI.onErrorResponseAPI(this@ListBuildingActivity, this@ListBuildingActivity, response)
        }
    }

    /**
     * On true, any earlier placeholder child is removed before a new one is inflated, so repeated
     * refreshes do not stack copies. On false, only the shimmer is stopped and hidden;
     * skeletonLayout itself is left at the alpha animateReplaceSkeleton faded it to.
     */
    private fun showSkeleton(skeleton_flag: Boolean){
        if(skeleton_flag){
            findViewById<LinearLayout>(R.id.skeletonLayout).removeAllViews()
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val child = inflater.inflate(R.layout.v2_skeleton_listguide, null) as ViewGroup
            findViewById<LinearLayout>(R.id.skeletonLayout).addView(child)
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.VISIBLE
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).startShimmerAnimation()
            findViewById<LinearLayout>(R.id.skeletonLayout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.skeletonLayout).alpha = 1f
            findViewById<LinearLayout>(R.id.skeletonLayout).bringToFront()
        }
        else{
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).stopShimmerAnimation()
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.GONE
        }
    }

    /**
     * The result view and the placeholder cross-fade over the same DashboardActivity.fadeTime. The
     * shimmer is stopped only in the end action, once the placeholder has fully faded to alpha 0.
     */
    private fun animateReplaceSkeleton(resultView: View) {
        resultView.visibility = View.VISIBLE
        resultView.alpha = 0f
        resultView.animate().alpha(1f).setDuration(DashboardActivity.fadeTime).start()

        findViewById<LinearLayout>(R.id.skeletonLayout).animate().alpha(0f).setDuration(DashboardActivity.fadeTime).withEndAction{
            showSkeleton(false)
        }.start()
    }
}
