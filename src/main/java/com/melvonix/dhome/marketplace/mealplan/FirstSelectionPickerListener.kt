/*
 * Writes the UUID at the picker's new index into a shared Ref.ObjectRef box, so whoever holds the
 * box reads the latest scrolled-to choice.
 */
package com.melvonix.dhome.marketplace.mealplan

import android.widget.NumberPicker

import kotlin.jvm.internal.Ref

class FirstSelectionPickerListener(private val firstSelection: Ref.ObjectRef<String?>,
                                   private val dataArrayUUID: Array<String?>) :
    NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal : Int, newVal : Int) {
        firstSelection.element = dataArrayUUID[newVal]!!
    }
}
