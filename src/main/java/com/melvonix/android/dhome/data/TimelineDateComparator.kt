/*
 * Puts newer dates before older ones by returning -1 when the first date is later.
 */
package com.melvonix.android.dhome.data

import java.util.Comparator
import java.util.Date

internal object TimelineDateComparator : Comparator<Date> {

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
