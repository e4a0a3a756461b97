/*
 * Shows a searchable, pull-to-refresh list of countries and phone codes loaded from a remote
 * country list call. Each onResume and each swipe goes through refreshCountry, which raises a
 * shimmer skeleton, clears the search box and starts the request with this activity as the
 * callback. onResponseAPI turns the JSON reply into ListCountryObject rows in the shared
 * listCountryObject list, hands that list to ListCountryAdapter, and cross-fades from the skeleton
 * to either the list or the empty page. Search text is lower-cased and passed to the adapter's
 * filter, with a reset first whenever characters are removed. The skeleton has to be raised before
 * the reply arrives, because animateReplaceSkeleton fades it out from the alpha that showSkeleton
 * set.
 */
package com.melvonix.dhome.v2.listcountry

import android.annotation.SuppressLint
import android.content.Context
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

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.melvonix.dhome.DHomeBaseActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitPOJO
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.gson.GsonBuilder
import com.jaeger.library.StatusBarUtil

import io.supercharge.shimmerlayout.ShimmerLayout

import java.util.Locale

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Implements RetrofitCallAPI.CallBack and passes itself to RetrofitListAPI, so replies to the
 * calls made here arrive in onResponseAPI and are told apart there by their api name.
 */
class ListCountryActivity  : DHomeBaseActivity(), RetrofitCallAPI.CallBack {

    /**
     * Assigned in onCreate before any refresh can start; onResume, the search watcher and
     * onResponseAPI all use it, and lateinit throws if it is read before that assignment.
     */
    private lateinit var listCountryAdapter: ListCountryAdapter

    companion object {
        /**
         * Lives in the companion, so there is one process-wide value that is read without an
         * instance and kept across activity restarts. It starts as "60", and nothing in this class
         * assigns it.
         */
        var getCountryCode: String? = "60"
    }

    /**
     * Single backing list: onCreate hands this same instance to the adapter, onResponseAPI clears
     * and refills it in place, and listCountry appends to it. Because it is mutated rather than
     * replaced, every holder of this reference sees the new contents.
     */
    private val listCountryObject = arrayListOf<ListCountryObject>()

