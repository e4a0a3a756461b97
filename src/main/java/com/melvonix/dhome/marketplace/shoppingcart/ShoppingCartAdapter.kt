/*
 * Shows shopping-cart items in a RecyclerView, where each row binds an image, a price label,
 * quantity buttons, a selection toggle and a delete confirmation. Quantity and delete actions send
 * requests through RetrofitListAPI and pass the row's ViewHolder as the callback. The adapter
 * tells the screen about changes by setting static flags on ShoppingCartActivity and then calling
 * activity.onBackPressed(). A name filter replaces data with a narrowed list, while originalData
 * keeps the list last passed in through the constructor or updateModel.
 */
package com.melvonix.dhome.marketplace.shoppingcart

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.retrofitv2.MarketPlaceCallAPI
import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.melvonix.dhome.v2.retrofitv2.RetrofitCallAPI
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import com.melvonix.dhome.v2.retrofitv2.RetrofitListAPI
import com.melvonix.dhome.v2.utils.Calligrapher
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.google.gson.GsonBuilder

import java.util.Objects
import java.util.StringTokenizer

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

class ShoppingCartAdapter(private var context: Context, private var activity: Activity,
                          private var data: ArrayList<ShoppingCartObject>, private var recyclerView: RecyclerView?)
    : RecyclerView.Adapter<ShoppingCartAdapter.ViewHolder>(), Filterable {
    /**
     * Created on the first getFilter() call and reused after that, so every filter request goes
     * through the same instance.
     */
    private lateinit var dataFilter: DataFilter
    /**
     * Starts as the same list reference as data. Filtering assigns a new list to data and leaves
     * this one alone, which lets getUpdatedModel and resetData reach the unfiltered items.
     */
    private var originalData: ArrayList<ShoppingCartObject> = data


    /**
     * Each row holder is also the callback for its own cart requests, so it keeps the adapter's
     * context and activity for toasts and for calling onBackPressed after a response.
     */
    class ViewHolder(var context: Context, var activity: Activity, itemView: View) :
        RecyclerView.ViewHolder(itemView), MarketPlaceCallAPI.CallBack, RetrofitCallAPI.CallBack {
        /**
         * Taken once when the holder is built, so every bind can undo the grey colour from an
         * earlier out-of-stock item. Recycled rows would otherwise keep the grey.
         */
        private val defaultPriceColors = itemView.findViewById<TextView>(R.id.priceValue).textColors

        /**
         * The price text is written in stages, and each stage overrides the one before it: base
         * price, then discount price when minOrderEnable is set, then out-of-stock, then the plain
         * price for cashless items. Example: price 5.5, amount 0 gives "RM5.50(Out of stock)" in
         * grey. If the item is also cashless, the text becomes "RM5.50" but stays grey.
         */
        fun bindItems(data: ShoppingCartObject) {
            Calligrapher(this.context).setFont(itemView)
            val linearLayout = itemView.findViewById<LinearLayout>(R.id.quantityView)
            linearLayout.visibility = View.VISIBLE
            val requestBuilder: RequestBuilder<Drawable>
            // Non-cashless images are resolved against the REST base URL under "/files/".
            requestBuilder = Glide.with(context)
                .load(DHomeRestClient.BASE_URL + "/files/" + data.image)
            val backgroundImage = itemView.findViewById<ImageView>(R.id.productImageValue)
            requestBuilder.into(backgroundImage)

            val priceValueText = changePriceValue(data.price.toString())
            val discountPriceValue = changePriceValue(data.discountPrice.toString())
            itemView.findViewById<TextView>(R.id.nameValue).text = data.name
            itemView.findViewById<TextView>(R.id.ownerValue).text = data.merchant
            itemView.findViewById<TextView>(R.id.priceValue).text = priceValueText + " / " + data.unit
            itemView.findViewById<TextView>(R.id.amountValue).text = data.amount.toString()
            if (data.minOrderEnable) {
                itemView.findViewById<TextView>(R.id.priceValue).text = discountPriceValue + " / " + data.unit
            }
            itemView.findViewById<TextView>(R.id.priceValue).setTextColor(defaultPriceColors)
            if (data.amount <= 0 || data.maxQuantity <= 0) {
                itemView.findViewById<TextView>(R.id.priceValue).text = priceValueText + "(Out of stock)"
                itemView.findViewById<TextView>(R.id.priceValue).setTextColor(
                    context.resources.getColor(
                        R.color.darkgreyColor
                    )
                )
            }
            // Cashless items load data.image as given. Calling into() again on the same ImageView
            // replaces the earlier relative-path load.
            if (data.cashless) {
                val requestBuilder = Glide.with(context).load(data.image)
                requestBuilder.into(itemView.findViewById<ImageView>(R.id.productImageValue))
                itemView.findViewById<TextView>(R.id.priceValue).text = priceValueText
            }

            // selected is nullable, and the !! makes a null value throw during binding.
            if (data.selected!!) {
                itemView.findViewById<View>(R.id.checkBox)
                    .setBackgroundResource(R.drawable.border_primary_selected)
            } else {
                itemView.findViewById<View>(R.id.checkBox)
                    .setBackgroundResource(R.drawable.border_grey)
            }

            if(data.allowGroupBuy) {
                itemView.findViewById<TextView>(R.id.groupproductLabel).visibility = View.VISIBLE
            }
            else {
                // Hiding the product label for products without a linked group buy
                itemView.findViewById<TextView>(R.id.groupproductLabel).visibility = View.GONE
            }

            // The toggle changes the shared ShoppingCartObject in place and does not notify this
            // adapter. The checkbox background therefore only changes once the row is bound again.
            itemView.findViewById<View>(R.id.checkBox).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    data.selected = !data.selected!!

                    ShoppingCartActivity.updateCartBoolean = true
                    activity.onBackPressed()
                }
            })

            // The minus button only acts while amount is above 1, so it never takes the quantity
            // below 1. Removing an item goes through the delete button instead.
            itemView.findViewById<ImageView>(R.id.minusButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (data.amount > 1) {
                        // The local amount changes before any request is sent. The response
                        // handler then sets refreshCartBoolean on both success and failure.
                        data.amount = data.amount - 1
                        ShoppingCartActivity.updateCartBoolean = true
                        activity.onBackPressed()
                        // Each flag is set right before its own onBackPressed() call.
                        // updateCartBoolean is set before the first call and updateTotalBoolean
                        // before the second.
                        ShoppingCartActivity.updateTotalBoolean = true
                        activity.onBackPressed()
                        if (data.cashless) {
                            val cartEditProduct = JSONObject()
                            cartEditProduct.put("orderUuid", data.uuid)
                            cartEditProduct.put("productUuid", data.product_uuid)
                            cartEditProduct.put("productNum", data.amount)

                            // The progress dialog is stored on ShoppingCartActivity, so code
                            // outside this holder can reach it.
                            ShoppingCartActivity.cartprogressDialog = PageProgressDialog
                                .show(context)

                            RetrofitListAPI.mpEditCartAPI(
                                context,
                                this@ViewHolder, cartEditProduct, false
                            )
                        } else {
                            // Non-cashless items use a separate update call with positional
                            // arguments instead of a JSON body.
                            RetrofitListAPI.mpUpdateCartAPI(
                                context, this@ViewHolder,
                                data.uuid, data.product, data.amount
                            )
                        }

                    }
                }
            })

            itemView.findViewById<ImageView>(R.id.addButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {

                    // If amount reaches or exceeds maxQuantity, only a toast is shown: no amount
                    // change, flag or request follows.
                    if(data.amount >= data.maxQuantity){
                        BaseMarketplace.showToastMessage(context,"Item is not available or not hit min order")
                        return
                    }
                    // Goes through the same flag, onBackPressed and cashless-or-not request
                    // sequence as the minus button.
                    data.amount = data.amount + 1
                    ShoppingCartActivity.updateCartBoolean = true
                    activity.onBackPressed()
                    ShoppingCartActivity.updateTotalBoolean = true
                    activity.onBackPressed()
                    if (data.cashless) {
                        val cartEditProduct = JSONObject()
                        cartEditProduct.put("orderUuid", data.uuid)
                        cartEditProduct.put("productUuid", data.product_uuid)
                        cartEditProduct.put("productNum", data.amount)

                        ShoppingCartActivity.cartprogressDialog = PageProgressDialog
                            .show(context)

                        RetrofitListAPI.mpEditCartAPI(
                            context,
                            this@ViewHolder, cartEditProduct, false
                        )
                    } else {
                        RetrofitListAPI.mpUpdateCartAPI(
                            context, this@ViewHolder,
                            data.uuid, data.product, data.amount
                        )
                    }

                }
            })

            // Deleting always asks for confirmation first. The row's identifiers are captured now
            // and used when Yes is pressed.
            itemView.findViewById<ImageView>(R.id.deleteView).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    alertSure(
                        context,
                        activity,
                        data.uuid,
                        data.product_uuid,
                        data.cashless
                    )
                }
            })

        }

        /**
         * Builds a confirmation dialog from a custom layout. Only the Yes button sends a delete
         * request, and both buttons close the dialog.
         */
        private fun alertSure(
            context: Context, activity: Activity,
            uuid: String, product_uuid: String,
            cashless: Boolean
        ) {

            val inflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

            @SuppressLint("InflateParams") val customView = inflater
                .inflate(
                    R.layout.v2_alert_sure,
                    activity.findViewById<ViewGroup>(R.id.custom)
                )
            // Gives the custom view a translucent dark backdrop, which becomes the only visible
            // frame once the dialog's own background is hidden below.
            customView.setBackgroundColor(context.resources.getColor(R.color.transparentBlackColor))
            val yesButton = customView
                .findViewById<Button>(R.id.yesButton)
            val noButton = customView
                .findViewById<Button>(R.id.noButton)

            val builder = AlertDialog.Builder(context)
            builder.setView(customView)

            val dialog = builder.create()
            // The window's decor background only exists after show(). It is then cast to
            // InsetDrawable and given alpha 0, and any other drawable type would throw
            // ClassCastException.
            dialog.show()
            (Objects.requireNonNull(dialog.window)
                .decorView
                .background as InsetDrawable)
                .alpha = 0
            dialog.window!!.setGravity(Gravity.CENTER)

            yesButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialog.cancel()

                    // A cashless delete sends a single JSON object that also carries the residence
                    // and parent UUIDs currently held in HomeFragment's static fields.
                    if (cashless) {
                        val cartDeleteProduct = JSONObject()
                        cartDeleteProduct.put("orderUuid", uuid)
                        cartDeleteProduct.put("productUuid", product_uuid)
                        cartDeleteProduct.put("residenceUuid", HomeFragment.selectedResidenceUUID)
                        cartDeleteProduct.put("parentUuid", HomeFragment.selectedUUID)

                        RetrofitListAPI.mpDeleteCartAPI(
                            context,
                            this@ViewHolder, cartDeleteProduct, true
                        )
                    } else {
                        // A non-cashless delete sends an array with one entry. option_uuid is
                        // added only when product_uuid is not empty.
                        val dataJSONArray = JSONArray()
                        try {
                            val dataJSON = JSONObject()
                            dataJSON.put("uuid", uuid)
                            if (product_uuid != "") {
                                dataJSON.put("option_uuid", product_uuid)
                            }
                            dataJSONArray.put(dataJSON)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                        // The array stays empty only if building the entry threw a JSONException,
                        // in which case no request is sent.
                        if (dataJSONArray.length() > 0) {
                            RetrofitListAPI.mpDeleteCartAPI(
                                context,
                                this@ViewHolder, dataJSONArray
                            )
                        }
                    }

                }
            })

            noButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialog.cancel()
                }
            })
        }

        /**
         * Pads the price to two decimals and adds "RM". "12.5" becomes "RM12.50" and "12.50" stays
         * "RM12.50". "12" has no second token, so NoSuchElementException leads to "RM12.00". ""
         * fails on the first token and gives "RM0.00". Longer fractions are kept, so "12.345"
         * gives "RM12.345".
         */
        fun changePriceValue(priceValue: String): String {

            var realPrice = priceValue
            try {
                val priceValueNTokenizer = StringTokenizer(priceValue, ".")
                // Skip the integer part
                priceValueNTokenizer.nextToken()
                val fraction = priceValueNTokenizer.nextToken()
                if (fraction.length == 1) {
                    realPrice = priceValue + "0"
                }
            } catch (e: Exception) {
                if (priceValue.isNotEmpty()) {
                    realPrice = "$priceValue.00"
                } else {
                    realPrice = "0.00"
                }
            }

            return "RM$realPrice"
        }

        /**
         * Picks the branch by the api name string. DeleteCart and UpdateCart succeed without
         * parsing the body. DeleteProductCart and EditCart parse a status object and stop early
         * when BaseMarketplace.errorMessage returns false.
         */
        override fun onResponseAPI(res: Response<ResponseBody>?, api: String, success: Boolean) {
            if (success) {
                val gson = GsonBuilder().create()
                // The body is read before the api name is checked, so it is consumed for every
                // successful response. A null response or body throws here.
                val jsonResponse = res!!.body()!!.string()

                if (api == "DeleteCart") {
                    BaseMarketplace.showToastMessage(context, "Cart updated")
                    ShoppingCartActivity.refreshCartBoolean = true
                    ShoppingCartActivity.cartUpdated = true
                    activity.onBackPressed()
                }
                if (api == "DeleteProductCart") {
                    val apiStatus = gson.fromJson(
                        jsonResponse,
                        RetrofitDataPOJOStatus::class.java
                    )
                    if (!BaseMarketplace.errorMessage(
                            context,
                            apiStatus
                        )
                    ) {
                        return
                    }
                    BaseMarketplace.showToastMessage(context, "Cart updated")
                    ShoppingCartActivity.refreshCartBoolean = true
                    ShoppingCartActivity.cartUpdated = true
                    activity.onBackPressed()
                }
                if (api == "UpdateCart") {
                    ShoppingCartActivity.refreshCartBoolean = true
                    ShoppingCartActivity.cartUpdated = true
                    activity.onBackPressed()
                }
                if(api == "EditCart"){

                    val apiStatus = gson.fromJson(
                        jsonResponse,
                        RetrofitDataPOJOStatus::class.java
                    )
                    if (!BaseMarketplace.errorMessage(
                            context,
                            apiStatus
                        )
                    ) {
                        return
                    }

                    ShoppingCartActivity.refreshCartBoolean = true
                    ShoppingCartActivity.cartUpdated = true
                    activity.onBackPressed()
                }
            } else {
                // On failure, the error body is expected to be JSON whose "error" field is itself
                // a JSON string. Example: {"error":"{\"message\":\"Out of stock\"}"} shows the
                // toast "Out of stock".
                if (res != null) {
                    try {
                        val jObjError = JSONObject(res.errorBody()!!.string())
                        val errorMessage = JSONObject(jObjError.getString("error"))
                        if (errorMessage.has("message")) {
                            val errMsg = errorMessage.getString("message")
                            BaseMarketplace.showToastMessage(context, errMsg)
                            ShoppingCartActivity.refreshCartBoolean = true
                            activity.onBackPressed()
                            return
                        }
                    } catch (e: JSONException) {
                    }

                }
                // Both failure paths set refreshCartBoolean before calling onBackPressed, while
                // the success paths also set cartUpdated.
                BaseMarketplace.showToastMessage(context, "Failed to get response")
                ShoppingCartActivity.refreshCartBoolean = true
                activity.onBackPressed()

            }
        }
    }

    /**
     * The row layout is inflated against parent without attaching it, but the holder gets the
     * adapter's own context and activity.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val cartView = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_shoppingcart, parent, false)
        // Every holder the RecyclerView creates shares the same context and activity references.
        return ViewHolder(context, activity, cartView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position indexes data, so after filtering it points into the filtered list, not
        // originalData.
        holder.bindItems(data[position])
    }

    override fun getItemCount(): Int {
        return data.size
    }


    /**
     * Makes data and originalData the same list again, which drops any active filter. It does not
     * notify the RecyclerView, so redrawing is left to the caller.
     */
    fun updateModel(data: ArrayList<ShoppingCartObject>) {
        this.data = data
        this.originalData = data
    }

    /**
     * The returned items are the same objects that the row buttons edit, so selection and amount
     * changes show up here.
     */
    fun getUpdatedModel():List<ShoppingCartObject>? {
        return this.originalData
    }

    /**
     * Android's Filter runs performFiltering off the main thread and publishResults on it.
     */
    override fun getFilter(): Filter {
        if (!this::dataFilter.isInitialized)
            dataFilter = DataFilter()
        return dataFilter
    }

    /**
     * Drops the current filter without notifying the RecyclerView.
     */
    fun resetData(){this.data = this.originalData}

    private inner class DataFilter : Filter() {

        /**
         * Matching is a case-insensitive substring test against the current data, not
         * originalData, so each new query narrows the last result unless resetData runs first.
         * Example: names "Rice", "Rice Cooker" and "Oil" with query "rice" keep the first two. An
         * empty query keeps every item.
         */
        override fun performFiltering(charSequence: CharSequence): FilterResults {

            val results = FilterResults()

            val filterList = ArrayList<ShoppingCartObject>()
            // The loop variable shadows the adapter's data, which is the list being iterated.
            for (data in data) {
                if (data.name.toUpperCase().contains(charSequence.toString().toUpperCase())) {
                    filterList.add(data)
                }
            }

            results.values = filterList
            results.count = filterList.size

            return results
        }

        override fun publishResults(charSequence: CharSequence, results: FilterResults) {
            // An empty result also invalidates the RecyclerView, and both branches replace data
            // with the filtered list and redraw every row.
            if (results.count == 0) {
                recyclerView?.invalidate()
                this@ShoppingCartAdapter.data = results.values as ArrayList<ShoppingCartObject>
                this@ShoppingCartAdapter.notifyDataSetChanged()
            } else {
                this@ShoppingCartAdapter.data = results.values as ArrayList<ShoppingCartObject>
                this@ShoppingCartAdapter.notifyDataSetChanged()
            }
        }
    }

}
