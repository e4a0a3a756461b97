/*
 * Tests plates and tickets kept on the separate parking server, which is used when the residence's
 * lpr_enabled column is on. KparkPlatesTest binds, edits and unbinds a plate, and checks a refused
 * binding when no slot is free. It also checks that a deleted connection row is made again when
 * Parking opens. ParkingTicketsTest locks a ticket from the parking screen, and another from the
 * plate list of the main-server mode. Assertions read rows of kp_plates, kp_tickets and
 * parking_connections from the stub store.
 */
package com.melvonix.dhome.jobs

import android.widget.CompoundButton
import com.google.gson.JsonObject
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
import com.melvonix.dhome.v2.parking.kpark.lpr.AddLicensePlateActivity
import com.melvonix.dhome.v2.parking.kpark.lpr.EditCarPlate
import com.melvonix.dhome.v2.parking.kpark.lpr.ParkingActivity
import com.melvonix.dhome.v2.parking.kpark.lpr.VerifyLicensePlateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Plates kept on the parking server (the residence's lpr_enabled), and the tickets of both flavours. */
@RunWith(AppTestRunner::class)
class KparkPlatesTest {
    /**
     * Turns on lpr_enabled before sign-in so the app loads it. It then waits for the seed plate
     * VAB1234, so callers start from a loaded list.
     */
    private fun openParking(): ParkingActivity {
        residence("lpr_enabled" to true)
        AppDriver.signIn()
        AppDriver.open("Parking")
        val parking = AppDriver.waitFor<ParkingActivity>()
        AppDriver.settleUntil { "VAB1234" in AppDriver.texts() }
        return parking
    }

    /**
     * Goes from the add button through plate entry to the verification screen and types the code.
     * Each caller then waits for the result it expects: the list, or a refusal dialog.
     */
    private fun addPlate(plate: String) {
        click(R.id.add_car_plate_btn)
        AppDriver.waitFor<AddLicensePlateActivity>()
        AppDriver.type(R.id.car_plate_et, plate)
        click(R.id.next_btn)
        AppDriver.waitFor<VerifyLicensePlateActivity>()
        enterCode(Resident.PHONE, null, R.id.submitPasswordButton)
    }

    @Test
    fun bindEditAndUnbindAPlate() {
        openParking()
        // The plate is typed with a space, and it is listed as JKL456.
        addPlate("JKL 456")
        AppDriver.waitFor<ParkingActivity>()
        AppDriver.settleUntil { "JKL456" in AppDriver.texts() }

        AppDriver.clickText("JKL456")
        AppDriver.waitFor<EditCarPlate>()
        view<CompoundButton>(R.id.switch_lpr).isChecked = true
        click(R.id.save_changes_btn)
        AppDriver.waitFor<ParkingActivity>()
        // The saved switch is checked in the store through locked_flag. single also fails if the
        // plate was bound twice.
        AppDriver.settleUntil { rows("kp_plates", "plate_number", "JKL456").single().get("locked_flag").asBoolean }

        AppDriver.clickText("JKL456")
        AppDriver.waitFor<EditCarPlate>()
        click(R.id.remove_text)
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.confirm_btn))
        AppDriver.waitFor<ParkingActivity>()
        AppDriver.settleUntil { "JKL456" !in AppDriver.texts() }
        assertTrue(rows("kp_plates", "plate_number", "JKL456").isEmpty())
    }

    @Test
    fun aFullSetOfSlotsRefusesTheBinding() {
        // One slot, already taken by the seed plate, makes the binding fail. The column is written
        // before openParking sets lpr_enabled and signs in, so both are loaded.
        residence("kpark_plate_slots" to 1)
        openParking()
        addPlate("JKL456")
        AppDriver.settleUntil { AppDriver.dialog()?.findViewById<android.view.View>(R.id.confirm_btn) != null }
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.confirm_btn))
        AppDriver.waitFor<ParkingActivity>()
        // After the refusal dialog is confirmed, no kp_plates row may exist for the plate.
        assertTrue(rows("kp_plates", "plate_number", "JKL456").isEmpty())
    }

    @Test
    fun anExpiredParkingSessionReconnectsAndRepeatsTheCall() {
        // The resident's connection row is deleted before sign-in. Opening Parking must then leave
        // exactly one row for the same token.
        val connection = rows("parking_connections", "token", "kb-resident-0001").single()
        server.store().delete("parking_connections", connection.get("uuid").asString)
        openParking()
        assertEquals(1, rows("parking_connections", "token", "kb-resident-0001").size)
    }
}

/** Tickets of the parking server, locked from the ticket card. */
@RunWith(AppTestRunner::class)
class ParkingTicketsTest {
    @Test
    fun lockATicketFromTheParkingScreen() {
        residence("lpr_enabled" to true)
        // an entry time in another format is shown as the server gives it
        server.store().update("kp_tickets", "d3d30000-0000-4000-8000-000000000001", JsonObject().apply { addProperty("entry_time", "01/05/2024 08:00") })
        AppDriver.signIn()
        AppDriver.open("Parking")
        AppDriver.waitFor<ParkingActivity>()
        // Waits for the ticket's car park name; the other seeded ticket's place must not be listed
        // on this screen.
        AppDriver.settleUntil { "Maple Court Car Park" in AppDriver.texts() }
        assertTrue("01/05/2024 08:00" in AppDriver.texts())
        assertTrue("Mall Charging Bay" !in AppDriver.texts())
        // The store's lock_status for this ticket must become 1 after the tap on the shown
        // ticket's lock control.
        click(R.id.lock_btn_layout)
        AppDriver.settleUntil { rows("kp_tickets", "ticket_data", "TKT-0001-VAB1234").single().get("lock_status").asInt == 1 }
    }

    @Test
    fun lockATicketFromThePlateList() {
        // This test uses the main-server plate list, which also shows the parking server's tickets
        // on that screen.
        residence("parking_feature_enabled" to true, "carplate_per_unit" to 3)
        AppDriver.signIn()
        AppDriver.open("Parking")
        AppDriver.waitFor<com.melvonix.dhome.v2.parking.klive.ListCarplateActivity>()
        // The newest ticket comes first: the charging bay's.
        AppDriver.settleUntil { "Mall Charging Bay" in AppDriver.texts() }
        // The first lockButton found belongs to the newest ticket, so TKT-0002 is the one expected
        // to lock, not TKT-0001.
        AppDriver.click(AppDriver.top.findViewById(R.id.lockButton))
        AppDriver.settleUntil { rows("kp_tickets", "ticket_data", "TKT-0002-VAB1234").single().get("lock_status").asInt == 1 }
    }
}
