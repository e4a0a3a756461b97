/*
 * Copies a spinner choice into an EditText as the ID at the same position in dropdownID, so that
 * list must line up with the adapter's items.
 */
package com.melvonix.dhome.v2.createform

import android.view.View
import android.widget.AdapterView
import android.widget.EditText

class DropDownItemSelectedListener(
    private val editText: EditText,
    private val dropdownID: ArrayList<String>
) : AdapterView.OnItemSelectedListener{

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        editText.setText(dropdownID[position])
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
}
