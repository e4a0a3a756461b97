/*
 * Shows the residence's phone directory as a grouped list. The list is either categorised phone
 * entries or office staff grouped by block, picked by staffListEnable. onCreate wires the back
 * controls, a vertical RecyclerView backed by EditPhoneDirectoryAdapter, pull-to-refresh and a
 * search box that filters the adapter. onResume and pull-to-refresh call refreshPhone, which shows
 * a shimmer skeleton, clears the search and requests data with this activity as callback.
 * onResponseAPI rebuilds the shared row list with one header row per new group, hands it to the
 * adapter, then cross-fades the skeleton into the list or the empty view.
 */
package com.melvonix.dhome.v2.edit

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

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

import kotlinx.android.synthetic.main.v2_activity_editphonedirectory.*

import okhttp3.ResponseBody

import retrofit2.Response

class EditPhoneDirectoryActivity : DHomeBaseActivity(), RetrofitCallAPI.CallBack{
    companion object {
        /**
         * Shared by all instances; refreshPhone reads it on every call, so a change applies from
         * the next refresh.
         */
        var staffListEnable = false
    }

    /**
     * Group names that already have a header row in the current rebuild; cleared at the start of
     * each response so every group gets one header.
     */
    private val listHeader = ArrayList<String>()
    /**
     * Header rows (id "header") mixed with entry rows, in display order; the same list instance is
     * given to the adapter and to updateModel.
     */
    private val editPhoneDirectoryObject = ArrayList<EditPhoneDirectoryObject>()
    private lateinit var editPhoneDirectoryAdapter: EditPhoneDirectoryAdapter

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.v2_activity_editphonedirectory)
        val activity: Activity = this@EditPhoneDirectoryActivity
        val context: Context = this@EditPhoneDirectoryActivity

        StatusBarUtil.setTransparent(activity)
        // The light status bar flag needs API 23, and gives dark icons over the transparent bar
        // set just above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor: View = getWindow().getDecorView()
            decor.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(context).setFont(activity)

        EditPhoneContactActivity.contactCall = true

        changeIconColor(context, leftIcon, R.color.blackColor)

        leftIcon.setOnClickListener {
            onBackPressed()
        }

        backTextView.setOnClickListener {
            onBackPressed()
        }

        titleTextView.visibility = View.GONE

        // The adapter starts with the empty list; rows appear only after the first successful
        // response.
        editPhoneDirectoryAdapter = EditPhoneDirectoryAdapter(context, activity, editPhoneDirectoryObject, recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = editPhoneDirectoryAdapter

        swipeRefresh.setOnRefreshListener {
            // The spinner is hidden after a fixed 6000 ms, whenever the response arrives;
            // onResponseAPI never clears it.
            Handler().postDelayed({swipeRefresh.isRefreshing = false }, 6000)
            refreshPhone()
        }

        searchEdit.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(searchString: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(searchString: CharSequence, start: Int, before: Int, count: Int) {
                val string =  searchString.toString()
                // Lowercased before filtering, so matching depends on the adapter filter comparing
                // in lowercase too.
                val filtered = string.toLowerCase()
                // text was deleted or replaced: restore the full list before filtering again
                if (before > 0) {
                    editPhoneDirectoryAdapter.resetData()
                }

                editPhoneDirectoryAdapter.filter.filter(filtered)
            }
        })

        SetupActivity.logEvent(applicationContext, "phone_directory")
    }

    override fun onResume() {
        super.onResume()
        refreshPhone()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    fun refreshPhone () {
        // The skeleton covers the list until animateReplaceSkeleton fades it out on a successful
        // response.
        showSkeleton(true)
        // Clearing a non-empty search box fires onTextChanged with before > 0, so the
        // adapter's full list is restored before new data arrives.
        searchEdit.setText("")

        val context: Context = this@EditPhoneDirectoryActivity
        SetupActivity.refreshUUID(context)
        val residenceUUID = HomeFragment.selectedResidenceUUID
        HomeFragment.selectedUnitUUID
        // Drops soft-deleted records and limits results to the selected residence. For example,
        // uuid r1 gives ((deleted_at is null) AND (residence_uuid=r1)).
        val parameter = "((deleted_at is null) AND (residence_uuid=$residenceUUID))"

        if (staffListEnable) {
            RetrofitListAPI.officeUnitAPI(context, this, parameter, false)
        } else {
            RetrofitListAPI.phoneListAPI(context, this, parameter, false)
        }
    }

    /**
     * The api name picks the parser. A successful call with any name other than PhoneList or
     * OfficeUnit changes nothing, and the skeleton stays up.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            // The body is read once as a string; a null response or body throws here.
            val jsonString = response!!.body()!!.string()

            if (api == "PhoneList") {
                val userListJson = gson.fromJson(jsonString, RetrofitPOJO::class.java)
                editPhoneDirectoryObject.clear()
                listHeader.clear()

                // Headers appear at a group's first entry. Categories A, B, A give header A, entry
                // 1, header B, entry 2, entry 3, so the second A entry sits under B's header.
                for (i in 0 until userListJson!!.resource!!.size) {
                    val id = userListJson.resource!![i].uuid
                    val owner = userListJson.resource!![i].name
                    val phone = userListJson.resource!![i].phone
                    // A record without a category throws here and stops the whole rebuild.
                    val category = userListJson.resource!![i].category!!

                    // if header not yet added to arraylist, add header [contact name = title]
                    if (!listHeader.contains(category)) {
                        listHeader.add(category)
                        // For a category header the display name and group are both the category.
                        editPhoneDirectoryObject.add(EditPhoneDirectoryObject("header", category, null, null, category))
                    }
                    editPhoneDirectoryObject.add(EditPhoneDirectoryObject(id, owner, phone, null, category))
                }

                editPhoneDirectoryAdapter.updateModel(editPhoneDirectoryObject)
                editPhoneDirectoryAdapter.notifyDataSetChanged()
                // An empty result fades in the empty view instead of the list.
                if (editPhoneDirectoryObject.size == 0) {
                    animateReplaceSkeleton(empty_page_view)
                } else {
                    animateReplaceSkeleton(recyclerView)
                    // Hides an empty view left visible by an earlier empty result.
                    empty_page_view.visibility = View.GONE
                }
            }

            if (api == "OfficeUnit") {
                val userListJson = gson.fromJson(jsonString, RetrofitPOJO::class.java)
                editPhoneDirectoryObject.clear()
                listHeader.clear()

                for (i in 0 until userListJson!!.resource!!.size) {
                    val id = userListJson.resource!![i].uuid
                    val owner = userListJson.resource!![i].owner_name
                    val email = userListJson.resource!![i].email
                    val phone = userListJson.resource!![i].phone
                    val block = userListJson.resource!![i].block

                    // Staff with a null or empty block are left out, so a non-empty response can
                    // still show the empty view.
                    if (block != null && block.isNotEmpty()){
                        // if header not yet added to arraylist, add header
                        if (!listHeader.contains(block)) {
                            listHeader.add(block)
                            // Unlike the category header, this header row carries the first staff
                            // member's owner name, with the block as its group.
                            editPhoneDirectoryObject.add(EditPhoneDirectoryObject("header", owner, null, null, block))
                        }
                        editPhoneDirectoryObject.add(EditPhoneDirectoryObject(id, owner, phone, email, block))
                    }
                }

                editPhoneDirectoryAdapter.updateModel(editPhoneDirectoryObject)
                editPhoneDirectoryAdapter.notifyDataSetChanged()
                if (editPhoneDirectoryObject.size == 0) {
                    animateReplaceSkeleton(empty_page_view)
                } else {
                    animateReplaceSkeleton(recyclerView)
                    empty_page_view.visibility = View.GONE
                }
            }
        } else {
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }

    }

    private fun showSkeleton(show: Boolean) {
        if (show) {
            // Clearing first keeps repeated refreshes from stacking skeleton copies.
            skeletonLayout.removeAllViews()
            val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
            skeletonLayout.addView(inflater.inflate(R.layout.v2_skeleton_listguide, null) as ViewGroup)
            shimmerSkeleton.visibility = View.VISIBLE
            shimmerSkeleton.startShimmerAnimation()
            skeletonLayout.visibility = View.VISIBLE
            skeletonLayout.alpha = 1f
            // Keeps the skeleton above the list and empty view while loading.
            skeletonLayout.bringToFront()
        } else {
            // Hiding only stops the shimmer; skeletonLayout keeps the zero alpha from the fade and
            // is made opaque again on the next show.
            shimmerSkeleton.stopShimmerAnimation()
            shimmerSkeleton.visibility = View.GONE
        }
    }

    /**
     * Cross-fades over DashboardActivity.fadeTime: the result view goes from 0 to 1 alpha while
     * the skeleton goes from 1 to 0.
     */
    private fun animateReplaceSkeleton(resultView: View) {
        resultView.visibility = View.VISIBLE
        resultView.alpha = 0f
        resultView.animate().alpha(1f).setDuration(DashboardActivity.fadeTime).start()
        skeletonLayout
                .animate()
                .alpha(0f)
                .setDuration(DashboardActivity.fadeTime)
                .withEndAction {
                    // Stops the shimmer only after the fade ends, so the skeleton stays animated
                    // while it disappears.
                    showSkeleton(false)
                }
                .start()
    }
}
