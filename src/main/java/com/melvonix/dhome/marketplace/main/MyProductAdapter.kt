/*
 * Shows the seller's own products in a RecyclerView, with a name filter and per-row actions. The
 * list passed in the constructor or through updateModel becomes data, and onBindViewHolder hands
 * each item to ViewHolder.bindItems. bindItems picks between an add-product tile and a product
 * card, fills in prices and stock state, and wires the click handlers. The more-button dialog
 * sends sold or delete requests through RetrofitListAPI with the holder as callback, and
 * onResponseAPI then asks the fragment to reload. Filtering swaps data for a matching subset, and
 * resetData points data back at originalData.
 */
package com.melvonix.dhome.marketplace.main

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.addproduct.AddProductActivity
import com.melvonix.dhome.marketplace.productdetails.ProductDetailsActivity
import com.melvonix.dhome.v2.retrofitv2.MarketPlaceCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide

import okhttp3.ResponseBody

import retrofit2.Response

class MyProductAdapter(
    private val context: Context,
    private val activity: Activity,
    private var data: ArrayList<MyProductObject>,
    private var recyclerView: RecyclerView?,
    private val fragment: MainMarketPlaceFragment
) : RecyclerView.Adapter<MyProductAdapter.ViewHolder>(), Filterable {

    /**
     * Starts as the same list object as data. Filtering assigns a new list to data, so this still
     * holds the unfiltered list that resetData can return to.
     */
    private var originalData: ArrayList<MyProductObject> = data
    private var dataFilter: Filter? = null

    /**
     * Points both references at the given list. It does not notify observers, so the RecyclerView
     * redraws only when the caller or a later filter triggers it.
     */
    fun updateModel(data: ArrayList<MyProductObject>) {
        this.data = data
        originalData = data
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_myproductlist, parent, false)
        // The holder keeps the context, activity and fragment so its click handlers can start
        // activities and its API callback can refresh the fragment.
        return ViewHolder(context, activity, v, fragment)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item: MyProductObject = data[position]
        holder.bindItems(item)
    }

    override fun getItemCount(): Int = data.size

    /**
     * Built on first request; every later call returns the same DataFilter instance.
     */
    override fun getFilter(): Filter {
        if (dataFilter == null) {
            dataFilter = DataFilter()
        }

        return dataFilter!!
    }

    /**
     * Only reassigns the reference and does not notify the RecyclerView itself.
     */
    fun resetData(){
        data = originalData
    }

    private inner class DataFilter : Filter() {

        /**
         * Keeps items whose name contains the constraint, ignoring case, because both sides are
         * upper-cased. For example, constraint "ch" becomes "CH", so "Chair" (CHAIR) is kept and
         * "Table" is dropped. An empty constraint keeps every item. It scans the current data
         * rather than originalData, so a second filter narrows the first result. The uuid "0" add
         * tile survives only if its name matches.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()

            val filterList = ArrayList<MyProductObject>()
            for (i in data.indices) {
                if (data[i].name.toUpperCase()
                        .contains(constraint.toString().toUpperCase())
                ) {
                    filterList.add(data[i])

                }
            }
            results.values = filterList
            results.count = filterList.size

            return results
        }

        /**
         * Both branches replace data with the filtered list and notify the adapter. Only an empty
         * result also invalidates the RecyclerView first, when one was given.
         */
        override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            if (filterResults.count == 0) {
                if (recyclerView != null) recyclerView!!.invalidate()
                data = filterResults.values as ArrayList<MyProductObject>
                notifyDataSetChanged()
            } else {
                data = filterResults.values as ArrayList<MyProductObject>
                notifyDataSetChanged()
            }
        }
    }

    //the class is holding the views of one list item
    class ViewHolder(
        var context: Context,
        var activity: Activity,
        itemView: View,
        private val fragment: MainMarketPlaceFragment
    ) : RecyclerView.ViewHolder(itemView), MarketPlaceCallAPI.CallBack {

        /**
         * Holders are recycled, so every branch sets the visibility of both the add tile and the
         * product card instead of relying on the inflated defaults.
         */
        fun bindItems(data: MyProductObject) {
            Calligrapher(context).setFont(itemView)

            // A uuid of "0" marks the placeholder entry that opens the add-product screen instead
            // of showing a product.
            if (data.uuid == "0") {
                itemView.findViewById<FrameLayout>(R.id.addProduct).visibility = (View.VISIBLE)
                itemView.findViewById<CardView>(R.id.productView).visibility = (View.GONE)

                itemView.findViewById<FrameLayout>(R.id.addProduct).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val intent = Intent(context, AddProductActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        // Add mode passes an empty product id with type "add"; the edit action
                        // later sends the real uuid with "edit".
                        intent.putExtra("selectedProductID", "")
                        intent.putExtra("selectedProductType", "add")
                        activity.startActivity(intent)
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }

                })
            }
            else {
                // Both prices are formatted up front, since the branches below choose between
                // them.
                val priceString = BaseMarketplace.changePriceValue(data.price.toString())
                val discountPriceString = BaseMarketplace.changePriceValue(data.discountprice.toString())

                itemView.findViewById<FrameLayout>(R.id.addProduct).visibility = (View.GONE)
                itemView.findViewById<CardView>(R.id.productView).visibility = (View.VISIBLE)

                // Hidden first and shown only for group-buy items, so a recycled row does not keep
                // the label from its previous product.
                itemView.findViewById<TextView>(R.id.groupBuyLabel).visibility = View.GONE
                if (data.groupbuy) {
                    itemView.findViewById<TextView>(R.id.groupBuyLabel).visibility = View.VISIBLE
                }

                // The image URL is the REST base URL plus "/files/" plus the item's image name.
                Glide.with(context).load(DHomeRestClient.BASE_URL + "/files/" + data.image).into(itemView.findViewById<ImageView>(R.id.productImage))
                itemView.findViewById<TextView>(R.id.productName).text = data.name
                itemView.findViewById<TextView>(R.id.productPrice).text = priceString
                itemView.findViewById<TextView>(R.id.productName).setTextColor(context.resources.getColor(R.color.blackColor))
                // OR-ing in the strike-through flag keeps the view's other paint flags.
                // productPrice2 is shown only as the crossed-out original price.
                itemView.findViewById<TextView>(R.id.productPrice2).paintFlags = itemView.findViewById<TextView>(R.id.productPrice2).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

                // Four cases follow. Available with min order shows the discount price in orange
                // over the struck original. Available without min order shows the plain price in
                // orange and hides the second price. Unavailable with min order shows the discount
                // price plus " (Out of Stock)" with the struck original. Unavailable without min
                // order greys the name and price and appends the suffix.
                if (data.available) {
                    //if the product still available
                    if (data.minorder) {
                        //if got minimum order, need to apply discount price
                        itemView.findViewById<TextView>(R.id.productPrice).text = discountPriceString
                        itemView.findViewById<TextView>(R.id.productPrice).setTextColor(context.resources.getColor(R.color.orangeColor))
                        itemView.findViewById<TextView>(R.id.productPrice2).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.productPrice2).text = (priceString)

                    } else {
                        //price still on-going price
                        itemView.findViewById<TextView>(R.id.productPrice).text = priceString
                        itemView.findViewById<TextView>(R.id.productPrice).setTextColor(context.resources.getColor(R.color.orangeColor))
                        itemView.findViewById<TextView>(R.id.productPrice2).visibility = View.GONE
                    }
                }
                else {
                    //product is no longer available
                    if (data.minorder) {
                        //if got min order
                        itemView.findViewById<TextView>(R.id.productName).setTextColor(context.resources.getColor(R.color.blackColor))
                        itemView.findViewById<TextView>(R.id.productPrice).text = (discountPriceString+ " (Out of Stock)")
                        itemView.findViewById<TextView>(R.id.productPrice2).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(R.id.productPrice2).text = (priceString)
                    }
                    else {
                        //if no min order
                        itemView.findViewById<TextView>(R.id.productName).setTextColor(context.resources.getColor(R.color.darkgreyColor))
                        itemView.findViewById<TextView>(R.id.productPrice).text = (priceString+ " (Out of Stock)")
                        itemView.findViewById<TextView>(R.id.productPrice).setTextColor(context.resources.getColor(R.color.darkgreyColor))
                        itemView.findViewById<TextView>(R.id.productPrice2).visibility = View.GONE
                    }
                }

                // The details screen gets the uuid with owner "yes" and deeplink "no". The intent
                // is started through context, while activity supplies the fade transition.
                itemView.findViewById<CardView>(R.id.productView).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val intent = Intent(context, ProductDetailsActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("id", data.uuid)
                        intent.putExtra("owner", "yes")
                        intent.putExtra("deeplink", "no")
                        context.startActivity(intent)
                        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    }

                })
                // A new dialog is built on each tap, pinned to the bottom edge and stretched to
                // full width with height wrapping its content.
                itemView.findViewById<ImageView>(R.id.moreButton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        //bottom dialog with edit, sold, delete and cancel options
                        val dialogView = LayoutInflater.from(context).inflate(R.layout.v2_dialog_myproduct, null)
                        val dialog = Dialog(context, R.style.DialogTheme2)
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                        dialog.setContentView(dialogView)
                        dialog.window?.setGravity(Gravity.BOTTOM)
                        dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                        dialog.show()

                        // Fonts are applied after show() so the dialog's inflated views get them.
                        val calligrapher = Calligrapher(context)
                        calligrapher.setViewFont(dialogView)

                        val editTextView = dialog.findViewById(io.dhome.android.R.id.editTextView) as TextView
                        val soldTextView = dialog.findViewById(R.id.soldTextView) as TextView
                        val deleteTextView = dialog.findViewById(R.id.deleteTextView) as TextView
                        val cancelTextView = dialog.findViewById(io.dhome.android.R.id.cancelTextView) as TextView

                        // Every option closes the dialog before doing its own work.
                        cancelTextView.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                dialog.cancel()
                            }

                        })

                        editTextView.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                dialog.cancel()
                                val intent = Intent(context, AddProductActivity::class.java)
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                intent.putExtra("selectedProductID", data.uuid)
                                intent.putExtra("selectedProductType", "edit")
                                context.startActivity(intent)
                                activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                            }

                        })

                        soldTextView.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                dialog.cancel()
                                // The holder itself is the callback, so the result comes back to
                                // onResponseAPI with an api key such as "MarkSold".
                                RetrofitListAPI.mpUpdateSoldAPI(context, this@ViewHolder, data.uuid)
                            }

                        })

                        deleteTextView.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(view: View) {
                                dialog.cancel()
                                // Deletion is requested at once, with no confirmation step beyond
                                // choosing the option.
                                RetrofitListAPI.mpUpdateDeleteAPI(context, this@ViewHolder, data.uuid)
                            }

                        })
                    }

                })
            }
        }

        /**
         * Failed calls are ignored. On success, a toast is chosen by api key, "MarkSold" or
         * "DeleteProduct". refreshSell runs for any successful api, so the fragment reloads the
         * list after both actions.
         */
        override fun onResponseAPI(
            response: Response<ResponseBody>?,
            api: String,
            success: Boolean
        ) {
            if (success) {
                if (api == "MarkSold") {
                    BaseMarketplace.showToastMessage(context, "Product was successfully marked as sold")
                }
                if (api == "DeleteProduct") {
                    BaseMarketplace.showToastMessage(context, "Product was deleted successfully")
                }
                fragment.refreshSell()
            }
        }
    }
}
