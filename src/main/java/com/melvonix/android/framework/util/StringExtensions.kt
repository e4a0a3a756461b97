/*
 * Parses strings into Dates with a pattern, returning null instead of throwing when the text does
 * not match.
 */
package com.melvonix.android.framework.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun String.toDate(format: String, timeZone: TimeZone = TimeZone.getDefault(), locale: Locale = Locale.getDefault()): Date? {
    val dateFormatter = SimpleDateFormat(format, locale)
    // The zone decides how parsed fields without an offset map to an instant.
    dateFormatter.timeZone = timeZone
    return try {
        dateFormatter.parse(this)
    } catch(e: ParseException) {
        // Only ParseException is caught; an invalid pattern throws IllegalArgumentException from
        // the constructor.
        null
    }
}

fun String.toUTCDate(format: String): Date? {
    val timeZone = TimeZone.getTimeZone("UTC")
    // Locale.US keeps month and day names parsing the same on any device locale.
    return this.toDate(format, timeZone = timeZone, locale = Locale.US)
}
