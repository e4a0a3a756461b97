/*
 * Runs a four-page swipeable walkthrough with Prev and Next buttons and a dot indicator. initData
 * fills a list of ImageModel keys in page order, and SlidingImageAdapter turns each key into a
 * page layout. A scroll listener sets the Prev button's visibility and the Next button's label
 * from the current page position. On the last page, Next stores a completion marker through
 * DBOthers and then leaves through onBackPressed. setContentView must run before initData, because
 * every step there looks views up by id.
 */
package com.melvonix.dhome.v2.onboarding

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.viewpager.widget.ViewPager
import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.sqlite.DBOthers
import com.melvonix.dhome.v2.utils.Calligrapher
import com.jaeger.library.StatusBarUtil
import com.viewpagerindicator.CirclePageIndicator

class OnboardingActivity : DHomeBaseActivity() {

    private var imageModelArrayList: ArrayList<ImageModel>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_onboarding)

        StatusBarUtil.setTransparent(this)
        // The light status bar flag needs API 23 or later; it gives dark icons on the transparent
        // bar set just above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        Calligrapher(this).setFont(this)
        initData()
    }

    /**
     * The fade animation is applied after the base class has finished the activity, so it replaces
     * the default exit transition.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private fun initData(){
        findViewById<AppCompatButton>(R.id.nextButton).setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // Index 3 is the last of the four pages built below; adding or removing a page
                // means changing this check and the when branches in onPageScrolled.
                if(findViewById<ViewPager>(R.id.viewPager).currentItem == 3){
                    val dbOthers = DBOthers(this@OnboardingActivity)
                    // Removes any earlier record under this key before writing it again, then
                    // closes the helper before leaving the screen.
                    dbOthers.deleteRecord("onboardingJourney2")
                    dbOthers.insertRecord("onboardingJourney2", "onboardingJourney2")
                    dbOthers.close()
                    onBackPressed()
                }
                else findViewById<ViewPager>(R.id.viewPager).currentItem = findViewById<ViewPager>(R.id.viewPager).currentItem + 1
            }
        })
        findViewById<AppCompatButton>(R.id.prevButton).setOnClickListener(object:View.OnClickListener{
            override fun onClick(view:View?){
                // On the first page Prev does nothing; the scroll listener also hides the button
                // there.
                if(findViewById<ViewPager>(R.id.viewPager).currentItem == 0){

                } else {
                    findViewById<ViewPager>(R.id.viewPager).currentItem = findViewById<ViewPager>(R.id.viewPager).currentItem - 1
                }
            }
        })
        // The order of these adds is the page order, and each key must match a string checked in
        // SlidingImageAdapter.instantiateItem, or that page falls back to the home layout.
        imageModelArrayList = ArrayList<ImageModel>()
        var imageModel = ImageModel()
        imageModel.image = "home"
        imageModelArrayList!!.add(imageModel)
        imageModel = ImageModel()
        imageModel.image = "pre-register"
        imageModelArrayList!!.add(imageModel)
        imageModel = ImageModel()
        imageModel.image = "messages"
        imageModelArrayList!!.add(imageModel)
        imageModel = ImageModel()
        imageModel.image = "more"
        imageModelArrayList!!.add(imageModel)

        findViewById<ViewPager>(R.id.viewPager).adapter = SlidingImageAdapter(this, imageModelArrayList!!)

        (findViewById<CirclePageIndicator>(R.id.indicator)).setViewPager(findViewById<ViewPager>(R.id.viewPager))
        // Converts a 6 dp dot radius to pixels; for example, density 2.0 gives a radius of 12 px.
        val density = resources.displayMetrics.density
        findViewById<CirclePageIndicator>(R.id.indicator).radius = 6 * density
        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }
            // Position is the leftmost page on screen, so while swiping from page 2 to page 3 it
            // stays 2 until the swipe settles, and "Done" appears only then.
            override fun onPageScrolled(position: Int, positionOffset:Float, positionOffsetPixels: Int){
                when(position){
                    0   -> {
                        findViewById<AppCompatButton>(R.id.prevButton).visibility = View.GONE
                        findViewById<AppCompatButton>(R.id.nextButton).text = "Next"
                    }
                    1   -> {
                        findViewById<AppCompatButton>(R.id.prevButton).visibility = View.VISIBLE
                        findViewById<AppCompatButton>(R.id.nextButton).text = "Next"
                    }
                    2   -> {
                        findViewById<AppCompatButton>(R.id.prevButton).visibility = View.VISIBLE
                        findViewById<AppCompatButton>(R.id.nextButton).text = "Next"
                    }
                    3   -> {
                        findViewById<AppCompatButton>(R.id.prevButton).visibility = View.VISIBLE
                        findViewById<AppCompatButton>(R.id.nextButton).text = "Done"
                    }
                }
            }
            override fun onPageSelected(position: Int) {
            }
        })
    }
}
