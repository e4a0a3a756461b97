package com.melvonix.dhome.v2.retrofitv2

import android.content.Context
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Builds the filter strings and JSON bodies for marketplace requests, then hands each prepared
 * call to MarketPlaceCallAPI along with a label string.
 */
class RetrofitListAPI {
    companion object {

        // MarketPlace
        fun mpShoppingCartAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack
        ) {
            SetupActivity.refreshUUID(context)

            // Both selections are interpolated straight into the filter below. If either is null,
            // the Kotlin template writes the text "null" into the condition.
            val residenceUUID = HomeFragment.selectedResidenceUUID
            val unitUUID = HomeFragment.selectedUnitUUID
            val profileUUID = DHomeAccountController.profile.uuid.toString()

            // Status checking: (status=open)
            var condition = "((user_profile_uuid=$profileUUID) AND (residence_uuid=$residenceUUID) AND (unit_uuid=$unitUUID) AND (status=open) AND (deleted_at is null))"
            // "no_unit_uuid" is the sentinel for a residence without a unit. The replace strips
            // the unit clause, leaving "((user_profile_uuid=P) AND (residence_uuid=R) AND
            // (status=open) AND (deleted_at is null))". It only matches while the template keeps
            // the exact " AND (unit_uuid=...)" spacing.
            if (unitUUID == "no_unit_uuid") {
                condition = condition.replace(" AND (unit_uuid=$unitUUID)", "")
            }

            // This is the list of related records requested with each order. It is shared with the
            // checkout list, and the detail lookups extend it.
            val description = "mp_order_products_by_order_uuid,mp_products_by_mp_order_products,mp_product_options_by_mp_order_products"

            val call = RetrofitClient.getClient(context).create(RetrofitInterface::class.java).get_shoppingcart(condition, description)
            MarketPlaceCallAPI(context, null, callBack, call, "ShoppingCart")
        }

        fun mpShoppingCartCheckOutAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack
        ) {
            SetupActivity.refreshUUID(context)

            val residenceUUID = HomeFragment.selectedResidenceUUID
            val unitUUID = HomeFragment.selectedUnitUUID
            val profileUUID = DHomeAccountController.profile.uuid.toString()

            // Status checking: (status=checkedout)
            var condition = "((user_profile_uuid=$profileUUID) AND (residence_uuid=$residenceUUID) AND (unit_uuid=$unitUUID) AND (status=checkedout))"
            if (unitUUID == "no_unit_uuid") {
                condition = condition.replace(" AND (unit_uuid=$unitUUID)", "")
            }

            val description = "mp_order_products_by_order_uuid,mp_products_by_mp_order_products,mp_product_options_by_mp_order_products"

            val call = RetrofitClient.getClient(context).create(RetrofitInterface::class.java).get_shoppingcart(condition, description)
            MarketPlaceCallAPI(context, null, callBack, call, "ShoppingCart")
        }

        fun mpShoppingCartCheckOutDetailsAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            uuid: String
        ) {
            SetupActivity.refreshUUID(context)

            val residenceUUID = HomeFragment.selectedResidenceUUID
            val unitUUID = HomeFragment.selectedUnitUUID
            val profileUUID = DHomeAccountController.profile.uuid.toString()

            // Status checking: (status=checkedout)
            var condition = "((uuid=$uuid) AND (user_profile_uuid=$profileUUID) AND (residence_uuid=$residenceUUID) AND (unit_uuid=$unitUUID) AND (status=checkedout))"
            if (unitUUID == "no_unit_uuid") {
                condition = condition.replace(" AND (unit_uuid=$unitUUID)", "")
            }

            val description = "mp_order_products_by_order_uuid,mp_products_by_mp_order_products,mp_product_options_by_mp_order_products," +
                    "mp_group_buy_orders,mp_group_buy_orders_by_product_uuid,students_by_student_uuid,school_years_by_school_year_id"

            val call = RetrofitClient.getClient(context).create(RetrofitInterface::class.java).get_shoppingcart(condition, description)
            MarketPlaceCallAPI(context, null, callBack, call, "ShoppingCart")
        }

        fun mpShoppingCartSoldAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack
        ) {
            SetupActivity.refreshUUID(context)

            val residenceUUID = HomeFragment.selectedResidenceUUID
            val unitUUID = HomeFragment.selectedUnitUUID
            val profileUUID = DHomeAccountController.profile.uuid.toString()

            // Status checking: (status=checkedout)
            var condition = "((status=checkedout) AND (residence_uuid=$residenceUUID))"
            if (unitUUID == "no_unit_uuid") {
                condition = condition.replace(" AND (unit_uuid=$unitUUID)", "")
            }

            val description = "mp_order_products_by_order_uuid,mp_products_by_mp_order_products,mp_product_options_by_mp_order_products,mp_store_profiles"

            val call = RetrofitClient.getClient(context).create(RetrofitInterface::class.java).get_shoppingcart(condition, description)
            MarketPlaceCallAPI(context, null, callBack, call, "SellerOrder")
        }

        fun mpShoppingCartSoldDetailsAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            uuid: String
        ) {
            SetupActivity.refreshUUID(context)

            val residenceUUID = HomeFragment.selectedResidenceUUID
            val unitUUID = HomeFragment.selectedUnitUUID
            val profileUUID = DHomeAccountController.profile.uuid.toString()

            // Status checking: (status=checkedout)
            var condition = "((uuid=$uuid) AND (status=checkedout))"
            if (unitUUID == "no_unit_uuid") {
                condition = condition.replace(" AND (unit_uuid=$unitUUID)", "")
            }

            val description = "mp_order_products_by_order_uuid,mp_products_by_mp_order_products,mp_product_options_by_mp_order_products," +
                    "mp_group_buy_orders,mp_group_buy_orders_by_product_uuid,user_profiles_by_user_profile_uuid,residences_by_residence_uuid,residence_units_by_unit_uuid"

            val call = RetrofitClient.getClient(context).create(RetrofitInterface::class.java).get_shoppingcart(condition, description)
            MarketPlaceCallAPI(context, null, callBack, call, "SellerOrder")
        }

        fun mpGroupBuyAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack
        ) {
            SetupActivity.refreshUUID(context)

            val residenceUUID = HomeFragment.selectedResidenceUUID
            val unitUUID = HomeFragment.selectedUnitUUID
            val profileUUID = DHomeAccountController.profile.uuid.toString()

            // Group buys are matched by seller rather than by residence or unit, so the selection
            // values read above are not part of this filter.
            val condition = "((seller_uuid=$profileUUID) AND (deleted_at is null))"

            val description = "mp_group_buy_order_products_by_group_buy_order_uuid,mp_products_by_product_uuid," +
                    "mp_product_options_by_mp_group_buy_order_products,residence_units_by_mp_group_buy_order_products," +
                    "residences_by_mp_group_buy_order_products"

            val call = RetrofitClient.getClient(context).create(RetrofitInterface::class.java).get_group_buyorders(condition, description)
            MarketPlaceCallAPI(context, null, callBack, call, "GroupBuy")
        }

        fun mpUpdateSoldAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            uuid: String
        ) {
            // The update targets every row whose product_uuid matches, not a single row by primary
            // key.
            val condition = "((product_uuid=$uuid))"

            val jsonObj = JSONObject()
            // Builds the body {"resource":[{"quantity":0}]}, so matched rows end up with zero
            // quantity.
            jsonObj.put("quantity", 0)

            val jsonArray = JSONArray()
            jsonArray.put(jsonObj)

            val jsonObj2 = JSONObject()
            jsonObj2.put("resource", jsonArray)

            // The org.json object is serialised to text and reparsed with Gson so it can be passed
            // as a Gson JsonObject. The same round trip is used by the other body-sending calls.
            val jsonParser = JsonParser().parse(jsonObj2.toString()) as JsonElement
            val paramObject = jsonParser.asJsonObject

            val api = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)
            val call = api.mark_sold(condition, paramObject)
            MarketPlaceCallAPI(context, null, callBack, call, "MarkSold")
        }

        fun mpUpdateDeleteAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            uuid: String
        ) {
            val calendar = Calendar.getInstance()
            // The pattern is fixed to Locale.US and UTC, so the deleted_at value is ASCII digits
            // in UTC regardless of the device's language or zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val currentDate = sdf.format(calendar.time)

            val jsonObj2 = JSONObject()
            // The product is marked deleted by stamping deleted_at rather than removed, which
            // matches the "deleted_at is null" filters used in the list queries.
            jsonObj2.put("deleted_at", currentDate)

            val jsonParser = JsonParser().parse(jsonObj2.toString()) as JsonElement
            val paramObject = jsonParser.asJsonObject

            val api = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)
            val call = api.delete_product(uuid, paramObject)
            MarketPlaceCallAPI(context, null, callBack, call, "DeleteProduct")
        }

        fun mpAddProductAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            bodyJson: JSONObject
        ) {
            val api = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)
            val jsonParser = JsonParser().parse(bodyJson.toString()) as JsonElement
            val paramObject = jsonParser.asJsonObject
            val call = api.add_product(paramObject)
            MarketPlaceCallAPI(context, null, callBack, call, "AddProduct")
        }

        fun mpUpdateProductAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            uuid: String,
            bodyJson: JSONObject
        ) {
            val api = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)
            val jsonParser = JsonParser().parse(bodyJson.toString()) as JsonElement
            val paramObject = jsonParser.asJsonObject
            val call = api.update_product(uuid, paramObject)
            MarketPlaceCallAPI(context, null, callBack, call, "UpdateProduct")
        }

        fun mpUploadFileAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            filePath: String
        ) {
            val api = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)

            val file = File(filePath)
            // A fresh random UUID is generated for every upload, so two uploads of the same path
            // get different names.
            val fileName = UUID.randomUUID().toString()
            // requestBody with Multipart Data Form
            val requestBody: RequestBody = RequestBody.create(MediaType.parse("image/*"), file)
            // MultipartBody.Part carries the generated file name
            val body: MultipartBody.Part = MultipartBody.Part.createFormData("file", "$fileName.jpg", requestBody)

            val call = api.upload_file(fileName, fileName, body)
            MarketPlaceCallAPI(context, null, callBack, call, "UploadFile")
        }

        fun mpProductDetailsAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            uuid: String
        ) {
            val description = "files_by_thumbnail_file_uuid,mp_product_options_by_product_uuid,files_by_mp_product_options," +
                    "mp_stores_by_store_uuid,mp_group_buy_orders_by_product_uuid,files_by_mp_product_images"

            val call = RetrofitClient.getClient(context).create(RetrofitInterface::class.java).get_productdetails(uuid, description)
            MarketPlaceCallAPI(context, null, callBack, call, "ProductDetails")
        }

        fun mpProductDetailsDeeplinkAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            filter: String
        ) {
            val description = "files_by_thumbnail_file_uuid,mp_product_options_by_product_uuid,files_by_mp_product_options," +
                    "mp_stores_by_store_uuid,mp_group_buy_orders_by_product_uuid,files_by_mp_product_images"

            val call = RetrofitClient.getClient(context).create(RetrofitInterface::class.java).get_productdetails_deeplink(filter, description)
            MarketPlaceCallAPI(context, null, callBack, call, "ProductDetailsDeep")
        }

        fun mpProductListAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            uuid: String,
            filter: String,
            related: String,
            order: String
        ) {
            val api = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)

            when (uuid) {
                "recent" -> {
                    // "!!" throws NullPointerException when no residence or unit has been
                    // selected, before any request is built.
                    val residenceUUID = HomeFragment.selectedResidenceUUID!!
                    val unitUUID = HomeFragment.selectedUnitUUID!!
                    val call = api.get_recent_purchases(residenceUUID, unitUUID, related, filter, order)
                    MarketPlaceCallAPI(context, null, callBack, call, "RecentPurchases")
                }
                "GroupBuy" -> {
                    val call = api.get_product(filter, related, order)
                    MarketPlaceCallAPI(context, null, callBack, call, "Product")
                }
                else -> {
                    val call = api.get_product(filter, related, order)
                    MarketPlaceCallAPI(context, null, callBack, call, "Product")
                }
            }
        }

        fun mpAddCartAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            bodyJson: JSONObject
        ) {
            val api = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)
            val jsonParser = JsonParser().parse(bodyJson.toString()) as JsonElement
            val paramObject = jsonParser.asJsonObject
            val call = api.add_cart(paramObject)
            MarketPlaceCallAPI(context, null, callBack, call, "AddToCart")
        }

        /**
         * Declared for Java callers, because JSONObject.put can throw JSONException.
         */
        @Throws(JSONException::class)
        fun mpDeleteCartAPI(
            context: Context,
            callBack: MarketPlaceCallAPI.CallBack,
            arrayJson: JSONArray
        ) {
            SetupActivity.refreshUUID(context)

            val residenceUUID = HomeFragment.selectedResidenceUUID
            val unitUUID = HomeFragment.selectedUnitUUID

            val jsonObj = JSONObject()

            // The body is {"items": arrayJson, "residence_uuid": R, "unit_uuid": U}, with the unit
            // key handled below.
            jsonObj.put("items", arrayJson)
            jsonObj.put("residence_uuid", residenceUUID)
            if (unitUUID == "no_unit_uuid") {
                // With org.json, put(name, null) removes the key instead of writing JSON null. So
                // a residence without a unit sends a body with no unit_uuid field at all.
                jsonObj.put("unit_uuid", null)
            }else {
                jsonObj.put("unit_uuid", unitUUID)
            }

            val jsonParser = JsonParser().parse(jsonObj.toString()) as JsonElement
            val paramObject = jsonParser.asJsonObject

            val api = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)
            val call = api.delete_cart(paramObject)
            MarketPlaceCallAPI(context, null, callBack, call, "DeleteCart")
        }


    }
}
