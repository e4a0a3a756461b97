package com.melvonix.dhome.v2.retrofitv2

import android.content.Context
import com.melvonix.dhome.SetupActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.google.gson.JsonParser
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Market place, cart, order and cashless request methods, each building a JSON
// body and queuing a call.
class RetrofitListAPI {

    companion object {

        /**
         * Sends one item (uuid, option uuid, quantity) with the current residence and unit
         * selection. It uses getClient, not the market place client the cashless calls use.
         */
        fun mpUpdateCartAPI(context: Context, callBack: MarketPlaceCallAPI.CallBack,uuid:String,option_uuid : String, quantity:Int) {
            // Called before the HomeFragment selection fields are read below.
            SetupActivity.refreshUUID(context)

            val selectedResidenceUUID: String? = HomeFragment.selectedResidenceUUID
            val selectedUnitUUID: String? = HomeFragment.selectedUnitUUID

            val json = JSONObject()
            try {
                val item = JSONObject()
                with(item){
                    put("uuid", uuid)
                    put("option_uuid",option_uuid)
                    put("quantity",quantity)
                }

                json.put("item",item)
                with(json){
                    // This value only stands if the check below sends it again; that check decides
                    // the final unit_uuid.
                    put("unit_uuid",selectedUnitUUID)
                    // If no residence is selected, the null removes this key instead of sending a
                    // JSON null.
                    put("residence_uuid",selectedResidenceUUID)

                    // The "no_unit_uuid" marker becomes null here, and org.json's put with a null
                    // value removes the key, so no unit_uuid is sent at all. This overrides the
                    // value put two lines above.
                    if (selectedUnitUUID == "no_unit_uuid") put("unit_uuid",null)
                    else put("unit_uuid",selectedUnitUUID)

                }
            } catch (e: JSONException) {
                // JSON errors are only logged, and the request still goes out with whatever keys
                // were already put.
                e.printStackTrace()
            }

            val ri = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)

            // The org.json body is turned into a Gson JsonObject for the call, so a body that ends
            // up empty is sent as {}.
            val finale = JsonParser().parse(json.toString()).asJsonObject
            val call = ri.update_cart(finale)
            // MarketPlaceCallAPI is given null in its second argument and "UpdateCart" as the name
            // of this request.
            MarketPlaceCallAPI(context, null, callBack, call, "UpdateCart")

        }

        fun mpCheckOutAPI(context: Context, callBack: MarketPlaceCallAPI.CallBack) {
            SetupActivity.refreshUUID(context)

            val json = JSONObject()

            with(json){
                put("residence_uuid",HomeFragment.selectedResidenceUUID)
                put("address",HomeFragment.selectedResidenceName)

                // Same marker rule as in mpUpdateCartAPI: with "no_unit_uuid" or a null unit, the
                // unit_uuid key is left out.
                if (HomeFragment.selectedUnitUUID == "no_unit_uuid") put("unit_uuid",null)
                else put("unit_uuid",HomeFragment.selectedUnitUUID)
            }


            val ri = RetrofitClient.getClient(context).create(RetrofitInterface::class.java)

            val finale = JsonParser().parse(json.toString()).asJsonObject
            val call = ri.checkout_cart(finale)
            MarketPlaceCallAPI(context, null, callBack, call, "CheckOut")

        }


        fun mpCashlessTermListAPI(context: Context,callBack: RetrofitCallAPI.CallBack,uuid:String?,progress:Boolean){
            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            // A null uuid throws before any call is built or queued, so callers must pass a
            // category uuid.
            val call = when(uuid){
                null -> {
                    throw NullPointerException()
                }
                else -> ri.mp_get_school_terms_by_category_uuid(uuid, "true")
            }
            // The progress flag is passed on with the request name to RetrofitCallAPI for each
            // cashless call.
            RetrofitCallAPI(context,callBack,call,"GetTermList",progress)

        }

        fun mpCashlessYearListAPI(context: Context,callBack: RetrofitCallAPI.CallBack,uuid:String?,progress:Boolean){
            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            val call = when (uuid) {
                null -> {
                    throw NullPointerException()
                }
                else -> ri.mp_get_school_year_by_category_uuid(uuid, "true")
            }
            RetrofitCallAPI(context,callBack,call,"GetYearList",progress)


        }

