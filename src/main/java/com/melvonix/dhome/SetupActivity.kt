package com.melvonix.dhome

import android.content.Context
import android.util.Log
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.sqlite.DBOthers

/**
 * Only its companion is used: the analytics events and the copy of the stored unit selection into
 * HomeFragment's companion.
 */
class SetupActivity : DHomeBaseActivity() {

    companion object {

        /**
         * Records an analytics event under [name]; here the event is written to the log.
         */
        fun logEvent(context: Context?, name: String) {
            Log.d("SetupActivity", "event $name")
        }

        /**
         * Copies the selected membership, residence, unit, block and floor and the unit's
         * permissions stored in DBOthers into HomeFragment's companion. A permission stored as "0"
         * is false; any other value is true.
         */
        fun refreshUUID(context: Context?) {
            if (context == null) return
            val dbOthers = DBOthers(context)
            HomeFragment.selectedUUID = dbOthers.getRecord("selectedUUID")
            HomeFragment.selectedResidenceUUID = dbOthers.getRecord("selectedResidenceUUID")
            HomeFragment.selectedResidenceName = dbOthers.getRecord("selectedResidenceName")
            HomeFragment.selectedUnitUUID = dbOthers.getRecord("selectedUnitUUID")
            HomeFragment.selectedUnitName = dbOthers.getRecord("selectedUnitName")
            HomeFragment.selectedBlockUUID = dbOthers.getRecord("selectedBlockUUID")
            HomeFragment.selectedBlockName = dbOthers.getRecord("selectedBlockName")
            HomeFragment.selectedFloorUUID = dbOthers.getRecord("selectedFloorUUID")
            HomeFragment.selectedFloorName = dbOthers.getRecord("selectedFloorName")
            HomeFragment.permissionManageVisitor = dbOthers.getRecord("permissionManageVisitor") != "0"
            HomeFragment.permissionManageBill = dbOthers.getRecord("permissionManageBill") != "0"
            HomeFragment.permissionManageUtility = dbOthers.getRecord("permissionManageUtility") != "0"
            HomeFragment.permissionManageBooking = dbOthers.getRecord("permissionManageBooking") != "0"
            HomeFragment.permissionManageHousehold = dbOthers.getRecord("permissionManageHousehold") != "0"
            dbOthers.close()
        }
    }
}