    @SuppressLint("WrongConstant")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_listcountry)
        // Asks StatusBarUtil for a transparent status bar; the light-status-bar flag below keeps
        // the bar's icons dark on that background.
        StatusBarUtil.setTransparent(this)

        //Change icon color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The flag exists only from API 23, hence the version check. The assignment replaces
            // any other system UI flags on the decor view rather than adding to them.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        Calligrapher(this).setFont(this)

        //Back Button
        changeIconColor(this, findViewById(R.id.leftIcon), R.color.blackColor)
        // The icon and the text both route through onBackPressed, so they get the same fade
        // transition as the system back key.
        findViewById<ImageView>(R.id.leftIcon).setOnClickListener{ onBackPressed() }
        findViewById<TextView>(R.id.backTextView).setOnClickListener{ onBackPressed() }

        //Set Title
        findViewById<TextView>(R.id.titleTextView).text = getString(R.string.select_country)

        //Setup RecyclerView
        listCountryAdapter = ListCountryAdapter(this, this, listCountryObject, findViewById(R.id.recyclerView))
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            // Vertical and not reversed, so rows appear top to bottom in the order of
            // listCountryObject.
            layoutManager = LinearLayoutManager(this@ListCountryActivity,RecyclerView.VERTICAL, false)
            adapter = listCountryAdapter
        }

        //SwipeRefresh
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
            // Handler() binds to the current thread's looper, which is the main thread here. The
            // spinner is turned off after 6000 ms no matter when, or whether, the reply arrives;
            // onResponseAPI never touches it.
            Handler().postDelayed({
                findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
            }, 6000)
            // Runs at once. Because it also clears the search box, a pull always reloads the
            // unfiltered list.
            refreshCountry()
        }

        //Search Country
        findViewById<EditText>(R.id.searchEdit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Lower-cased with the device locale, so the query handed on is always lower case;
                // case-insensitive matching depends on the adapter treating names the same way.
                val newString = s.toString().lowercase(Locale.getDefault())
                // Any edit that removes characters calls resetData before filtering. Typing just
                // narrows the current filter.
                if (before > 0) {
                    // Going from "mal" to "ma" arrives with before=1 and count=0, so the full list
                    // is restored and then filtered by "ma". Going from "ma" to "mal" arrives with
                    // before=0 and skips the reset.
                    listCountryAdapter.resetData()
                }
                // Runs on every change, including the setText("") in refreshCountry, which filters
                // by the empty string.
                listCountryAdapter.filter.filter(newString)
            }
        })

    }

    /**
     * Runs after onCreate and on every return to this screen, so the list is reloaded and the
     * search text cleared each time the activity comes back into view.
     */
    override fun onResume() {
        super.onResume()
        refreshCountry()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after super, so the fade animations apply to the closing transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Order matters: the skeleton is raised first so animateReplaceSkeleton has something to fade
     * out, and the search box is emptied before the request so the new rows land in an unfiltered
     * list. The "((is_active=1))" string and the false flag are passed to RetrofitListAPI
     * unchanged.
     */
    fun refreshCountry(){
        showSkeleton(true)
        findViewById<EditText>(R.id.searchEdit).setText("")
        RetrofitListAPI.countryListAPI(this, this, "((is_active=1))", false)
    }

    /**
     * Only the "CountryList" name is handled. A successful reply under any other name does
     * nothing, and the skeleton stays up.
     */
    override fun onResponseAPI(response: Response<ResponseBody>?, api: String, success: Boolean) {
        if (success) {
            val gson = GsonBuilder().create()
            // On success both the response and its body are dereferenced with !!, so a null there
            // throws. string() reads the whole body, which can be consumed only once.
            val responseString = response!!.body()!!.string()

            when (api) {
                "CountryList" -> {
                    // The next line asserts resource with !!, so a reply without that field throws
                    // instead of reaching the empty page.
                    val dataPOJO = gson.fromJson(responseString, RetrofitPOJO::class.java)
                    // Cleared before refilling so a repeat refresh replaces the rows rather than
                    // appending to them; duplicate entries from the server are kept as they come.
                    listCountryObject.clear()
                    for (data in dataPOJO.resource!!) {
                        // Each resource entry becomes one row built from its display_name and
                        // phone_code, in server order. For example, two entries give a list of
                        // size 2, and the else branch below shows the recycler view.
                        val country_name = data.display_name
                        val country_code = data.phone_code
                        listCountryObject.add(ListCountryObject(country_name, country_code))
                    }
                    // updateModel gets the refilled list, and notifyDataSetChanged then redraws
                    // every row.
                    listCountryAdapter.updateModel(listCountryObject)
                    listCountryAdapter.notifyDataSetChanged()
                    // An empty resource array reaches here with size 0 and fades in the empty
                    // page; the recycler view is not hidden on this path.
                    if (listCountryObject.size == 0) {
                        animateReplaceSkeleton(findViewById(R.id.empty_page_view))
                    } else {
                        animateReplaceSkeleton(findViewById(R.id.recyclerView))
                        // Hidden explicitly, because an earlier empty result may have left the
                        // empty page visible.
                        findViewById<LinearLayout>(R.id.empty_page_view).visibility = View.GONE
                    }
                }
            }
        } else {
            // Every failure is handed to the shared error handler, including a null response. The
            // list is left as it is and the skeleton is hidden.
            RetrofitListAPI.onErrorResponseAPI(this, this, response)
            // This only stops and hides the shimmer; the skeletonLayout container keeps its
            // visibility and alpha on this path.
            showSkeleton(false)
        }
    }

    /**
     * With true, rebuilds and shows the skeleton; with false, only stops and hides the shimmer
     * view.
     */
    private fun showSkeleton(isShowing: Boolean) {
        //SKELETON VIEW
        if (isShowing) {
            // Old skeleton views are removed first, so repeated refreshes don't stack copies.
            findViewById<LinearLayout>(R.id.skeletonLayout).removeAllViews()
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflated with a null root, so the layout's own layout_ attributes are not applied;
            // addView then gives it the container's default parameters.
            val skeletonView = inflater.inflate(R.layout.v2_skeleton_listguide, null) as ViewGroup
            findViewById<LinearLayout>(R.id.skeletonLayout).addView(skeletonView)
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.VISIBLE
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).startShimmerAnimation()
            findViewById<LinearLayout>(R.id.skeletonLayout).visibility = View.VISIBLE
            // Alpha is reset to 1 because animateReplaceSkeleton leaves the container at 0 after
            // the previous load.
            findViewById<LinearLayout>(R.id.skeletonLayout).alpha = 1f
            // Brought to the front so it draws over the list and the empty page while loading.
            findViewById<LinearLayout>(R.id.skeletonLayout).bringToFront()

        } else {
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).stopShimmerAnimation()
            findViewById<ShimmerLayout>(R.id.shimmerSkeleton).visibility = View.GONE
        }
    }

    /**
     * Cross-fade: resultView goes from 0 to 1 while skeletonLayout goes to 0, both over
     * DashboardActivity.fadeTime. When the skeleton's fade ends, showSkeleton(false) stops the
     * shimmer.
     */
    private fun animateReplaceSkeleton(resultView: View) {
        // Made visible at alpha 0 first, so a view that was GONE fades in instead of popping in.
        resultView.visibility = View.VISIBLE
        resultView.alpha = 0f
        resultView.animate()
            .alpha(1f)
            .setDuration(DashboardActivity.fadeTime)
            .start()

        findViewById<LinearLayout>(R.id.skeletonLayout).animate()
            .alpha(0f)
            .setDuration(DashboardActivity.fadeTime)
            .withEndAction {
                // Runs only when the fade finishes, so the shimmer keeps moving during the fade.
                showSkeleton(false)
            }.start()
    }

        /**
         * Appends a fixed set of name and code pairs to listCountryObject without clearing it
         * first, so called after a load it would add them after the server rows. Codes are not
         * unique here: several entries share one.
         */
        private fun listCountry() {
        listCountryObject.add(ListCountryObject("Afghanistan", "93"))
        listCountryObject.add(ListCountryObject("Albania", "355"))
        listCountryObject.add(ListCountryObject("Algeria", "213"))
        listCountryObject.add(ListCountryObject("American Samoa", "1684"))
        listCountryObject.add(ListCountryObject("Andorra ", "376"))
        listCountryObject.add(ListCountryObject("Angola ", "244"))
        listCountryObject.add(ListCountryObject("Anguilla ", "1264"))
        listCountryObject.add(ListCountryObject("Antarctica", "672"))
        listCountryObject.add(ListCountryObject("Antigua", "1268"))
        listCountryObject.add(ListCountryObject("Argentina", "54"))
        listCountryObject.add(ListCountryObject("Armenia ", "374"))
        listCountryObject.add(ListCountryObject("Aruba", "297"))
        listCountryObject.add(ListCountryObject("Ascension", "247"))
        listCountryObject.add(ListCountryObject("Australia ", "61"))
        listCountryObject.add(ListCountryObject("Australian External Territories", "672"))
        listCountryObject.add(ListCountryObject("Austria", "43"))
        listCountryObject.add(ListCountryObject("Azerbaijan", "994"))
        listCountryObject.add(ListCountryObject("Bahamas", "1242"))
        listCountryObject.add(ListCountryObject("Bahrain", "973"))
        listCountryObject.add(ListCountryObject("Bangladesh", "880"))
        listCountryObject.add(ListCountryObject("Barbados", "1246"))
        listCountryObject.add(ListCountryObject("Barbuda", "1268"))
        listCountryObject.add(ListCountryObject("Belarus", "375"))
        listCountryObject.add(ListCountryObject("Belgium", "32"))
        listCountryObject.add(ListCountryObject("Belize", "501"))
        listCountryObject.add(ListCountryObject("Benin", "229"))
        listCountryObject.add(ListCountryObject("Bermuda", "1441"))
        listCountryObject.add(ListCountryObject("Bhutan", "975"))
        listCountryObject.add(ListCountryObject("Bolivia ", "591"))
        listCountryObject.add(ListCountryObject("Bosnia & Herzegovina ", "387"))
        listCountryObject.add(ListCountryObject("Botswana ", "267"))
        listCountryObject.add(ListCountryObject("Brazil ", "55"))
        listCountryObject.add(ListCountryObject("British Virgin Islands", "1284"))
        listCountryObject.add(ListCountryObject("Brunei Darussalam", "673"))
        listCountryObject.add(ListCountryObject("Bulgaria", "359"))
        listCountryObject.add(ListCountryObject("Burkina Faso ", "226"))
        listCountryObject.add(ListCountryObject("Burundi", "257"))
        listCountryObject.add(ListCountryObject("Cambodia", "855"))
        listCountryObject.add(ListCountryObject("Cameroon", "237"))
        // Shares code "1" with United States of America further down, so these rows can't be told
        // apart by code alone.
        listCountryObject.add(ListCountryObject("Canada", "1"))
        listCountryObject.add(ListCountryObject("Cape Verde Islands", "238"))
        listCountryObject.add(ListCountryObject("Cayman Islands", "1345"))
        listCountryObject.add(ListCountryObject("Central African Republic", "236"))
        listCountryObject.add(ListCountryObject("Chad ", "235"))
        listCountryObject.add(ListCountryObject("Chatham Island (New Zealand)", "64"))
        listCountryObject.add(ListCountryObject("Chile ", "56"))
        listCountryObject.add(ListCountryObject("China", "86"))
        listCountryObject.add(ListCountryObject("Christmas Island", "61"))
        listCountryObject.add(ListCountryObject("Cocos-Keeling Islands", "61"))
        listCountryObject.add(ListCountryObject("Colombia ", "57"))
        listCountryObject.add(ListCountryObject("Comoros", "269"))
        listCountryObject.add(ListCountryObject("Congo", "242"))
        listCountryObject.add(ListCountryObject("Congo, Dem. Rep. of  (former Zaire) ", "243"))
        listCountryObject.add(ListCountryObject("Cook Islands", "682"))
        listCountryObject.add(ListCountryObject("Costa Rica", "506"))
        listCountryObject.add(ListCountryObject("Côte d'Ivoire (Ivory Coast)", "225"))
        listCountryObject.add(ListCountryObject("Croatia", "385"))
        listCountryObject.add(ListCountryObject("Cuba", "53"))
        listCountryObject.add(ListCountryObject("Cuba (Guantanamo Bay)", "5399"))
        listCountryObject.add(ListCountryObject("Curaçao", "5999"))
        listCountryObject.add(ListCountryObject("Cyprus", "357"))
        listCountryObject.add(ListCountryObject("Czech Republic", "420"))
        listCountryObject.add(ListCountryObject("Denmark", "45"))
        listCountryObject.add(ListCountryObject("Diego Garcia", "246"))
        listCountryObject.add(ListCountryObject("Djibouti", "253"))
        listCountryObject.add(ListCountryObject("Dominica", "1767"))
        listCountryObject.add(ListCountryObject("Dominican Republic ", "1809"))
        listCountryObject.add(ListCountryObject("East Timor", "670"))
        listCountryObject.add(ListCountryObject("Easter Island", "56"))
        listCountryObject.add(ListCountryObject("Ecuador ", "593 "))
        listCountryObject.add(ListCountryObject("Egypt", "20"))
        listCountryObject.add(ListCountryObject("El Salvador", "503"))
        listCountryObject.add(ListCountryObject("Equatorial Guinea", "240"))
        listCountryObject.add(ListCountryObject("Eritrea", "291"))
        listCountryObject.add(ListCountryObject("Estonia", "372"))
        listCountryObject.add(ListCountryObject("Ethiopia", "251"))
        listCountryObject.add(ListCountryObject("Falkland Islands (Malvinas)", "500"))
        listCountryObject.add(ListCountryObject("Faroe Islands", "298"))
        listCountryObject.add(ListCountryObject("Fiji Islands", "679"))
        listCountryObject.add(ListCountryObject("Finland", "358"))
        listCountryObject.add(ListCountryObject("France", "33"))
        listCountryObject.add(ListCountryObject("French Antilles", "596"))
        listCountryObject.add(ListCountryObject("French Guiana", "594"))
        listCountryObject.add(ListCountryObject("French Polynesia", "689"))
        listCountryObject.add(ListCountryObject("Gabonese Republic", "241"))
        listCountryObject.add(ListCountryObject("Gambia", "220"))
        listCountryObject.add(ListCountryObject("Georgia", "995"))
        listCountryObject.add(ListCountryObject("Germany", "49"))
        listCountryObject.add(ListCountryObject("Ghana ", "233"))
        listCountryObject.add(ListCountryObject("Gibraltar ", "350"))
        listCountryObject.add(ListCountryObject("Greece ", "30"))
        listCountryObject.add(ListCountryObject("Greenland ", "299"))
        listCountryObject.add(ListCountryObject("Grenada", "1473"))
        listCountryObject.add(ListCountryObject("Guadeloupe", "590"))
        listCountryObject.add(ListCountryObject("Guam", "1671"))
        listCountryObject.add(ListCountryObject("Guantanamo Bay", "5399"))
        listCountryObject.add(ListCountryObject("Guatemala ", "502"))
        listCountryObject.add(ListCountryObject("Guinea-Bissau ", "245"))
        listCountryObject.add(ListCountryObject("Guinea", "224"))
        listCountryObject.add(ListCountryObject("Guyana", "592"))
        listCountryObject.add(ListCountryObject("Haiti ", "509"))
        listCountryObject.add(ListCountryObject("Honduras", "504"))
        listCountryObject.add(ListCountryObject("Hong Kong", "852"))
        listCountryObject.add(ListCountryObject("Hungary ", "36"))
        listCountryObject.add(ListCountryObject("Iceland", "354"))
        listCountryObject.add(ListCountryObject("India", "91"))
        listCountryObject.add(ListCountryObject("Indonesia", "62"))
        listCountryObject.add(ListCountryObject("Iran", "98"))
        listCountryObject.add(ListCountryObject("Iraq", "964"))
        listCountryObject.add(ListCountryObject("Ireland", "353"))
        listCountryObject.add(ListCountryObject("Israel ", "972"))
        listCountryObject.add(ListCountryObject("Italy ", "39"))
        listCountryObject.add(ListCountryObject("Jamaica ", "1876"))
        listCountryObject.add(ListCountryObject("Japan ", "81"))
        listCountryObject.add(ListCountryObject("Jordan", "962"))
        // Shares code "7" with Russia below; a lookup by code would match both.
        listCountryObject.add(ListCountryObject("Kazakhstan", "7"))
        listCountryObject.add(ListCountryObject("Kenya", "254"))
        listCountryObject.add(ListCountryObject("Kiribati ", "686"))
        listCountryObject.add(ListCountryObject("Korea (North)", "850"))
        listCountryObject.add(ListCountryObject("Korea (South)", "82"))
        listCountryObject.add(ListCountryObject("Kuwait ", "965"))
        listCountryObject.add(ListCountryObject("Kyrgyz Republic", "996"))
        listCountryObject.add(ListCountryObject("Laos", "856"))
        listCountryObject.add(ListCountryObject("Latvia ", "371"))
        listCountryObject.add(ListCountryObject("Lebanon", "961"))
        listCountryObject.add(ListCountryObject("Lesotho", "266"))
        listCountryObject.add(ListCountryObject("Liberia", "231"))
        listCountryObject.add(ListCountryObject("Libya", "218"))
        listCountryObject.add(ListCountryObject("Liechtenstein", "423"))
        listCountryObject.add(ListCountryObject("Lithuania ", "370"))
        listCountryObject.add(ListCountryObject("Luxembourg", "352"))
        listCountryObject.add(ListCountryObject("Macao", "853"))
        listCountryObject.add(ListCountryObject("Macedonia (Former Yugoslav Rep of.)", "389"))
        listCountryObject.add(ListCountryObject("Madagascar", "261"))
        listCountryObject.add(ListCountryObject("Malawi ", "265"))
        listCountryObject.add(ListCountryObject("Malaysia", "60"))
        listCountryObject.add(ListCountryObject("Maldives", "960"))
        listCountryObject.add(ListCountryObject("Mali Republic", "223"))
        listCountryObject.add(ListCountryObject("Malta", "356"))
        listCountryObject.add(ListCountryObject("Marshall Islands", "692"))
        listCountryObject.add(ListCountryObject("Martinique", "596"))
        listCountryObject.add(ListCountryObject("Mauritania", "222"))
        listCountryObject.add(ListCountryObject("Mauritius", "230"))
        listCountryObject.add(ListCountryObject("Mayotte Island", "269"))
        listCountryObject.add(ListCountryObject("Mexico", "52"))
        listCountryObject.add(ListCountryObject("Micronesia, (Federal States of)", "691"))
        listCountryObject.add(ListCountryObject("Midway Island", "1808"))
        listCountryObject.add(ListCountryObject("Moldova ", "373"))
        listCountryObject.add(ListCountryObject("Monaco", "377"))
        listCountryObject.add(ListCountryObject("Mongolia ", "976"))
        listCountryObject.add(ListCountryObject("Montenegro", "382"))
        listCountryObject.add(ListCountryObject("Montserrat ", "1664"))
        listCountryObject.add(ListCountryObject("Morocco", "212"))
        listCountryObject.add(ListCountryObject("Mozambique", "258"))
        listCountryObject.add(ListCountryObject("Myanmar", "95"))
        listCountryObject.add(ListCountryObject("Namibia", "264"))
        listCountryObject.add(ListCountryObject("Nauru", "674"))
        listCountryObject.add(ListCountryObject("Nepal ", "977"))
        listCountryObject.add(ListCountryObject("Netherlands", "31"))
        listCountryObject.add(ListCountryObject("Netherlands Antilles", "599"))
        listCountryObject.add(ListCountryObject("Nevis", "1869"))
        listCountryObject.add(ListCountryObject("New Caledonia", "687"))
        listCountryObject.add(ListCountryObject("New Zealand", "64"))
        listCountryObject.add(ListCountryObject("Nicaragua", "505"))
        listCountryObject.add(ListCountryObject("Niger", "227"))
        listCountryObject.add(ListCountryObject("Nigeria", "234"))
        listCountryObject.add(ListCountryObject("Niue", "683"))
        listCountryObject.add(ListCountryObject("Norfolk Island", "672"))
        listCountryObject.add(ListCountryObject("Northern Marianas Islands (Saipan, Rota, & Tinian)", "1670"))
        listCountryObject.add(ListCountryObject("Oman", "968"))
        listCountryObject.add(ListCountryObject("Pakistan", "92"))
        listCountryObject.add(ListCountryObject("Palau", "680"))
        listCountryObject.add(ListCountryObject("Palestinian Settlements", "970"))
        listCountryObject.add(ListCountryObject("Panama", "507"))
        listCountryObject.add(ListCountryObject("Papua New Guinea", "675"))
        listCountryObject.add(ListCountryObject("Paraguay", "595"))
        listCountryObject.add(ListCountryObject("Peru", "51"))
        listCountryObject.add(ListCountryObject("Philippines", "63"))
        listCountryObject.add(ListCountryObject("Poland", "48"))
        listCountryObject.add(ListCountryObject("Portugal", "351"))
        listCountryObject.add(ListCountryObject("Puerto Rico", "1787"))
        listCountryObject.add(ListCountryObject("Qatar", "974"))
        listCountryObject.add(ListCountryObject("Réunion Island", "262"))
        listCountryObject.add(ListCountryObject("Romania", "40"))
        listCountryObject.add(ListCountryObject("Russia", "7"))
        listCountryObject.add(ListCountryObject("Rwandese Republic", "250"))
        listCountryObject.add(ListCountryObject("St. Helena", "290"))
        listCountryObject.add(ListCountryObject("St. Kitts/Nevis", "1869"))
        listCountryObject.add(ListCountryObject("St. Lucia", "1758"))
        listCountryObject.add(ListCountryObject("St. Pierre & Miquelon", "508"))
        listCountryObject.add(ListCountryObject("St. Vincent & Grenadines", "1784"))
        listCountryObject.add(ListCountryObject("Samoa", "685"))
        listCountryObject.add(ListCountryObject("San Marino", "378"))
        listCountryObject.add(ListCountryObject("São Tomé and Principe", "239"))
        listCountryObject.add(ListCountryObject("Saudi Arabia", "966"))
        listCountryObject.add(ListCountryObject("Senegal ", "221"))
        listCountryObject.add(ListCountryObject("Serbia", "381"))
        listCountryObject.add(ListCountryObject("Seychelles Republic", "248"))
        listCountryObject.add(ListCountryObject("Sierra Leone", "232"))
        listCountryObject.add(ListCountryObject("Singapore", "65"))
        listCountryObject.add(ListCountryObject("Slovak Republic", "421"))
        listCountryObject.add(ListCountryObject("Slovenia ", "386"))
        listCountryObject.add(ListCountryObject("Solomon Islands", "677"))
        listCountryObject.add(ListCountryObject("Somali Democratic Republic", "252"))
        listCountryObject.add(ListCountryObject("South Africa", "27"))
        listCountryObject.add(ListCountryObject("Spain", "34"))
        listCountryObject.add(ListCountryObject("Sri Lanka", "94"))
        listCountryObject.add(ListCountryObject("Sudan", "249"))
        listCountryObject.add(ListCountryObject("Suriname ", "597"))
        listCountryObject.add(ListCountryObject("Swaziland", "268"))
        listCountryObject.add(ListCountryObject("Sweden", "46"))
        listCountryObject.add(ListCountryObject("Switzerland", "41"))
        listCountryObject.add(ListCountryObject("Syria", "963"))
        listCountryObject.add(ListCountryObject("Taiwan", "886"))
        listCountryObject.add(ListCountryObject("Tajikistan", "992"))
        listCountryObject.add(ListCountryObject("Tanzania", "255"))
        listCountryObject.add(ListCountryObject("Thailand", "66"))
        listCountryObject.add(ListCountryObject("Timor Leste", "670"))
        listCountryObject.add(ListCountryObject("Togolese Republic", "228"))
        listCountryObject.add(ListCountryObject("Tokelau ", "690"))
        listCountryObject.add(ListCountryObject("Tonga Islands", "676"))
        listCountryObject.add(ListCountryObject("Trinidad & Tobago", "1868"))
        listCountryObject.add(ListCountryObject("Tunisia", "216"))
        listCountryObject.add(ListCountryObject("Turkey", "90 "))
        listCountryObject.add(ListCountryObject("Turkmenistan ", "993"))
        listCountryObject.add(ListCountryObject("Turks and Caicos Islands", "1649"))
        listCountryObject.add(ListCountryObject("Tuvalu", "688"))
        listCountryObject.add(ListCountryObject("Uganda", "256"))
        listCountryObject.add(ListCountryObject("Ukraine", "380"))
        listCountryObject.add(ListCountryObject("United Arab Emirates", "971"))
        listCountryObject.add(ListCountryObject("United Kingdom", "44"))
        listCountryObject.add(ListCountryObject("United States of America", "1"))
        listCountryObject.add(ListCountryObject("US Virgin Islands", "1340"))
        listCountryObject.add(ListCountryObject("Uruguay", "598"))
        listCountryObject.add(ListCountryObject("Uzbekistan", "998"))
        listCountryObject.add(ListCountryObject("Vanuatu", "678"))
        listCountryObject.add(ListCountryObject("Venezuela", "58"))
        listCountryObject.add(ListCountryObject("Vietnam", "84"))
        listCountryObject.add(ListCountryObject("Wake Island", "808"))
        listCountryObject.add(ListCountryObject("Wallis and Futuna Islands", "681"))
        listCountryObject.add(ListCountryObject("Yemen", "967"))
        listCountryObject.add(ListCountryObject("Zambia ", "260"))
        // Shares code "255" with Tanzania above; a lookup by code would match both.
        listCountryObject.add(ListCountryObject("Zanzibar", "255"))
        listCountryObject.add(ListCountryObject("Zimbabwe ", "263"))
    }


}