        fun mpCashlessCategoryListAPI(context: Context,callBack: RetrofitCallAPI.CallBack,progress: Boolean,pageNo:Int){
            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            // A missing residence throws here. The field is read again for the call, and the !!
            // guards that second read.
            val call = when(HomeFragment.selectedResidenceUUID){
                null -> {
                    throw NullPointerException()
                }
                else -> ri.mp_category_list(HomeFragment.selectedResidenceUUID!!,pageNo.toString(),"true")
            }
            RetrofitCallAPI(context,callBack,call,"GetCategoryList",progress)

        }

        fun mpCashlessProductListAPI(
            context: Context,
            callBack: RetrofitCallAPI.CallBack,
            category: String,
            yearID: String,
            type : String,
            startDate : String,
            endDate : String,
            term : String,
            progress : Boolean
        ){

            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            // Only "term" and "month" use the term endpoint. Every other type goes to
            // mp_product_list, which takes startDate in two argument positions.
            if(type == "term" || type == "month"){
                val call = when(HomeFragment.selectedResidenceUUID){
                    null -> {
                        throw NullPointerException()
                    }
                    else -> ri.mp_product_list_term(HomeFragment.selectedResidenceUUID!!,category,yearID,type,startDate,endDate,term)
                }
                RetrofitCallAPI(context,callBack,call,"GetProductList",progress)

            }else{
                val call = when(HomeFragment.selectedResidenceUUID){
                    null -> {
                        throw NullPointerException()
                    }
                    else -> ri.mp_product_list(HomeFragment.selectedResidenceUUID!!,category,yearID,type,startDate,startDate,endDate,term)
                }
                RetrofitCallAPI(context,callBack,call,"GetProductList",progress)

            }


        }


        fun mpCashlessProductDetailsAPI(context: Context,callBack: RetrofitCallAPI.CallBack,id:String,progress: Boolean){
            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            val call = ri.mp_product_details(id)
            RetrofitCallAPI(context,callBack,call,"GetProductDetails",progress)

        }

