package com.melvonix.dhome.v2.retrofitv2

import android.content.Context
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.google.gson.JsonParser
import okhttp3.MultipartBody
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Each function builds one request through createService and hands it to RetrofitCallAPI with a
 * tag string naming the request.
 */
class RetrofitListAPI() {
    companion object{

        //----------------- Products --------------------

        fun mpSellProductAPI (context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean){
            val call = createService(context).mp_sell_products(filter, "", "files_by_thumbnail_file_uuid,mp_product_options_by_product_uuid,files_by_mp_product_options",
                                                                "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "MPSellProduct", progress)
        }

        fun mpDetailsAPI (context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String?, progress: Boolean){
            // A null uuid throws NullPointerException before the service is created.
            val call = createService(context).mp_details(uuid!!,
                                                         "files_by_thumbnail_file_uuid,mp_product_options_by_product_uuid,files_by_mp_product_options,mp_stores_by_store_uuid,mp_group_buy_orders_by_product_uuid,files_by_mp_product_images")
            RetrofitCallAPI(context, callBack, call, "MPDetails", progress)
        }

        //----------------- Shopping Cart --------------------

        fun mpShoppingCartAPI(context: Context, callBack: RetrofitCallAPI.CallBack, progress: Boolean){

            // The residence and unit are read only after refreshUUID runs; reading them before it
            // would use the selection as it stood before the call.
            SetupActivity.refreshUUID(context)
            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID
            val user_profile_uuid = DHomeAccountController.profile.uuid.toString()

            // The unit clause is always written first and removed below if there is no unit, so
            // the replace has a fixed text to find.
            var filter = "((user_profile_uuid=" + user_profile_uuid
            filter += ") AND (residence_uuid=" + residence_uuid
            filter += ") AND (unit_uuid=" + unit_uuid
            filter += ") AND (status=open"
            filter += ") AND (deleted_at is null))"

            if(unit_uuid == "no_unit_uuid") {
                // The replace only matches if the pieces above keep their exact spacing and
                // parentheses; change either side and the unit clause is silently kept. Example:
                // "((user_profile_uuid=P) AND (residence_uuid=R) AND (unit_uuid=no_unit_uuid) AND
                // (status=open) AND (deleted_at is null))" becomes "((user_profile_uuid=P) AND
                // (residence_uuid=R) AND (status=open) AND (deleted_at is null))".
                filter = filter.replace(" AND (unit_uuid=" + unit_uuid + ")", "")
            }

            val call = createService(context).mp_shopping_cart(filter, "", "mp_order_products_by_order_uuid,mp_products_by_mp_order_products,mp_product_options_by_mp_order_products",
                "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "MPShoppingCart", progress)

        }

        fun mpAddCartAPI(context: Context, callBack: RetrofitCallAPI.CallBack, productUUID: String?, optionUUID: String?, progress: Boolean){
            SetupActivity.refreshUUID(context)
            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID

            val items = JSONObject()
            items.put("uuid", productUUID)
            // A null optionUUID removes the key, so the item is sent without "option_uuid".
            items.put("option_uuid", optionUUID)
            items.put("quantity", 1)

            val jsonObject = JSONObject()
            jsonObject.put("item", items)
            jsonObject.put("residence_uuid", residence_uuid)
            jsonObject.put("currency", "RM")

            if(unit_uuid == "no_unit_uuid") {
                // Android's JSONObject.put with a null value removes the key, so the body carries
                // no "unit_uuid" at all rather than a JSON null.
                jsonObject.put("unit_uuid", null)
            } else{
                jsonObject.put("unit_uuid", unit_uuid)
            }

            val jsonParse = JsonParser()
            // The org.json object is turned into a Gson JsonObject by a round trip through its
            // JSON text, because mp_add_cart is given the Gson tree.
            val inputObject = jsonParse.parse(jsonObject.toString())
            val finalObject = inputObject.asJsonObject

            val call = createService(context).mp_add_cart(finalObject)
            RetrofitCallAPI(context, callBack, call, "MPAddCart", progress)

        }

        fun mpEditCartAPI(context: Context, callBack: RetrofitCallAPI.CallBack, productUUID: String?, optionUUID: String?, quantity: Int?, progress: Boolean){
            SetupActivity.refreshUUID(context)
            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID

            val items = JSONObject()
            items.put("uuid", productUUID)
            items.put("option_uuid", optionUUID)
            // A null quantity leaves "quantity" out of the item instead of sending a number.
            items.put("quantity", quantity)

            val jsonObject = JSONObject()
            jsonObject.put("item", items)
            jsonObject.put("residence_uuid", residence_uuid)

            if(unit_uuid == "no_unit_uuid") {
                jsonObject.put("unit_uuid", null)
            } else{
                jsonObject.put("unit_uuid", unit_uuid)
            }

            val jsonParse = JsonParser()
            val inputObject = jsonParse.parse(jsonObject.toString())
            val finalObject = inputObject.asJsonObject

            val call = createService(context).mp_edit_cart(finalObject)
            RetrofitCallAPI(context, callBack, call, "MPEditCart", progress)

        }

        /**
         * Only one item is ever placed in the array, so the request always removes a single
         * product or option.
         */
        fun mpRemoveCartAPI(context: Context, callBack: RetrofitCallAPI.CallBack, productUUID: String?, optionUUID: String?, progress: Boolean){
            SetupActivity.refreshUUID(context)
            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID

            val jsonArrayItems = JSONArray()

            val items = JSONObject()
            items.put("uuid", productUUID)
            // A null optionUUID also reaches put, which drops the key, so both "" and null send no
            // "option_uuid".
            if (optionUUID != "") {
                items.put("option_uuid", optionUUID)
            }
            jsonArrayItems.put(items)


            // The body is only sent when the array holds at least one item.
            if (jsonArrayItems.length() > 0) {
                val jsonObject = JSONObject()
                jsonObject.put("items", jsonArrayItems)
                jsonObject.put("residence_uuid", residence_uuid)

                if (unit_uuid == "no_unit_uuid") {
                    jsonObject.put("unit_uuid", null)
                } else {
                    jsonObject.put("unit_uuid", unit_uuid)
                }

                val jsonParse = JsonParser()
                val inputObject = jsonParse.parse(jsonObject.toString())
                val finalObject = inputObject.asJsonObject

                val call = createService(context).mp_remove_cart(finalObject)
                RetrofitCallAPI(context, callBack, call, "MPRemoveCart", progress)
            }
        }

        //----------------- Upload File --------------------

        fun mpUploadAttachmentAPI(context: Context, callBack: RetrofitCallAPI.CallBack, uuid: String, filePart: MultipartBody.Part, progress: Boolean){
            val call = createService(context).mp_upload_attachment(uuid, uuid, filePart)
            RetrofitCallAPI(context, callBack, call, "MPUploadFile", progress)
        }

        //----------------- Sell Product --------------------

        fun mpSubmitSellProductrAPI(context: Context, callBack: RetrofitCallAPI.CallBack, jsonObject : JSONObject?, progress: Boolean){

            val jsonParse = JsonParser()
            // A null jsonObject becomes the text "null", which Gson parses to JsonNull, and
            // asJsonObject then throws IllegalStateException.
            val inputObject = jsonParse.parse(jsonObject.toString())
            val finalObject = inputObject.asJsonObject

            val call = createService(context).mp_submit_sell_product(finalObject)
            RetrofitCallAPI(context, callBack, call, "MPSubmitSellProduct", progress)
        }

        fun mpUpdateSellProductrAPI(context: Context, callBack: RetrofitCallAPI.CallBack, productUUID: String?, jsonObject : JSONObject?, progress: Boolean){

            val jsonParse = JsonParser()
            val inputObject = jsonParse.parse(jsonObject.toString())
            val finalObject = inputObject.asJsonObject

            // A null productUUID throws NullPointerException before the call is built.
            val call = createService(context).mp_update_sell_product(productUUID!!, finalObject)
            RetrofitCallAPI(context, callBack, call, "MPUpdateSellProduct", progress)

        }

        fun mpMarkSoldAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter: String?, progress: Boolean){
            val jsonObject = JSONObject()
            // The body sent is {"resource":[{"quantity":0}]}, applied to whatever the filter
            // selects.
            jsonObject.put("quantity", 0)

            val jsonArrayItems = JSONArray()
            jsonArrayItems.put(jsonObject)

            val JsonObjectPost = JSONObject()
            JsonObjectPost.put("resource", jsonArrayItems)


            val jsonParse = JsonParser()
            val inputObject = jsonParse.parse(JsonObjectPost.toString())
            val finalObject = inputObject.asJsonObject


            // A null filter throws NullPointerException here before any request is made.
            val call = createService(context).mp_mark_as_sold(filter!!, finalObject)
            RetrofitCallAPI(context, callBack, call, "MPMarkSold", progress)

        }

        fun mpRemoveSellProductAPI(context: Context, callBack: RetrofitCallAPI.CallBack, productUUID: String?, progress: Boolean){

            val utcCalendar = Calendar.getInstance()
            // Locale.US keeps the digits ASCII whatever the device language, and the UTC zone
            // makes 08:00 local time in UTC+8 go out as 00:00.
            val apiFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            apiFormat.timeZone = TimeZone.getTimeZone("UTC")
            val time = apiFormat.format(utcCalendar.getTime())

            val jsonObject = JSONObject()
            jsonObject.put("deleted_at", time)


            val jsonParse = JsonParser()
            val inputObject = jsonParse.parse(jsonObject.toString())
            val finalObject = inputObject.asJsonObject


            val call = createService(context).mp_remove_sell_product(productUUID!!, finalObject)
            RetrofitCallAPI(context, callBack, call, "MPRemoveProduct", progress)

        }

        //----------------- Checkout --------------------

        fun mpCheckOutAPI(context: Context, callBack: RetrofitCallAPI.CallBack, productArray: JSONArray?, progress: Boolean){
            SetupActivity.refreshUUID(context)
            val residence_uuid = HomeFragment.selectedResidenceUUID
            val unit_uuid = HomeFragment.selectedUnitUUID

            val jsonObject = JSONObject()
            jsonObject.put("residence_uuid", residence_uuid)
            // A null productArray drops "product_uuids" from the body.
            jsonObject.put("product_uuids", productArray)

            // Without a unit only the residence name is sent as the address; with one it is "unit,
            // residence", for example "A-3-1, Palm Court".
            if(unit_uuid == "no_unit_uuid") {
                jsonObject.put("unit_uuid", null)
                jsonObject.put("address", HomeFragment.selectedResidenceName)

            } else{
                jsonObject.put("unit_uuid", unit_uuid)
                jsonObject.put("address", HomeFragment.selectedUnitName + ", " +  HomeFragment.selectedResidenceName)

            }

            val jsonParse = JsonParser()
            val inputObject = jsonParse.parse(jsonObject.toString())
            val finalObject = inputObject.asJsonObject

            val call = createService(context).mp_checkout(finalObject)
            RetrofitCallAPI(context, callBack, call, "MPCheckOut", progress)

        }

        //----------------- My Orders --------------------

        fun mpPurchasesOrderAPI (context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean){
            val call = createService(context).
            mp_purchases_order(filter, "", "mp_order_products_by_order_uuid,mp_products_by_mp_order_products,mp_product_options_by_mp_order_products",
                "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "MPOrder", progress)
        }

        fun mpSellOrderAPI (context: Context, callBack: RetrofitCallAPI.CallBack, filter: String, progress: Boolean){
            val call = createService(context).
            mp_sell_order(filter, "", "mp_order_products_by_order_uuid,mp_products_by_mp_order_products,mp_product_options_by_mp_order_products",
                "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "MPOrder", progress)
        }

        //----------------- Country List --------------------

        fun countryListAPI(context: Context, callBack: RetrofitCallAPI.CallBack, filter : String, progress: Boolean){
            val call = createService(context).country(filter, "", "residences_by_residence_uuid,assistance_apps_by_assistance_app_uuid",
                "true", "0", "10000")
            RetrofitCallAPI(context, callBack, call, "CountryList", progress)
        }

        //----------------- User Create Account --------------------

        fun userCreateAccountAPI(context: Context, callBack: RetrofitCallAPI.CallBack,identifier: String,challenge: String,name: String
            ,phone: String,ic_number: String,passport: String, unit_uuid : String){

            val jsonObject = JSONObject()
            jsonObject.put("identifier", identifier)
            jsonObject.put("challenge", challenge)
            jsonObject.put("type", "userpass")
            jsonObject.put("name", name)
            jsonObject.put("country", "MY")
            jsonObject.put("phone", phone)
            jsonObject.put("ic_number", ic_number)
            jsonObject.put("passport_number", passport)
            if(unit_uuid == "no_unit_uuid") {
                jsonObject.put("unit_uuid", null)
            } else{
                jsonObject.put("unit_uuid", unit_uuid)
            }

            setErrorMessage(true)

            val jsonParse = JsonParser()
            val inputObject = jsonParse.parse(jsonObject.toString())
            val finalObject = inputObject.asJsonObject

            val call = createService(context).user_create_account(finalObject)
            // Progress is always shown for this request, since the function takes no progress
            // flag.
            RetrofitCallAPI(context, callBack, call, "UserCreateAccount", true)
        }

        //----------------- User Create OTP --------------------

        fun userCreateotpAPI(context: Context, callBack: RetrofitCallAPI.CallBack,phone: String){

            val jsonObject = JSONObject()
            jsonObject.put("phone", phone)

            setErrorMessage(true)

            val jsonParse = JsonParser()
            val inputObject = jsonParse.parse(jsonObject.toString())
            val finalObject = inputObject.asJsonObject

            val call = createService(context).user_create_otp(finalObject)
            // As with account creation, progress is always passed as true.
            RetrofitCallAPI(context, callBack, call, "UserCreateOTP", true)
        }

    }
}
