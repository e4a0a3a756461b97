/*
 * Sorts dates in descending order, so a later first date returns -1 and an earlier one 1.
 */
package com.melvonix.android.dhome.data

import java.util.Comparator
import java.util.Date

internal object HistoryDateComparator : Comparator<Date> {
    override fun compare(d1: Date, d2: Date): Int {
        return if (d1 > d2) {
            -1
        } else if (d1 < d2) {
            1
        } else {
            0
        }
    }
}
