/*
 * Renders the marketplace home screen as a RecyclerView list of section rows, where each row's id
 * picks the section it shows: a banner pager, a category strip or a strip of recent purchases.
 * Every bind first hides all section containers, then reveals the matching one and fills it by
 * inflating child views into a LinearLayout. Taps on those children or on the "more" labels start
 * other marketplace activities. Some targets get their input as intent extras, and others through
 * static fields on their companion that are set just before the start. The adapter is also
 * Filterable: `data` is the list on screen and `originalData` is the list that resetData restores.
 */
package com.melvonix.dhome.marketplace.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.R
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.marketplace.bookstore.BookStoreActivity
import com.melvonix.dhome.marketplace.listproduct.MarketListActivity
import com.melvonix.dhome.marketplace.mealplan.PreOrderMealActivity
import com.melvonix.dhome.marketplace.productdetails.ProductDetailsActivity
import com.melvonix.dhome.v2.retrofitv2.DataPOJO
import com.melvonix.dhome.v2.retrofitv2.FilesByThumbnailFileUuid
import com.melvonix.dhome.v2.retrofitv2.MarketPlacePOJOArray
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide

/**
 * `recyclerView` may be null; it is only used to invalidate the list when a filter matches
 * nothing.
 */
class MainMarketPlaceAdapter(private val context: Context,
                             private val activity: Activity,
                             private var data: ArrayList<MainMarketPlaceObject>,
                             private var recyclerView: RecyclerView?) :
        RecyclerView.Adapter<MainMarketPlaceAdapter.ViewHolder>(),
        Filterable {
    /**
     * This holds the same list object as the constructor argument or the last updateModel call,
     * not a copy.
     */
    private var originalData: ArrayList<MainMarketPlaceObject>
    private var dataFilter: Filter? = null
    /**
     * Both references point at the new list; the method does not notify the RecyclerView itself.
     */
    fun updateModel(data: ArrayList<MainMarketPlaceObject>) {
        this.data = data
        originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_marketplace, parent, false)
        // Every row uses the one layout, which holds all section containers, so there are no view
        // types and bindItems chooses what shows.
        return ViewHolder(context, activity, v)
    }

    override fun onBindViewHolder(holder: ViewHolder,
                                  position: Int) {
        val itemData = data[position]
        holder.bindItems(itemData)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    class ViewHolder(var context: Context,
                     var activity: Activity,
                     itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindItems(data: MainMarketPlaceObject) {
            val calligrapher = Calligrapher(context)
            calligrapher.setFont(itemView)
            // Holders are recycled, so every container is hidden before one is reshown; no branch
            // below makes favouritesView or justyouView visible again.
            itemView.findViewById<RelativeLayout>(R.id.bannerViewGroup)!!.visibility = View.GONE
            itemView.findViewById<RelativeLayout>(R.id.categoryView)!!.visibility = View.GONE
            itemView.findViewById<RelativeLayout>(R.id.favouritesView)!!.visibility = View.GONE
            itemView.findViewById<RelativeLayout>(R.id.recentView)!!.visibility = View.GONE
            itemView.findViewById<RelativeLayout>(R.id.justyouView)!!.visibility = View.GONE
            // An id other than these three leaves every section hidden, though the "more"
            // listeners below are still set.
            when (data.id) {
                "banner" -> {
                    itemView.findViewById<RelativeLayout>(R.id.bannerViewGroup)!!.visibility = View.VISIBLE
                    // A banner row must carry a non-null `banner`, and each bind builds a new
                    // pager adapter.
                    itemView.findViewById<ViewPager>(R.id.viewPager)!!.adapter = MainMarketPlaceBannerViewPager(context, activity, data.banner!!)
                }

                "category" -> {
                    itemView.findViewById<RelativeLayout>(R.id.categoryView)!!.visibility = View.VISIBLE
                    // Children from an earlier bind of this recycled holder are removed before the
                    // list is refilled.
                    itemView.findViewById<LinearLayout>(R.id.categoriesList)!!.removeAllViews()
                    val size = data.category2!!.size
                    if (size == 0) {
                        // An empty category list hides the section again rather than showing an
                        // empty strip.
                        itemView.findViewById<RelativeLayout>(R.id.categoryView)!!.visibility = View.GONE
                    } else {
                        var categoryData: DataPOJO
                        for (x in 0 until size) {
                            categoryData = data.category2!![x]
                            // Appending "" turns the value into a String; a null uuid or name
                            // becomes the text "null".
                            val uuid = categoryData.uuid.toString() + ""
                            val name = categoryData.name.toString() + ""
                            val image = categoryData.imageUrl
                            val type = categoryData.categoryTypeId
                            var price = 0.0
                            if (categoryData.mealPlanPricePerDay != null) {
                                // The price goes through its string form, for example 12.5 →
                                // "12.5" → 12.5; a null price stays 0.0, and a non-numeric string
                                // throws NumberFormatException.
                                price = categoryData.mealPlanPricePerDay.toString().toDouble()
                            }
                            addCategory(itemView.findViewById(R.id.categoriesList), uuid, name, image, type, price)
                        }
                    }
                }

                "recent" -> {
                    itemView.findViewById<RelativeLayout>(R.id.recentView)!!.visibility = View.VISIBLE
                    // clear items left from an earlier bind of this holder
                    itemView.findViewById<LinearLayout>(R.id.recentList)!!.removeAllViews()
                    val size = data.recent!!.size
                    if (size == 0) {
                        itemView.findViewById<RelativeLayout>(R.id.recentView)!!.visibility = View.GONE
                    } else {
                        var id: String?
                        var recentData: MarketPlacePOJOArray
                        var recent: FilesByThumbnailFileUuid?
                        var image: String
                        for (x in 0 until size) {
                            recentData = data.recent!![x]
                            id = recentData.uuid
                            recent = recentData.files_by_thumbnail_file_uuid
                            // A purchase with no thumbnail record, or with a null thumbnail uuid,
                            // falls back to an empty image id.
                            image = if (recent == null) {
                                ""
                            } else {
                                recent.uuid ?: ""
                            }
                            addRecent(itemView.findViewById(R.id.recentList), id, image)
                        }
                    }
                }
            }
            // These listeners are reset on every bind whatever the row's id, replacing any set
            // before, and the category list opens with an empty categoriesUUID.
            itemView.findViewById<TextView>(R.id.categoryMoreLabel)!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val categoryListIntent = Intent(context, MarketListActivity::class.java)
                    categoryListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    categoryListIntent.putExtra("categoriesUUID", "")
                    categoryListIntent.putExtra("categoriesName", "Mart")
                    context.startActivity(categoryListIntent)
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            })
            itemView.findViewById<TextView>(R.id.recentMoreLabel)!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The analytics event is logged before the list activity starts.
                    SetupActivity.Companion.logEvent(context, "recent_purchase_more")
                    val categoryListIntent = Intent(context, MarketListActivity::class.java)
                    categoryListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    categoryListIntent.putExtra("categoriesUUID", "recent")
                    categoryListIntent.putExtra("categoriesName", "Recent Purchase")
                    context.startActivity(categoryListIntent)
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            })
        }

        /**
         * Inflates one category card, loads its image, and routes a tap by `type`, with `price`
         * only used by the meal pre-order route.
         */
        private fun addCategory(list: LinearLayout, uuid: String, name: String, image: String?, type: Int?, price: Double) {
            val inflater = context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Passing `list` with attachToRoot false gives the card its parent's layout params,
            // while the explicit addView at the end attaches it.
            val addView = inflater.inflate(R.layout.add_category, list, false)
            val calligrapher = Calligrapher(context)
            calligrapher.setFont(addView)
            val viewLayout = addView.findViewById<RelativeLayout>(io.dhome.android.R.id.viewLayout)
            val productImage = addView.findViewById<CardView>(io.dhome.android.R.id.productImage)
            val productImageValue = addView.findViewById<ImageView>(io.dhome.android.R.id.productImageValue)
            val productNameValue = addView.findViewById<TextView>(io.dhome.android.R.id.productNameValue)
            // A null image leaves the freshly inflated ImageView at its layout default.
            if (image != null) {
                Glide.with(context).load(image).into(productImageValue)
            }
            productNameValue.text = name
            viewLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Type 43 opens the product list with extras, 3 opens meal pre-order and 42
                    // opens the book store, both through companion fields; null or any other type
                    // only shows a toast.
                    when (type) {
                        43 -> {
                            val intent = Intent(context, MarketListActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            intent.putExtra("categoriesUUID", uuid)
                            intent.putExtra("categoriesName", name)
                            context.startActivity(intent)
                            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        }
                        3 -> {
                            // These values go through static companion fields rather than extras,
                            // so they must be set before startActivity.
                            PreOrderMealActivity.Companion.selectedCategoryUUID = uuid
                            PreOrderMealActivity.Companion.selectedCategoryName = name
                            PreOrderMealActivity.Companion.selectedCategoryPrice = price
                            val intent = Intent(context, PreOrderMealActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            context.startActivity(intent)
                            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        }
                        42 -> {
                            BookStoreActivity.Companion.selectedCategoryUUID = uuid
                            BookStoreActivity.Companion.selectedCategoryName = name
                            val bookStoreListIntent = Intent(context, BookStoreActivity::class.java)
                            bookStoreListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            context.startActivity(bookStoreListIntent)
                            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                        }
                        else -> {
                            BaseMarketplace.showToastMessage(context, "Invalid category")
                        }
                    }
                }
            })
            list.addView(addView)
        }

        /**
         * Inflates one recent-purchase thumbnail whose tap opens product details for `uuid`.
         */
        private fun addRecent(list: LinearLayout, uuid: String?, image: String) {
            val inflater = context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val addView = inflater.inflate(R.layout.add_recent, list, false)
            val calligrapher = Calligrapher(context)
            calligrapher.setFont(addView)
            val productImage = addView.findViewById<CardView>(io.dhome.android.R.id.productImage)
            val productImageValue = addView.findViewById<ImageView>(io.dhome.android.R.id.productImageValue)
            // The URL is the REST base URL plus "/files/" plus the thumbnail id, for example an id
            // "abc" gives BASE_URL/files/abc.
            Glide.with(context).load(DHomeRestClient.Companion.BASE_URL + "/files/" + image).into(productImageValue)
            productImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val intent = Intent(context, ProductDetailsActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // `uuid` may be null, and it is passed as a null String extra.
                    intent.putExtra("id", uuid)
                    intent.putExtra("owner", "no")
                    intent.putExtra("deeplink", "no")
                    context.startActivity(intent)
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            })
            list.addView(addView)
        }
    }

    /**
     * The filter is created on first use and then reused.
     */
    override fun getFilter(): Filter {
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }
        return dataFilter!!
    }

    private inner class DataFilter : Filter() {
        /**
         * A row matches when its id contains the constraint, ignoring case, so "BAN" matches
         * "banner"; because it scans `data` and not `originalData`, each new filter narrows the
         * last result until resetData runs.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            val filterList = ArrayList<MainMarketPlaceObject>()
            for (row in data) {
                if (row.id.toUpperCase().contains(constraint.toString().toUpperCase())) {
                    filterList.add(row)
                }
            }
            results.values = filterList
            results.count = filterList.size
            return results
        }

        /**
         * Both branches replace `data` with the filtered list and refresh, and an empty result
         * also invalidates the RecyclerView when one was given.
         */
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            if (results.count == 0) {
                if (recyclerView != null) recyclerView!!.invalidate()
                data = results.values as ArrayList<MainMarketPlaceObject>
                notifyDataSetChanged()
            } else {
                data = results.values as ArrayList<MainMarketPlaceObject>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Only the reference is restored here; no notify call is made.
     */
    fun resetData() {
        data = originalData
    }

    /**
     * `originalData` has no initializer, so it is assigned here from the constructor's list.
     */
    init {
        originalData = data
    }
}
