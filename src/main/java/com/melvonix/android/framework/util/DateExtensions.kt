/*
 * Extension helpers on Date that pin a time of day, compare calendar days and format. Calendar
 * does the work in the default time zone.
 */
package com.melvonix.android.framework.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun Date.withTime(hour: Int, minute: Int, second: Int): Date {
    val calendar = Calendar.getInstance()
    calendar.time = this
    calendar[Calendar.HOUR_OF_DAY] = hour
    calendar[Calendar.MINUTE] = minute
    calendar[Calendar.SECOND] = second
    // Zeroing milliseconds lets startOfDay values compare exactly.
    calendar[Calendar.MILLISECOND] = 0
    return calendar.time;
}

fun Date.startOfDay(): Date {
    return this.withTime(0, 0, 0)
}

val Date.isToday: Boolean
    get() = this.startOfDay().time == Date().startOfDay().time

fun Date.daysSince(anotherDate: Date): Int {
    // Both dates snap to midnight first, so 23:00 on one day to 01:00 two days later gives 2. An
    // earlier receiver gives a negative count.
    return ((this.startOfDay().time - anotherDate.startOfDay().time) / 1000 / 86400).toInt()
}

fun Date.stringWithFormat(format: String, locale: Locale = Locale.getDefault()): String {
    var dateFormatter = SimpleDateFormat(format, locale)

    return dateFormatter.format(this)
}
