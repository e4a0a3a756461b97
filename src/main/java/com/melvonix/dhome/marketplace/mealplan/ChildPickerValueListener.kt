/*
 * Records the UUID at the picker's new index on the owning dropdown listener, which holds it until
 * the choice is confirmed.
 */
package com.melvonix.dhome.marketplace.mealplan

import android.widget.NumberPicker

class ChildPickerValueListener(private val owner: ChildDropdownListener,
                               private val dataArrayUUID: Array<String?>) :
    NumberPicker.OnValueChangeListener {
    override fun onValueChange(picker: NumberPicker, oldVal : Int, newVal : Int) {
        owner.pickedChildUUID = dataArrayUUID[newVal]!!
    }
}
