package com.melvonix.dhome.v2.utils.calendar

/**
 * One day cell of the week strip (CalendarAdapter): its weekday name, its day number and
 * whether it is the picked day.
 */
class CalendarObject(
        var name: String,
        var number: Int,
        var selected: Boolean,
        var year: Int,
        var monthOfYear: Int,
        var dayOfMonth: Int) {
}
