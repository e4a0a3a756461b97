/*
 * Holds one delivery row's id, item fields, address, method and time.
 */
package com.melvonix.dhome.marketplace.delivery

class DeliveryDetailsObject(var id: String, var itemName: String, var itemCount: Int, var itemPrice: String, var address: String, var method: String, var time: String)
