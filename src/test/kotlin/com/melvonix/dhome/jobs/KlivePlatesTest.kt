/*
 * Covers car plates managed through the Parking tile when the residence's parking_feature_enabled
 * column is on, with the limit per unit taken from carplate_per_unit. Each test writes these
 * columns through JobSteps.residence before sign-in, then drives the list, add and edit screens.
 * Adding a plate and saving an edit both pass through code verification. Before the second code,
 * the last code sent is read so that enterCode can tell the new code from the old one.
 */
package com.melvonix.dhome.jobs

import android.widget.Switch
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.Resident
import com.melvonix.dhome.jobs.JobSteps.click
import com.melvonix.dhome.jobs.JobSteps.enterCode
import com.melvonix.dhome.jobs.JobSteps.residence
import com.melvonix.dhome.jobs.JobSteps.rows
import com.melvonix.dhome.jobs.JobSteps.view
import com.melvonix.dhome.server
import com.melvonix.dhome.v2.edit.EditUserProfileVerifyActivity
import com.melvonix.dhome.v2.listlicenseplate.ListLicensePlateActivity
import com.melvonix.dhome.v2.parking.klive.AddCarplateActivity
import com.melvonix.dhome.v2.parking.klive.EditCarplateActivity
import com.melvonix.dhome.v2.parking.klive.ListCarplateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Plates kept on the main server (the residence's parking_feature_enabled), from the dashboard's Parking tile. */
@RunWith(AppTestRunner::class)
class KlivePlatesTest {
    /**
     * Signs in, opens Parking, and returns the list once the seed plate WXY1234 shows, that is,
     * once the unit's plates have loaded.
     */
    private fun openParking(): ListCarplateActivity {
        AppDriver.signIn()
        AppDriver.open("Parking")
        val list = AppDriver.waitFor<ListCarplateActivity>()
        AppDriver.settleUntil { "WXY1234" in AppDriver.texts() }
        return list
    }

    @Test
    fun addEditAndRemoveAPlate() {
        // A limit of 3 per unit leaves room for a second plate beside the seed one.
        residence("parking_feature_enabled" to true, "carplate_per_unit" to 3)
        AppDriver.signIn()
        // The account's plate row lists the unit's plates.
        AppDriver.openTab("Account")
        AppDriver.open("Car plates")
        AppDriver.waitFor<ListLicensePlateActivity>()
        AppDriver.settleUntil { "WXY1234" in AppDriver.texts() }
        // The account's plate list is left with back, and the Home tab is opened again to reach
        // the Parking tile.
        AppDriver.back()
        AppDriver.openTab("Home")
        AppDriver.open("Parking")
        AppDriver.waitFor<ListCarplateActivity>()
        AppDriver.settleUntil { "WXY1234" in AppDriver.texts() }

        click(R.id.addButton)
        AppDriver.waitFor<AddCarplateActivity>()
        // The plate is typed with a space, but both the list and the store hold ABC123.
        AppDriver.type(R.id.carplateValue, "ABC 123")
        click(R.id.typeFrameLayout)
        AppDriver.clickText("Resident vehicle")
        click(R.id.addButton)
        AppDriver.waitFor<EditUserProfileVerifyActivity>()
        // null as the old code accepts any code sent to the phone, which is enough here because no
        // code has been sent yet in this test.
        enterCode(Resident.PHONE, null, R.id.submitButton)
        AppDriver.waitFor<ListCarplateActivity>()
        AppDriver.settleUntil { "ABC123" in AppDriver.texts() }
        assertEquals(JobSteps.UNIT, rows("car_plate_numbers", "car_plate_no", "ABC123").single().get("unit_uuid").asString)

        AppDriver.clickText("WXY1234")
        AppDriver.waitFor<EditCarplateActivity>()
        view<Switch>(R.id.lockSwitch).isChecked = true
        // The code from the add step is kept so that enterCode waits for a newer one instead of
        // typing the stale code.
        val old = server.sessions().lastCode(Resident.PHONE)
        click(R.id.addButton)
        AppDriver.waitFor<EditUserProfileVerifyActivity>()
        enterCode(Resident.PHONE, old, R.id.submitButton)
        AppDriver.waitFor<ListCarplateActivity>()
        // Turning on lockSwitch and saving must set lpr_auto_lock on the plate's row in the store.
        assertTrue(rows("car_plate_numbers", "car_plate_no", "WXY1234").single().get("lpr_auto_lock").asBoolean)

        AppDriver.clickText("WXY1234")
        AppDriver.waitFor<EditCarplateActivity>()
        click(R.id.removeTextView)
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.alertButton))
        AppDriver.waitFor<ListCarplateActivity>()
        AppDriver.settleUntil { "WXY1234" !in AppDriver.texts() && "ABC123" in AppDriver.texts() }
        // The removal is confirmed through the dialog's alertButton. Afterwards the store has no
        // row for the plate, and the other plate stays listed.
        assertTrue(rows("car_plate_numbers", "car_plate_no", "WXY1234").isEmpty())
    }

    @Test
    fun aUnitAtItsPlateLimitCannotAddMore() {
        // With a limit of 1 and the seed plate already present, the unit is full.
        residence("parking_feature_enabled" to true, "carplate_per_unit" to 1)
        openParking()
        click(R.id.addButton)
        // The add tap must leave the list on top and show a dialog instead of opening the add
        // screen.
        assertTrue(AppDriver.top is ListCarplateActivity)
        assertTrue(AppDriver.dialog()?.findViewById<android.view.View>(R.id.alertButton) != null)
    }
}
