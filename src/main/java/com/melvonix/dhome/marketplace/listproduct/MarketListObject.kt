/*
 * Plain mutable holder for one product's listing fields, such as prices, sale window, order flags
 * and merchant, with no behaviour of its own.
 */
package com.melvonix.dhome.marketplace.listproduct

class MarketListObject(var productUUID: String, var productImage: String, var productName : String, var productPrice : Double, var productDiscountPrice : Double, var productTimeStart : String, var productTimeEnd : String
, var productMinOrder : Boolean, var productGroupBuy : Boolean, var productPercentComplete : Any, var productAvailable : Boolean, var productGroupBuyView : Boolean, var productMerchant : String)
{
}
