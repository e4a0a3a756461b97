/*
 * Orders dates newest first: a later first date gives -1, an earlier one 1, equal dates 0.
 */
package com.melvonix.android.dhome.data

import java.util.Comparator
import java.util.Date

internal object AnnouncementDateComparator : Comparator<Date> {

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
