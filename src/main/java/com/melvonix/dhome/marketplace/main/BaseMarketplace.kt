/*
 * Shared helpers for an Android marketplace: tagged Logcat output, a single replaceable toast,
 * date-string reformatting, price formatting with an "RM" prefix, and turning a status response
 * into a success flag. The toast helper keeps one Toast in a field, so each new message cancels
 * the previous one. errorMessage routes failed responses through that toast helper. The date
 * helpers return the input string unchanged when it fails to parse.
 */
package com.melvonix.dhome.marketplace.main

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.melvonix.dhome.v2.retrofitv2.RetrofitDataPOJOStatus
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.StringTokenizer
import java.util.TimeZone

object BaseMarketplace {

    fun showLog(getContext: Context, type: String, log: String?){
        // Any type containing "Response" is dropped before anything is written.
        if(type.contains("Response")){
            return
        }
        try{
            // Pad the type to a 25-character column before the log text
            var number: Int = 25
            var nullCharacter: String = "                         "
            val logText: String? = if(!log.isNullOrEmpty()){
                log
            }else{
                "Empty Log"
            }
            number -= type.length
            // Example: type "Price" (5 characters) gets 20 spaces. A type longer than 25
            // characters makes number negative, so substring throws, and the catch logs an "Error
            // Log" entry instead.
            nullCharacter = nullCharacter.substring(0,number)
            Log.i("MyLog", "${type}${nullCharacter}${logText}")
        }catch (e: Exception){
            showLog(getContext, "Error Log", "Error : ${type} - ${log} || ${e.message}")
        }
    }

    /**
     * Holds the last toast shown so the next call can cancel it. The field is cleared even when
     * the new message is filtered out and nothing replaces it.
     */
    var toast: Toast? = null
    fun showToastMessage(context: Context, message: String) {
        if(toast != null){
            toast!!.cancel()
            toast = null
        }
        // Messages about missing fields or UUIDs are not shown to the user
        if(!message.toLowerCase().contains("following") && !message.toLowerCase().contains("missing") && !message.toLowerCase().contains("uuid")) {
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
            toast!!.show()
        }
    }

    fun changeTime(date: String, pattern: String): String {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // Input is read as UTC, while the output formatter below uses the device's default zone,
        // so the printed time is shifted from UTC to local time.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"))
        var newDate: Date? = null
        try {
            newDate = dateFormat.parse(date)
        }catch (e: ParseException){
            e.printStackTrace()
        }
        val simpleDateFormat = SimpleDateFormat(pattern, Locale.US)
        // If parsing failed, newDate is null and the elvis operator returns the original string
        // unformatted.
        return simpleDateFormat.format(newDate ?: return date)
    }

    fun changeTimeNormal(date: String, pattern: String): String {
        // Unlike changeTime, no zone is set here, so parsing and printing both use the device zone
        // and the time is not shifted.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var newDate: Date? = null
        try {
            newDate = dateFormat.parse(date)
        }catch (e: ParseException){
            e.printStackTrace()
        }
        val simpleDateFormat = SimpleDateFormat(pattern, Locale.US)
        return simpleDateFormat.format(newDate ?: return date)
    }

    fun changeTime2(date: String, pattern: String): String {
        // Expects 12-hour input with an AM/PM marker, for example "05/03/2021 02:15:00 PM", read
        // as UTC.
        val dateFormat = SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa", Locale.US)
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"))
        var newDate: Date? = null
        try {
            newDate = dateFormat.parse(date)
        }catch (e: ParseException){
            e.printStackTrace()
        }
        val simpleDateFormat = SimpleDateFormat(pattern, Locale.US)
        return simpleDateFormat.format(newDate ?: return date)
    }

    fun changePriceValue(price: String): String{
        var text: String = price
        try {
            // A single decimal digit gets a trailing zero; no decimal part gets ".00"
            val st = StringTokenizer(price, ".")
            // Trace: "12.5" has the second token "5", so it becomes "12.50". "12" has no second
            // token, so nextToken throws and the catch makes it "12.00". An empty string becomes
            // "0.00".
            st.nextToken()
            val leftString = st.nextToken()
            if(leftString.length == 1){
                text = "$text" + "0"
            }
        }catch (e: Exception){
            text = if (text.isNotEmpty()){
                "$text" + ".00"
            }else{
                "0.00"
            }
        }
        // Non-numeric text makes toFloat throw outside the try. String.format uses the default
        // locale, so the decimal separator follows the device setting.
        return "RM" + String.format("%.2f", text.toFloat())
    }

    fun changePriceValueWithoutRM(price: String): String{
        var text: String = price
        try {
            val st = StringTokenizer(price, ".")
            st.nextToken()
            val leftString = st.nextToken()
            if(leftString.length == 1){
                text = "$text" + "0"
            }
        }catch (e: Exception){
            text = if (text.isNotEmpty()){
                "$text" + ".00"
            }else{
                "0.00"
            }
        }
        // Same padding and formatting as changePriceValue, only without the "RM" prefix.
        return String.format("%.2f", text.toFloat())
    }

    fun errorMessage(context: Context, data: RetrofitDataPOJOStatus?): Boolean{
        if(data != null){
            // success must be exactly true. A null value counts as failure.
            return if(data.success == true){
                true
            }else {
                val str = data.message ?: "Failed to get response"
                // Messages of four characters or fewer, or containing "params", "error" or "card",
                // return false with no toast. Any other message is still checked by
                // showToastMessage's own filter.
                if (str.length > 4) {
                    if (!str.toLowerCase().contains("params") && !str.toLowerCase().contains("error") && !str.toLowerCase().contains("card")) {
                        showToastMessage(
                            context, str
                        )
                    }
                }

                false
            }
        }else{
            // A null response shows this toast and then falls through to return false.
            showToastMessage(context, "Failed to get response")
        }
        return false
    }

}
