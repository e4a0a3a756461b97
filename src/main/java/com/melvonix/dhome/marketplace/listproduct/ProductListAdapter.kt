/*
 * Shows a list of ProductListObject wrappers as RecyclerView rows and filters them by product
 * name. The adapter keeps two references: data is the list currently shown, and originalData is
 * the list set by the constructor or updateModel. The filter swaps data for a matching subset, and
 * resetData points data back at originalData. Each ViewHolder bind applies the font, formats both
 * prices with changePriceValue and loads the image with Glide. It then picks between a single
 * price and a discounted price with the base price struck through. Neither updateModel nor
 * resetData calls notifyDataSetChanged, so the caller must refresh the adapter after them.
 */
package com.melvonix.dhome.marketplace.listproduct

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvonix.dhome.R
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide
import java.util.Locale
import java.util.StringTokenizer

class ProductListAdapter(private val context: Context, private val activity: Activity, private var data: ArrayList<ProductListObject>, private var recyclerView: RecyclerView? ) : RecyclerView.Adapter<ProductListAdapter.ViewHolder>(), Filterable {

    /**
     * Created on first getFilter call and reused after that.
     */
    private var dataFilter: DataFilter? = null
    /**
     * Filtering assigns a new list to data rather than changing this one, so originalData still
     * holds the full list to restore.
     */
    private var originalData: ArrayList<ProductListObject> = data

    /**
     * Both references point at the same list afterwards, so a later resetData returns to this
     * list.
     */
    fun updateModel(data: ArrayList<ProductListObject>) {
        this.data = data
        originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductListAdapter.ViewHolder {
        val main = LayoutInflater.from(parent.context).inflate(R.layout.v3_adapter_productlist, parent, false)
        return ProductListAdapter.ViewHolder(context, activity, main)
    }

    override fun onBindViewHolder(holder: ProductListAdapter.ViewHolder, position: Int) {
        // position indexes the list currently shown, which may be a filtered subset.
        val viewObjects : ProductListObject = data[position]
        holder.bindItems(viewObjects)
    }

    override fun getItemCount(): Int {
        return data.size
    }


    class ViewHolder(var context : Context, var activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView) {
        @SuppressLint("PrivateResource", "SetTextI18n")
        fun bindItems(data : ProductListObject)
        {
            val calligrapher : Calligrapher = Calligrapher(context)
            calligrapher.setFont(itemView)

            // Rows are recycled, so the label is hidden first and shown again only when
            // allowGroupBuy equals 1.
            itemView.findViewById<TextView>(R.id.groupBuyLabel).visibility = View.GONE

            // The Double's string form is padded by changePriceValue, so 12.5 becomes "RM12.50"
            // and 30.0 becomes "RM30.00".
            val productBasePrice = changePriceValue(data.data.productPrice.toString())
            val productDiscountPrice = changePriceValue(data.data.discountedPrice.toString())

            itemView.findViewById<TextView>(R.id.productName).text = data.data.name.toString()
            itemView.findViewById<TextView>(R.id.productName).setTextColor(context.resources.getColor(R.color.blackColor))
            // The strike-through is set every time, so the second price always looks crossed out
            // whenever it is made visible.
            itemView.findViewById<TextView>(R.id.productPrice2).paintFlags = itemView.findViewById<TextView>(R.id.productPrice2).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            itemView.findViewById<TextView>(R.id.productPrice).text = productBasePrice
            itemView.findViewById<TextView>(R.id.productPrice).setTextColor(context.resources.getColor(R.color.orangeColor))
            // This is the default state: only the base price shows, in orange, and the second
            // price is hidden.
            itemView.findViewById<TextView>(R.id.productPrice2).visibility = View.GONE

            if(data.data.allowGroupBuy != null){
                if(data.data.allowGroupBuy == 1){
                    itemView.findViewById<TextView>(R.id.groupBuyLabel).visibility = View.VISIBLE

                }
            }

            if(data.data.imageUrl != null)
            {
                Glide.with(context).load(data.data.imageUrl).into(itemView.findViewById<ImageView>(R.id.productImage))
            }
            else
            {
                // Clearing cancels any pending load into this recycled view, so a previous row's
                // image cannot appear here.
                Glide.with(context).clear(itemView.findViewById<ImageView>(R.id.productImage))
                itemView.findViewById<ImageView>(R.id.productImage).setImageDrawable(null)
            }
            // Unpublished products, and those with a null published flag, keep the default
            // single-price state set above.
            if(data.data.published != null){
                if(data.data.published == true){
                    if(data.data.minimumOrderEnabled != null)
                    {
                        if(data.data.minimumOrderEnabled == 1)
                        {
                            // When minimum order is on, the discounted price takes the main view
                            // and the base price appears struck through beside it. The early
                            // return skips the reset below.
                            itemView.findViewById<TextView>(R.id.productPrice).text = productDiscountPrice
                            itemView.findViewById<TextView>(R.id.productPrice2).visibility = View.VISIBLE
                            itemView.findViewById<TextView>(R.id.productPrice2).text = productBasePrice
                            return
                        }
                    }

                    // This reapplies the single-price default for published items without minimum
                    // order.
                    itemView.findViewById<TextView>(R.id.productPrice).text = productBasePrice
                    itemView.findViewById<TextView>(R.id.productPrice).setTextColor(context.resources.getColor(R.color.orangeColor))
                    itemView.findViewById<TextView>(R.id.productPrice2).visibility = View.GONE
                }
            }
        }

        // Pads the price to two decimals and prefixes it with "RM"
        fun changePriceValue(price: String): String {


            var price = price
            // For "12.5", the tokens are "12" and "5", so one zero is added to give "12.50". For
            // "12", the second nextToken throws and the catch gives "12.00". For "", the first
            // nextToken throws and the catch gives "0.00". A fraction of two or more digits is
            // left unchanged.
            try {
                val tokenizer = StringTokenizer(price, ".")
                tokenizer.nextToken()
                val second = tokenizer.nextToken()
                if (second.length == 1) {
                    price += "0"
                }
            } catch (e: Exception) {
                price = if (price.isNotEmpty()) {
                    "$price.00"
                } else {
                    "0.00"
                }
            }
            return "RM$price"
        }


    }

    private inner class DataFilter : Filter(){

        /**
         * This searches the current data, not originalData, so a second filter narrows the
         * previous result unless resetData runs first. Matching ignores case using the default
         * locale, and an empty constraint matches every item.
         */
        protected override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            val newDataList: MutableList<ProductListObject> = ArrayList()
            for (data in this@ProductListAdapter.data) {
                // A null name makes the !! throw.
                if (data.data.name!!.toString().uppercase(Locale.getDefault()).contains(constraint.toString().uppercase(Locale.getDefault()))) {
                    newDataList.add(data)
                }
            }
            results.values = newDataList
            results.count = newDataList.size
            return results
        }


        protected override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Both branches show the filtered list and notify the adapter. The empty-result branch
            // also invalidates the RecyclerView first.
            if (results.count == 0) {
                recyclerView?.invalidate()
                // The cast holds because performFiltering always stores an ArrayList in values.
                this@ProductListAdapter.data = results.values as ArrayList<ProductListObject>
                notifyDataSetChanged()
                return
            }

            this@ProductListAdapter.data = results.values as ArrayList<ProductListObject>
            notifyDataSetChanged()

        }
    }


    override fun getFilter(): Filter {
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }
        return dataFilter as DataFilter
    }

    /**
     * This shows the full list again only after the caller notifies the adapter.
     */
    fun resetData() {
        data = originalData
    }
}
