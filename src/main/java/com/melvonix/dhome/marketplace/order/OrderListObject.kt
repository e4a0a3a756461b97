/*
 * Holds one order row's display fields, payment status and seller ids passed to detail screen.
 */
package com.melvonix.dhome.marketplace.order

class OrderListObject(var id: String, var orderID: String, var orderTime: String, var orderType: String, var groupBuy: Boolean, var sellerProductID: String, var sellerTypeID: String, var paymentStatus: String?)
