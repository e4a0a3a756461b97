package com.melvonix.dhome.marketplace.addproduct

import android.text.InputFilter
import android.text.Spanned

/**
 * Keeps a price field to digits with at most one decimal point and two decimals.
 */
class DecimalDigitsInputFilter : InputFilter {

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length)
        if (result.isEmpty()) return null
        return if (Regex("^[0-9]*(\\.[0-9]{0,2})?$").matches(result)) null else ""
    }
}
