/*
 * Holds one shopping cart line as mutable fields: identifiers, display text and image, price and
 * discount price, chosen amount with its maximum, and option flags.
 */
package com.melvonix.dhome.marketplace.shoppingcart

class ShoppingCartObject(
    var uuid : String,
    var product_uuid : String,
    var product : String,
    var image : String,
    var name : String,
    var merchant : String,
    var price : Double,
    var amount : Int,
    var maxQuantity : Int,
    var unit : String,
    var selected : Boolean,
    var minOrderEnable : Boolean,
    var allowGroupBuy : Boolean,
    var discountPrice : Double,
    var cashless : Boolean,
    var studentuuid : String
)
