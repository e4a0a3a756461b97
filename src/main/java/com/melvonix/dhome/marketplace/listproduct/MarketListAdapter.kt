/*
 * Shows marketplace products in a RecyclerView, rendering each item either as a regular product
 * card or as a group-buy card with a progress bar and a countdown, and filters the list by product
 * name. The adapter keeps two list references: data is what is bound and counted, and originalData
 * is the full set. updateModel sets both, the filter replaces only data, and resetData copies
 * originalData back into data. The ViewHolder formats prices as "RM" strings. Tapping either card
 * opens ProductDetailsActivity for that product's UUID.
 */
package com.melvonix.dhome.marketplace.listproduct

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.productdetails.ProductDetailsActivity
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone

/**
 * The context and activity are handed to every ViewHolder. The activity is needed to apply the
 * fade transition after starting the details screen. recyclerView may be null; it is only touched
 * when a filter returns no matches.
 */
class MarketListAdapter(private val context: Context, private val activity: Activity, private var data: ArrayList<MarketListObject>, private var recyclerView: RecyclerView?) :
        RecyclerView.Adapter<MarketListAdapter.ViewHolder>(), Filterable {

    /**
     * Created on the first getFilter call and reused after that, so repeated calls return the same
     * DataFilter.
     */
    private var dataFilter: DataFilter? = null
    /**
     * Starts as the same list object as data. Filtering assigns a new list to data and leaves this
     * reference pointing at the full set.
     */
    private var originalData = data

    /**
     * Holds the Context and Activity so that bindItems can load images, read colours and launch
     * the details activity without going back to the adapter.
     */
    class ViewHolder(var context: Context, var activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Each bind sets visibility, text, colours and click listeners on both branches of every
         * view it touches. Recycled rows therefore never keep state from the item bound before.
         */
        fun bindItems(data: MarketListObject) {
            val calligrapher: Calligrapher
            calligrapher = Calligrapher(context)
            calligrapher.setFont(itemView)

            // Both prices are formatted before the branch because both card layouts show them.
            val productPrice = changePriceValue(data.productPrice.toString())
            val productDiscountPrice = changePriceValue(data.productDiscountPrice.toString())

            // productGroupBuyView selects the layout: false shows the normal card and hides the
            // group-buy card, and true does the reverse. productGroupBuy only toggles a label on
            // the normal card.
            if (!data.productGroupBuyView) {
                itemView.findViewById<CardView>(R.id.productListCardView).visibility = View.VISIBLE
                itemView.findViewById<CardView>(R.id.groupbuyCardView).visibility = View.GONE

                if (data.productGroupBuy) {
                    itemView.findViewById<TextView>(R.id.groupBuyLabel).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<TextView>(R.id.groupBuyLabel).visibility = View.GONE
                }

                // Images are fetched from DHomeRestClient.BASE_URL plus "/files/" plus the stored
                // image name.
                Glide.with(context)
                        .load(DHomeRestClient.BASE_URL + "/files/" + data.productImage)
                        .into(itemView.findViewById<ImageView>(R.id.productImage))
                itemView.findViewById<TextView>(R.id.productName).text = data.productName
                itemView.findViewById<TextView>(R.id.productName).setTextColor(context.resources.getColor(R.color.blackColor))
                // The strike-through flag is OR-ed in on every bind. productPrice2 always shows
                // struck through whenever it is visible.
                itemView.findViewById<TextView>(R.id.productPrice2).paintFlags = itemView.findViewById<TextView>(R.id.productPrice2).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                if (data.productAvailable) {
                    // When productMinOrder is true, the discount price is shown as the main price
                    // and the regular price is shown struck through beside it. Otherwise only the
                    // regular price appears.
                    if (data.productMinOrder) {
                        itemView.findViewById<TextView>(R.id.productPrice).text = productDiscountPrice
                        itemView.findViewById<TextView>(R.id.productPrice).setTextColor(context.resources.getColor(R.color.orangeColor))
                        itemView.findViewById<TextView>(R.id.productPrice2).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.productPrice2).text = productPrice
                    } else {
                        itemView.findViewById<TextView>(R.id.productPrice).text = productPrice
                        itemView.findViewById<TextView>(R.id.productPrice).setTextColor(context.resources.getColor(R.color.orangeColor))
                        itemView.findViewById<TextView>(R.id.productPrice2).visibility = View.GONE
                    }

                } else {
                    // For unavailable items the name turns dark grey and " (Out of Stock)" is
                    // appended to the main price.
                    if (data.productMinOrder) {
                        itemView.findViewById<TextView>(R.id.productName).setTextColor(context.resources.getColor(R.color.darkgreyColor))
                        itemView.findViewById<TextView>(R.id.productPrice).text = productDiscountPrice + " (Out of Stock)"
                        itemView.findViewById<TextView>(R.id.productPrice2).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.productPrice2).text = productPrice
                    } else {
                        itemView.findViewById<TextView>(R.id.productName).setTextColor(context.resources.getColor(R.color.darkgreyColor))
                        itemView.findViewById<TextView>(R.id.productPrice).text = productPrice + " (Out of Stock)"
                        itemView.findViewById<TextView>(R.id.productPrice).setTextColor(context.resources.getColor(R.color.darkgreyColor))
                        itemView.findViewById<TextView>(R.id.productPrice2).visibility = View.GONE
                    }

                }

                // The listener is set again on every bind, so it always captures the item
                // currently bound. FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing
                // ProductDetailsActivity. The owner and deeplink extras are both sent as "no".
                itemView.findViewById<CardView>(R.id.productListCardView).setOnClickListener {
                    val productDetails = Intent(context, ProductDetailsActivity::class.java)
                    productDetails.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    productDetails.putExtra("id", data.productUUID)
                    productDetails.putExtra("owner", "no")
                    productDetails.putExtra("deeplink", "no")
                    context.startActivity(productDetails)
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            } else {
                itemView.findViewById<CardView>(R.id.productListCardView).visibility = View.GONE
                itemView.findViewById<CardView>(R.id.groupbuyCardView).visibility = View.VISIBLE

                Glide.with(context)
                        .load(DHomeRestClient.BASE_URL + "/files/" + data.productImage)
                        .into(itemView.findViewById<ImageView>(R.id.groupproductImage))

                // The value goes through its string form to a Double and is then truncated to an
                // Int. For example, 66.7 becomes 66, and 66 is used for both the label and the
                // progress bar, whose max is 100.
                val percentage = (data.productPercentComplete.toString().toDouble()).toInt()
                itemView.findViewById<TextView>(R.id.groupproductName).text = data.productName
                itemView.findViewById<TextView>(R.id.groupproductPrice).text = productPrice
                // On the group-buy card, the regular price is the one struck through, and the
                // discount price is shown separately below.
                itemView.findViewById<TextView>(R.id.groupproductPrice).paintFlags = itemView.findViewById<TextView>(R.id.groupproductPrice).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                itemView.findViewById<TextView>(R.id.groupproductComplete).text = "$percentage% Ordered"
                itemView.findViewById<ProgressBar>(R.id.groupproductProgressBar).max = 100
                itemView.findViewById<ProgressBar>(R.id.groupproductProgressBar).progress = percentage
                itemView.findViewById<TextView>(R.id.groupproductMerchant).text = data.productMerchant

                if (data.productAvailable) {
                    itemView.findViewById<TextView>(R.id.groupproductdisPrice).text = productDiscountPrice
                    itemView.findViewById<TextView>(R.id.groupproductdisPrice).setTextColor(context.resources.getColor(R.color.orangeColor))
                } else {
                    itemView.findViewById<TextView>(R.id.groupproductdisPrice).text = "$productDiscountPrice (Out of Stock)"
                    itemView.findViewById<TextView>(R.id.groupproductdisPrice).setTextColor(context.resources.getColor(R.color.darkgreyColor))
                }

                // End time is given in UTC; the remaining time picks the largest unit for the label
                val currentCalendar = Calendar.getInstance()
                val endCalendar = Calendar.getInstance()
                val utcDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                utcDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                // parse throws if productTimeEnd does not match "yyyy-MM-dd HH:mm:ss", and a null
                // end time is not allowed here.
                endCalendar.time = utcDateFormat.parse(data.productTimeEnd)

                val currentSeconds = currentCalendar.timeInMillis
                // Despite the name, this holds the milliseconds remaining until the end time, not
                // seconds. It is negative once the end time has passed.
                val endSeconds = endCalendar.timeInMillis- currentSeconds

                // Each unit is the remaining time reduced modulo the next larger unit, except day,
                // which is the whole count. For example, 90 minutes gives day 0, hour 1 and minute
                // 30.
                val day = endSeconds / (1000 * 60 * 60 * 24)
                val second = (endSeconds / 1000) % 60
                val minute = (endSeconds / (1000 * 60)) % 60
                val hour = (endSeconds / (1000 * 60 * 60)) % 24

                // Units are tried largest first. Days and hours show at 1 or more, while minutes and
                // seconds show only above 1. A past end time makes every unit zero or negative, so
                // it reaches the else branch.
                itemView.findViewById<TextView>(R.id.groupproductComplete).visibility = View.VISIBLE
                // Both views are made visible before the when block because the else branch hides
                // them, and a recycled row may still carry that hidden state.
                itemView.findViewById<ProgressBar>(R.id.groupproductProgressBar).visibility = View.VISIBLE
                // Traces: 90 minutes left reaches hour > 0 and shows "1 hour left". 65 seconds
                // left gives minute 1 and second 5, so it shows "5 seconds left".
                when {
                    day > 1 -> {
                        itemView.findViewById<TextView>(R.id.groupproductTimeLabel).text = """$day days left"""
                        itemView.findViewById<TextView>(R.id.groupproductTimeValue).visibility = View.GONE
                    }
                    day > 0 -> {
                        itemView.findViewById<TextView>(R.id.groupproductTimeLabel).text = """$day day left"""
                        itemView.findViewById<TextView>(R.id.groupproductTimeValue).visibility = View.GONE
                    }
                    hour > 1 -> {
                        itemView.findViewById<TextView>(R.id.groupproductTimeLabel).text = """$hour hours left"""
                        itemView.findViewById<TextView>(R.id.groupproductTimeValue).visibility = View.GONE
                    }
                    hour > 0 -> {
                        itemView.findViewById<TextView>(R.id.groupproductTimeLabel).text = """$hour hour left"""
                        itemView.findViewById<TextView>(R.id.groupproductTimeValue).visibility = View.GONE
                    }
                    minute > 1 -> {
                        itemView.findViewById<TextView>(R.id.groupproductTimeLabel).text = """$minute minutes left"""
                        itemView.findViewById<TextView>(R.id.groupproductTimeValue).visibility = View.GONE
                    }
                    second > 1 -> {
                        itemView.findViewById<TextView>(R.id.groupproductTimeLabel).text = """$second seconds left"""
                        itemView.findViewById<TextView>(R.id.groupproductTimeValue).visibility = View.GONE
                    }
                    else -> {
                        itemView.findViewById<TextView>(R.id.groupproductComplete).visibility = View.INVISIBLE
                        itemView.findViewById<ProgressBar>(R.id.groupproductProgressBar).visibility = View.GONE
                        itemView.findViewById<TextView>(R.id.groupproductTimeLabel).text = "Item is not available"
                        itemView.findViewById<TextView>(R.id.groupproductTimeValue).visibility = View.GONE
                    }
                }

                // Opens the same details screen with the same extras as the normal card.
                itemView.findViewById<CardView>(R.id.groupbuyCardView).setOnClickListener {
                    val productDetails = Intent(context, ProductDetailsActivity::class.java)
                    productDetails.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    productDetails.putExtra("id", data.productUUID)
                    productDetails.putExtra("owner", "no")
                    productDetails.putExtra("deeplink", "no")
                    context.startActivity(productDetails)
                    activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
            }
        }

        // Pads the price to two decimals and prefixes it with "RM"
        fun changePriceValue(price: String): String {
            var productPrice = price
            try {
                val pricePart = StringTokenizer(price, ".")
                pricePart.nextToken()
                if (pricePart.nextToken().length == 1) {
                    productPrice = "$productPrice" + "0"
                }
            } catch (e: Exception) {
                productPrice = if (productPrice.isEmpty()) {
                    "0.00"
                } else {
                    "$productPrice.00"
                }
            }

            productPrice = "RM$productPrice"
            return productPrice
        }
    }

    /**
     * Replaces both the shown list and the full list. It does not call notifyDataSetChanged, so
     * the caller must refresh the view.
     */
    fun updateModel(data: ArrayList<MarketListObject>) {
        this.data = data
        originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.adapter_marketlist, parent, false)
        return ViewHolder(context, activity, v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The filter runs performFiltering off the main thread and publishResults on it, as
     * android.widget.Filter does.
     */
    override fun getFilter(): Filter {
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }
        return dataFilter as DataFilter
    }

    /**
     * Restores the full list without notifying the RecyclerView. The caller must refresh it and
     * must call this before filtering again to search all items.
     */
    fun resetData() {
        this.data = originalData
    }

    private inner class DataFilter : Filter() {

        /**
         * Matches are found by a case-insensitive substring test on productName against the
         * currently shown data, not originalData. Each new query therefore narrows the previous
         * result until resetData is called. An empty query matches every item.
         */
        override fun performFiltering(charSequence: CharSequence): Filter.FilterResults {

            val filterResults = FilterResults()

            val tempList = ArrayList<MarketListObject>()
            // data is read here on the filter's worker thread.
            for (text in data) {

                if (text.productName.toUpperCase().contains(charSequence.toString().toUpperCase()))
                    tempList.add(text)
            }

            filterResults.values = tempList
            filterResults.count = tempList.size

            return filterResults
        }

        /**
         * Both branches replace data with the matched list and notify the adapter. When there are
         * no matches, the RecyclerView is also invalidated, and the list becomes empty.
         */
        override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
            if (filterResults.count == 0) {
                recyclerView?.invalidate()
                data = filterResults.values as ArrayList<MarketListObject>
                notifyDataSetChanged()
            } else {
                data = filterResults.values as ArrayList<MarketListObject>
                notifyDataSetChanged()
            }
        }
    }
}
