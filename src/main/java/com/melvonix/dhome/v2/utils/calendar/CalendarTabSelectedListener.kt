/*
 * Keeps CalendarDialog's AM/PM state in step with the tab bar. Each selection records the tab
 * position, which the time click listeners later read to convert hours, then darkens the chosen
 * tab's label, greys the other and redraws the range clock.
 */
package com.melvonix.dhome.v2.utils.calendar

import com.melvonix.dhome.R
import com.google.android.material.tabs.TabLayout

class CalendarTabSelectedListener internal constructor() : TabLayout.OnTabSelectedListener {
    override fun onTabReselected(tab: TabLayout.Tab) {

    }

    override fun onTabUnselected(tab: TabLayout.Tab) {

    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        // Positions other than 0 and 1 are still recorded but change no colours.
        CalendarDialog.setCurrentTab(tab.position)
        when (tab.position) {
            0 -> {
                CalendarDialog.tabText1!!.setTextColor(CalendarDialog.context.resources.getColor(R.color.blackColor))
                CalendarDialog.tabText2!!.setTextColor(CalendarDialog.context.resources.getColor(R.color.darkgreyColor))
                CalendarDialog.refreshRangeClock()
            }
            1 -> {
                CalendarDialog.tabText1!!.setTextColor(CalendarDialog.context.resources.getColor(R.color.darkgreyColor))
                CalendarDialog.tabText2!!.setTextColor(CalendarDialog.context.resources.getColor(R.color.blackColor))
                CalendarDialog.refreshRangeClock()
            }
        }
    }
}
