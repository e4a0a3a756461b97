package com.melvonix.dhome.v2.parking.kpark.lpr

import android.annotation.SuppressLint
import android.content.Context

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The token lives in the private "pref_parking" preferences file.
 */
object ParkingUtil {
    private var PREF_PARKING = "pref_parking"
    private var KB_TOKEN = "kb_token"

    fun getKBToken(context: Context): String {
        val pref = context.getSharedPreferences(PREF_PARKING, Context.MODE_PRIVATE)
        // Returns an empty string when no token has been saved.
        return pref.getString(KB_TOKEN, "")!!
    }

    /**
     * commit() writes synchronously, so the token is stored before this returns.
     */
    @SuppressLint("ApplySharedPref")
    fun saveKBToken(context: Context, token: String) {
        val pref = context.getSharedPreferences(PREF_PARKING, Context.MODE_PRIVATE)
        val navEditPref = pref.edit()
        navEditPref.putString(KB_TOKEN, token)
        navEditPref.commit()

    }

    @SuppressLint("ApplySharedPref")
    fun rmoveKBToken(context: Context) {
        val pref = context.getSharedPreferences(PREF_PARKING, Context.MODE_PRIVATE)
        val navEditPref = pref.edit()
        navEditPref.remove(KB_TOKEN)
        navEditPref.commit()
    }




    /**
     * Turns "yyyy-MM-dd HH:mm:ss" into a 12-hour display, so a time of 14:05:00 shows as 02:05 PM
     * followed by the date. Empty input returns "", and text in another format comes back as
     * given. The output uses the default locale.
     */
    fun changeDateFormat(dateString: String) : String?{
        var date_data: String? =""
        val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val dateFormat = SimpleDateFormat("hh:mm aa dd MMM yy")
        var d : Date? = null
        if (dateString.isNotEmpty()) {
            try {
                d = timeFormat.parse(dateString)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            date_data = dateFormat.format(d ?: return dateString)
        }
        return date_data
    }
    /**
     * Parses the same input format but keeps only the day, the month and a two-digit year. Text in
     * another format comes back as given.
     */
    fun getDateOnly(dateString: String): String? {
        var date_data: String? =""
        val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val dateFormat = SimpleDateFormat("dd MMM yy")
        var d : Date? = null
        if (dateString.isNotEmpty() ) {
            try {
                d = timeFormat.parse(dateString)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            date_data = dateFormat.format(d ?: return dateString)
        }
        return date_data
    }

}