        fun mpCashlessCreateOrderAPI(context: Context,callBack: RetrofitCallAPI.CallBack,body:JSONObject,progress: Boolean){

            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)
            // The caller's org.json body is reserialised into Gson's JsonObject, the body type
            // these calls take.
            val bodyJsons = JsonParser().parse(body.toString()).asJsonObject
            val call = ri.mp_order_create(bodyJsons)
            RetrofitCallAPI(context,callBack,call,"CreateOrder",progress)

        }

        fun mpCheckCartAPI(context: Context,callBack: RetrofitCallAPI.CallBack,bodyJson:JSONObject,progress: Boolean){
            val finale = JsonParser().parse(bodyJson.toString()).asJsonObject

            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            val call = ri.mp_cart_check(finale)
            RetrofitCallAPI(context,callBack,call,"CheckCart",progress)

        }

        fun mpClearCartAPI(context: Context,callBack: RetrofitCallAPI.CallBack,bodyJson:JSONObject,progress: Boolean){
            val finale = JsonParser().parse(bodyJson.toString()).asJsonObject

            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            val call = ri.mp_cart_clear(finale)
            RetrofitCallAPI(context,callBack,call,"ClearCart",progress)

        }

        fun mpAddCartAPI(context: Context,callBack: RetrofitCallAPI.CallBack,bodyJson:JSONObject,progress: Boolean){
            val finale = JsonParser().parse(bodyJson.toString()).asJsonObject

            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            val call = ri.mp_cart_add(finale)
            RetrofitCallAPI(context,callBack,call,"AddCart",progress)

        }

        fun mpEditCartAPI(context: Context,callBack: RetrofitCallAPI.CallBack,bodyJson:JSONObject,progress: Boolean){
            val finale = JsonParser().parse(bodyJson.toString()).asJsonObject

            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            val call = ri.mp_cart_edit(finale)
            RetrofitCallAPI(context,callBack,call,"EditCart",progress)
        }

        fun mpDeleteCartAPI(context: Context,callBack: RetrofitCallAPI.CallBack,bodyJson:JSONObject,progress: Boolean){
            val finale = JsonParser().parse(bodyJson.toString()).asJsonObject

            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            val call = ri.mp_delete_add(finale)
            RetrofitCallAPI(context,callBack,call,"DeleteProductCart",progress)
        }

        fun mpCartListAPI(context: Context,callBack: RetrofitCallAPI.CallBack,progress: Boolean){
            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            // Both the residence and the parent selection must be set, or this throws before
            // queuing. The !! below repeat the check on the same fields.
            val residenceID = when(HomeFragment.selectedResidenceUUID){
                null -> throw NullPointerException()
                else -> HomeFragment.selectedResidenceUUID
            }

            val parentID = when(HomeFragment.selectedUUID){
                null -> throw NullPointerException()
                else -> HomeFragment.selectedUUID
            }

            val call = ri.mp_cart_list(residenceID!!,parentID!!,"true")
            RetrofitCallAPI(context,callBack,call,"ListCart",progress)

        }

        fun mpOrderCheckOutAPI(context: Context,callBack: RetrofitCallAPI.CallBack,progress:Boolean){

            val json = JSONObject()

            with(json){
                // Neither field is checked for null here, so a missing selection drops its key
                // from the body instead of throwing.
                put("parentUuid",HomeFragment.selectedUUID)
                put("residenceUuid",HomeFragment.selectedResidenceUUID)
            }

            val finale = JsonParser().parse(json.toString()).asJsonObject

            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            val call = ri.mp_order_checkout(finale)
            RetrofitCallAPI(context,callBack,call,"OrderCheckout",progress)

        }

        fun mpOrderDetailsAPI(context: Context,callBack: RetrofitCallAPI.CallBack,orderID:String,progress:Boolean){
            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)

            val call = ri.mp_order_details(orderID)
            RetrofitCallAPI(context,callBack,call,"GetOrderDetails",progress)

        }

        fun mpExcludeDateAPI(context: Context,callBack: RetrofitCallAPI.CallBack,progress: Boolean){

            val ri = RetrofitClient.getMarketPlaceClient(context).create(RetrofitInterface::class.java)


            // Throws when no residence is selected, like the other residence-based lookups.
            val residenceID = when(HomeFragment.selectedResidenceUUID){
                null -> throw NullPointerException()
                else -> HomeFragment.selectedResidenceUUID
            }

            val call = ri.mp_exclude_days(residenceID!!)
            RetrofitCallAPI(context,callBack,call,"GetExcludeDate",progress)

        }




        /**
         * The order uuids are sent as given, and an empty array is not rejected here.
         */
        fun cashlessInitAPI(context: Context,callBack: RetrofitCallAPI.CallBack,array:JSONArray,progress: Boolean){

            val json = JSONObject()

            with(json){
                put("orderUuids",array)
                // The channel is always "Android" for this client.
                put("channel","Android")
            }

            val finale = JsonParser().parse(json.toString()).asJsonObject

            // The cashless payment calls use createService, not the market place client used by
            // the cart and order calls.
            val ri = createService(context)

            val call = ri.cashless_init(finale)
            RetrofitCallAPI(context,callBack,call,"CashlessInit",progress)

        }

        /**
         * Only the merchant reference is sent to verify a payment.
         */
        fun cashlessVerifyAPI(context: Context,callBack: RetrofitCallAPI.CallBack,ord_mercref:String,progress: Boolean){
            val json = JSONObject()

            with(json){
                put("ord_mercref",ord_mercref)
            }

            val finale = JsonParser().parse(json.toString()).asJsonObject

            val ri = createService(context)

            val call = ri.cashless_verify(finale)
            RetrofitCallAPI(context,callBack,call,"CashlessVerify",progress)

        }

        /**
         * The status string is passed through unchecked.
         */
        fun cashlessUpdateAPI(context: Context,callBack: RetrofitCallAPI.CallBack,ord_mercref:String,status:String,progress: Boolean){
            val json = JSONObject()

            with(json){
                put("ord_mercref",ord_mercref)
                put("status",status)
            }

            val finale = JsonParser().parse(json.toString()).asJsonObject

            val ri = createService(context)

            val call = ri.cashless_update(finale)
            RetrofitCallAPI(context,callBack,call,"CashlessUpdate",progress)

        }

    }

}
