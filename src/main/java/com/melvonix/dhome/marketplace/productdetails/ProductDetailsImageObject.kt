/*
 * Holds one image path, possibly null, for the product image pager.
 */
package com.melvonix.dhome.marketplace.productdetails

class ProductDetailsImageObject(val imageUrl: String?)
