/*
 * Keeps an in-memory cache of marketplace products fetched through DHomeRestClient and answers
 * lookups and name searches from it. Both loaders parse the response on a new background thread
 * through processResponse, which replaces the whole cache and hands any embedded residence objects
 * to ResidenceDataController. Results reach the listener on the UI thread of the given context,
 * which is cast to Activity. resetController empties the cache.
 */
package com.melvonix.android.dhome.data.controller

import android.app.Activity
import android.content.Context
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.model.Product
import com.melvonix.android.dhome.data.model.Residence
import com.melvonix.android.dhome.data.model.ResidenceUnit
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

object MarketplaceProductDataController {

    // Property
    private var products = ArrayList<Product>()

    // Get
    fun getProductByUuid(uuid: UUID): Product? {
        // Searches only the products from the most recent processed response, so a product from an
        // earlier load returns null.
        return products.firstOrNull { it.uuid == uuid }
    }

    /**
     * A null searchText returns the cached list itself; otherwise matching is a case-insensitive
     * substring test on name, so "lamp" matches "Desk Lamp" and an empty string matches every
     * product.
     */
    fun getProducts(searchText: String? = null): List<Product> {
        var products: List<Product> = MarketplaceProductDataController.products
        if (searchText != null) {
            products = products.filter { it.name.toString().lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault()), true) }
        }
        return products
    }

    // Process
    private fun process(jsonArray: JSONArray): List<Product> {
        return (0 until jsonArray.length()).map { Product(jsonArray.optJSONObject(it)) }
    }

    fun processResponse(responseObject: JSONArray): List<Product> {
        val products = process(responseObject)
        MarketplaceProductDataController.products = ArrayList(products)
        // Gathers each product's "residences_by_residence_uuid" object into one array so the
        // residence cache is filled from the same response.
        val linkedArray = JSONArray()
        (0 until responseObject.length()).forEach { index ->
            responseObject.optJSONObject(index).optJSONObject("residences_by_residence_uuid")?.let { linkedArray.put(it) }
        }
        if (linkedArray.length() > 0) {
            ResidenceDataController.processResponse(linkedArray)
        }
        return products
    }

    // Load
    private fun loadProductData(context: Context, related: List<String> = ArrayList(), filters: List<String> = ArrayList(), order: List<String> = ArrayList(), offset: Int = 0, limit: Int = 1000, listener: DHomeRestClient.LoadListListener<Product>) {
        // Caller relations come first, and these relations are always appended, so every request
        // also returns images, options, thumbnail and store.
        val relatedReq = related + arrayListOf("files_by_mp_product_images", "files_by_mp_product_options", "mp_product_options_by_product_uuid", "files_by_thumbnail_file_uuid", "mp_stores_by_store_uuid")
        // Each request is restricted to published, non-deleted products, on top of any caller
        // filters.
        val filterReq = filters + arrayListOf("(published=1)", "(deleted_at is null)")
        val orderReq = order + arrayListOf()

        DHomeRestClient.shared(context).loadResource("data/mp_products", filterReq, relatedReq, orderReq, offset, limit, object : DHomeRestClient.LoadResourceArrayListener {
            override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                // Parsing and cache replacement run on a new thread, not on the thread that
                // delivered the callback.
                Thread {
                    var products: List<Product> = ArrayList()
                    if (resourceArray != null) {
                        products = processResponse(resourceArray)
                    }
                    // Without metadata, next is 0 and count is the parsed size, e.g. 3 products
                    // give next 0 and count 3; metadata lacking "count" gives count 0.
                    val next = metadata?.optInt("next", 0) ?: 0
                    val count = metadata?.optInt("count", 0) ?: products.size
                    (context as Activity).runOnUiThread {
                        // An exception thrown by the listener is printed instead of propagating
                        // out of the UI-thread runnable.
                        try { listener.onComplete(products, next, count, error) }
                        catch (ex: Exception) { ex.printStackTrace() }
                    }
                }.start()
            }
        })
    }

    /**
     * Each non-null argument adds one filter, e.g. uuid plus searchText "Bob's" gives "(uuid='…')"
     * and "(code like '%Bob''s%')"; the server search matches code, while getProducts matches
     * name.
     */
    fun loadProducts(context: Context, uuid: UUID? = null, residence: Residence? = null, categoryUUID: UUID? = null, searchText: String? = null, order: List<String> = ArrayList(), offset: Int = 0, limit: Int = 1000, listener: DHomeRestClient.LoadListListener<Product>) {
        val filters = ArrayList<String>()
        uuid?.let { filters.add("(uuid='$uuid')") }
        residence?.let { filters.add("(residence_uuid='${residence.uuid}')") }
        categoryUUID?.let { filters.add("(category_uuid='$categoryUUID')") }
        // Quotes are doubled so the search text stays inside the string literal of the filter
        searchText?.let { filters.add("(code like '%${searchText.replace("'", "''")}%')") }
        loadProductData(context, filters = filters, order = order, offset = offset, limit = limit, listener = listener)
    }

    fun loadRecentPurchases(context: Context, unit: ResidenceUnit? = null, residence: Residence? = null, listener: DHomeRestClient.LoadListListener<Product>) {
        // A null residence or unit is inserted into the query as the text "null", because Kotlin
        // string templates render null that way.
        DHomeRestClient.shared(context).getResourceArray("marketplace/recent-purchases?residence_uuid=${residence?.uuid}&unit_uuid=${unit?.uuid}", object : DHomeRestClient.LoadResponseObjectListener<JSONArray> {
            override fun onComplete(responseArray: JSONArray?, error: Error?) {
                Thread {
                    var products: List<Product> = ArrayList()
                    if (responseArray != null) {
                        products = processResponse(responseArray)
                    }
                    // This endpoint returns no paging metadata, so next is always 0 and count is
                    // the parsed size.
                    val count = products.size
                    (context as Activity).runOnUiThread {
                        try { listener.onComplete(products, 0, count, error) }
                        catch (ex: Exception) { ex.printStackTrace() }
                    }
                }.start()
            }
        })
    }

    // Reset
    fun resetController() {
        // Because getProducts without search text returns this same list object, clearing it also
        // empties lists callers already hold.
        products.clear()
    }
}
