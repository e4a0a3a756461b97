/*
 * Shows a paged walkthrough fetched from the server for the currently selected residence, or moves
 * on to OnboardingActivity when the server returns no slides. onCreate sets up the layout, a
 * transparent status bar and the font, then calls refreshWalkthrough to start the request with
 * this activity as the callback. onResponseAPI turns the returned slides into
 * WalkthroughActivityImageModel items, attaches the sliding adapter and circle indicator, and
 * wires the Next and Prev buttons to the pager. Failed responses are passed to
 * RetrofitListAPI.onErrorResponseAPI.
 */
package com.melvonix.dhome.v2.onboarding

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil
import kotlinx.android.synthetic.main.v2_activity_walkthrough.*
import okhttp3.ResponseBody
import retrofit2.Response

class WalkthroughActivity: DHomeBaseActivity(), RetrofitCallAPI.CallBack {
    private var imageModelArrayList: ArrayList<WalkthroughActivityImageModel>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.v2_activity_walkthrough)

        // StatusBar transparent
        StatusBarUtil.setTransparent(this)
        // The light status bar flag exists only from API 23; it switches to dark icons so they
        // stay visible over the transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        // Set Default / Custom Font
        Calligrapher(this).setFont(this)

        // Walkthrough API
        refreshWalkthrough()
    }

    override fun onBackPressed() {
        super.onBackPressed()

        // The fade is applied after the default back handling, so it animates the exit of this
        // activity.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun refreshWalkthrough() {
        // The UUID refresh runs before the selected residence is read; if no residence is
        // selected, residenceUUID!! throws.
        SetupActivity.refreshUUID(this)
        val residenceUUID = HomeFragment.selectedResidenceUUID
        val unitUUID = HomeFragment.selectedUnitUUID

        // The result arrives in onResponseAPI, where only the api name WalkthroughList builds
        // slides.
        RetrofitListAPI.walkthroughListAPI(this, this, residenceUUID!!, true)
    }

    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            // The body is read once as a string; the !! throws if the response or its body is
            // null.
            val resultResponse = response!!.body()!!.string()

            if (api == "WalkthroughList") {
                // The list is created anew for each response, so a repeated response replaces the
                // slides rather than appending to them.
                imageModelArrayList = ArrayList<WalkthroughActivityImageModel>()
                val pojo = gson.fromJson(resultResponse, RetrofitPOJO::class.java)
                // A null or empty resource list both give 0, which takes the hand-off branch
                // below.
                val count = pojo.resource?.size ?: 0
                if (count == 0) {
                    val homeIntent = Intent(this, OnboardingActivity::class.java)
                    // CLEAR_TOP together with finish() keeps this activity from staying on the
                    // back stack behind onboarding.
                    homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(homeIntent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    finish()
                } else {
                    for (j in 0 until count!!) {
                        val title = (pojo.resource?.get(j)?.title ?: "")
                        val body = (pojo.resource?.get(j)?.body_text ?: "")
                        var coverImage : String?
                        if (pojo.resource!![j].files_by_cover_image?.uuid == null) {
                            coverImage = (pojo.resource?.get(j)?.cover_image ?: "")
                        } else {
                            coverImage = (pojo.resource?.get(j)?.files_by_cover_image?.uuid ?: "")
                        }

                        val imageModel = WalkthroughActivityImageModel()
                        imageModel.title = title
                        imageModel.body = body
                        imageModel.image = coverImage
                        imageModelArrayList!!.add(imageModel)
                    }

                    viewPager.adapter = WalkthroughActivitySlidingImageAdapter(this@WalkthroughActivity, imageModelArrayList!!)

                    // The indicator is bound to the same pager so that its dots follow page
                    // changes.
                    indicator.setViewPager(findViewById(R.id.viewPager))
                    val density = resources.displayMetrics.density

                    //Set circle indicator radius
                    indicator.radius = 6 * density

                    // Pager listener over indicator
                    viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

                        override fun onPageSelected(position: Int) {
                        }

                        // The buttons are recomputed while scrolling. With count 3, position 0
                        // hides Prev, and position 2 shows Done. With a single slide, position 0
                        // takes the first branch, so the label stays Next.
                        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                            prevButton.visibility = View.VISIBLE
                            nextButton.text = "Next"
                            if (position == 0) {
                                prevButton.visibility = View.INVISIBLE
                            } else if (position == count!! - 1) {
                                nextButton.text = "Done"
                            }
                        }

                        override fun onPageScrollStateChanged(state: Int) {
                        }
                    })

                    nextButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // On the last page the button calls onBackPressed, so it finishes with
                            // the same fade.
                            if (viewPager.currentItem == count!! - 1) {
                                onBackPressed()
                            } else {
                                viewPager.currentItem = viewPager.currentItem + 1
                            }
                        }
                    })

                    prevButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Page 0 is left unchanged, so the index never drops below zero.
                            if (viewPager.currentItem == 0) {
                                // do nothing
                            } else {
                                viewPager.currentItem = viewPager.currentItem - 1
                            }
                        }
                    })
                }
            }
        } else {
            // Any failure, including a null response, goes to the shared error handler.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
        }
    }
}
