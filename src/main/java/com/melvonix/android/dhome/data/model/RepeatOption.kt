/*
 * Models how often something repeats: once, or on chosen weekdays, each with a name, a short name
 * and a Calendar day constant. The companion holds preset day lists, builds a localized title from
 * a selection and parses stored enum names back into options.
 */
package com.melvonix.android.dhome.data.model

import android.content.Context
import com.melvonix.dhome.data.R
import java.util.Calendar

/**
 * ONE_TIME uses 0 as its day value, which matches no Calendar day constant.
 */
enum class RepeatOption(val value: String, var abbreviatedValue: String = "", val valueOfDay: Int = Calendar.SATURDAY) {
    ONE_TIME("One Time", "One Time", 0),
    MONDAY("Monday", "Mon", Calendar.MONDAY),
    TUESDAY("Tuesday", "Tue", Calendar.TUESDAY),
    WEDNESDAY("Wednesday", "Wed", Calendar.WEDNESDAY),
    THURSDAY("Thursday", "Thu", Calendar.THURSDAY),
    FRIDAY("Friday", "Fri", Calendar.FRIDAY),
    SATURDAY("Saturday", "Sat", Calendar.SATURDAY),
    SUNDAY("Sunday", "Sun", Calendar.SUNDAY);

    companion object {
        val weekdays = arrayListOf(MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY)
        val weekends = arrayListOf(SATURDAY, SUNDAY)
        val everyday = arrayListOf(MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY)

        /**
         * List equality is order-sensitive, so a selection only gets a preset title when its days
         * match the preset in the same order.
         */
        fun getLocalizedTitleFromSelection(context: Context, repeatOptions: ArrayList<RepeatOption>) = when {
            repeatOptions == weekdays -> context.getString(R.string.repeat_weekdays)
            repeatOptions == weekends -> context.getString(R.string.repeat_weekends)
            repeatOptions == everyday -> context.getString(R.string.repeat_everyday)
            // For [MONDAY, WEDNESDAY] the format argument is "Mon, Wed"; an empty list, or one
            // containing ONE_TIME, gets the one-time title.
            repeatOptions.contains(ONE_TIME).not() && repeatOptions.isEmpty().not() -> context.getString(R.string.repeat_option_selection, repeatOptions.map { it.abbreviatedValue }.joinToString())
            else -> context.getString(R.string.repeat_one_time)
        }

        /**
         * Splits on ", " and on ",", so "MONDAY, TUESDAY" and "MONDAY,TUESDAY" both give [MONDAY,
         * TUESDAY]; null gives an empty list.
         */
        fun repeatOptionsFromString(repeatOptionsString: String? = ONE_TIME.toString()): ArrayList<RepeatOption> {
            val repeatOptions = ArrayList<RepeatOption>()
            repeatOptionsString?.split(", ")?.map { it.split(",") }?.flatten()?.forEach {
                try {
                    repeatOptions.add(valueOf(it))
                } catch (exception: Exception) {
                    // Unknown names are skipped
                }
            }
            return repeatOptions
        }
    }
}
