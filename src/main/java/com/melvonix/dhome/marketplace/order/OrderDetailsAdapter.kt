/*
 * Shows the rows of one order in a list, each row bound from an OrderDetailsObject into the same
 * inflated adapter_orderdetails layout. Each row's typeview chooses whether the buyer panel or the
 * product panel is shown. The adapter holds the list and a group-buy total, both set from outside.
 * onBindViewHolder passes them, with the constructor's orderType and orderedAtHtml, into
 * ViewHolder.bindItems, which does all the view work. updateModel and updateAmount only replace
 * fields, so rows change only after the caller notifies the adapter.
 */
package com.melvonix.dhome.marketplace.order

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.dhome.R
import com.melvonix.dhome.marketplace.main.BaseMarketplace
import com.melvonix.dhome.v2.utils.Calligrapher

/**
 * Rows of one order: "product" rows (item, seller, price, quantity) and "buyer" rows (who
 * ordered, where, how many). orderType is "buy" for the buyer's view and anything else for the
 * seller's; orderedAtHtml is the order time with HTML bold markup.
 */
class OrderDetailsAdapter(private val context: Context,
                          private val activity: Activity,
                          data: ArrayList<OrderDetailsObject>,
                          recyclerView: RecyclerView?,
                          private val orderType: String,
                          private val orderedAtHtml: String,
                          private val viewMode: Int) : RecyclerView.Adapter<OrderDetailsAdapter.ViewHolder>() {

    private var recyclerView: RecyclerView? = null
    private var data = ArrayList<OrderDetailsObject>()
    /**
     * Zero means no total was given: bindItems replaces a row's own amount only when this is above
     * zero.
     */
    private var totalAmount = 0

    init {
        // The caller's list is held by reference, so later changes the caller makes to it show on
        // the next bind.
        this.data = data
        this.recyclerView = recyclerView
    }

    // This does not notify the adapter, so the caller must refresh the view after swapping lists.
    fun updateModel(data: ArrayList<OrderDetailsObject>) {
        this.data = data
    }

    // The summed quantity of a group buy, shown on its product rows.
    fun updateAmount(amount: Int) {
        totalAmount = amount
    }

    class ViewHolder(var context: Context, var activity: Activity, itemView: View) : RecyclerView.ViewHolder(itemView) {

        @SuppressLint("SetTextI18n")
        fun bindItems(data: OrderDetailsObject, orderType: String, orderedAtHtml: String, totalAmount: Int) {
            // The font is set again on every bind, including on recycled views.
            Calligrapher(context).setFont(itemView)

            // Buyer rows return early, so none of the product fields below are set for them; the
            // hidden product panel keeps whatever a recycled view last held.
            if (data.typeview == "buyer") {
                itemView.findViewById<LinearLayout>(R.id.productView).visibility = View.GONE
                itemView.findViewById<LinearLayout>(R.id.buyerView).visibility = View.VISIBLE

                itemView.findViewById<TextView>(R.id.buyerOrderValue).text = data.buyerordernumber
                itemView.findViewById<TextView>(R.id.buyerNameValue).text = data.buyername
                itemView.findViewById<TextView>(R.id.buyerAddressValue).text = data.buyerunit + ", " + data.buyerresidence
                itemView.findViewById<TextView>(R.id.buyerQuantityValue).text = data.buyerquantity.toString()
                return
            }

            itemView.findViewById<LinearLayout>(R.id.productView).visibility = View.VISIBLE
            itemView.findViewById<LinearLayout>(R.id.buyerView).visibility = View.GONE

            // Cashless items carry a full image URL; the others a file uuid.
            val imageUrl = if (data.cashless) data.image else DHomeRestClient.BASE_URL + "/files/" + data.image
            Glide.with(context).load(imageUrl).into(itemView.findViewById<ImageView>(R.id.productImageValue))

            itemView.findViewById<TextView>(R.id.nameValue).text = data.name
            itemView.findViewById<TextView>(R.id.ownerValue).text = data.merchant

            // The discounted price applies when it is set and the minimum order is enabled.
            val price = if (data.minOrderEnable && data.discountprice != 0.0) data.discountprice else data.price
            itemView.findViewById<TextView>(R.id.priceValue).text = if (data.unit.isNotEmpty()) {
                BaseMarketplace.changePriceValue(price.toString()) + " / " + data.unit
            } else {
                BaseMarketplace.changePriceValue(price.toString())
            }

            // Example: a group-buy row seen by the seller (orderType not "buy") with totalAmount
            // 12 and its own amount 2 shows "x12"; the buyer's view, or a totalAmount of 0, shows
            // "x2".
            val amount = if (data.groupBuy && orderType != "buy" && totalAmount > 0) totalAmount else data.amount
            itemView.findViewById<TextView>(R.id.amountValue).text = "x$amount"

            itemView.findViewById<TextView>(R.id.groupproductLabel).visibility = if (data.groupBuy) View.VISIBLE else View.GONE

            // Every product row renders the same order time passed to the adapter.
            itemView.findViewById<TextView>(R.id.orderedAtValue).text = Html.fromHtml(orderedAtHtml)

            val student = itemView.findViewById<TextView>(R.id.studentValue)
            // The year is appended in brackets only when a student name is present, giving "Name
            // (Year)"; without a name the line is hidden.
            if (data.student_name != null) {
                student.visibility = View.VISIBLE
                student.text = data.student_name + (if (data.student_year_name != null) " (" + data.student_year_name + ")" else "")
            } else {
                student.visibility = View.GONE
            }
        }
    }

    /**
     * One layout serves both kinds of row and viewType is ignored, which is why bindItems toggles
     * the two panels itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_orderdetails, parent, false)
        // The holder gets the adapter's context and activity rather than parent.context.
        return ViewHolder(context, activity, view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes data directly, so the list must not shrink without a notify before
        // the next bind.
        holder.bindItems(data[position], orderType, orderedAtHtml, totalAmount)
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
