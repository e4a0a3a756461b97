/*
 * Holds one calendar day's name, day, month and year numbers, total date, weekend and block flags.
 */
package com.melvonix.dhome.v2.utils.calendar

class CalendarDayObject(
        var day: String,
        var dayNumber: Int,
        var monthNumber: Int,
        var yearNumber: Int,
        var totalDate: Long,
        var weekend: Boolean,
        var block: Boolean) {
}
