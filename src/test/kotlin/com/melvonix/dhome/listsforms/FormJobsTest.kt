/*
 * Drives the resident's application-form screens from end to end against the stub server's store,
 * using Robolectric shadows for dialogs and permissions. The first test seeds a form whose file
 * field takes a document. It fills text, date, time, choice and list inputs through the field and
 * input helpers, which find a labelled block among the form section's children. It then checks the
 * summary, the acknowledgement gate, the stored application row and its file, and the list label.
 * The second test seeds an approved application and checks the list label, the track timeline and
 * the details screen. Both tests start from openForms, which signs in and waits for the forms
 * list.
 */
package com.melvonix.dhome.listsforms

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.Resident
import com.melvonix.dhome.server
import com.melvonix.dhome.v2.createform.CreateFormActivity
import com.melvonix.dhome.v2.createform.CreateFormDetailsActivity
import com.melvonix.dhome.v2.createform.CreateFormSummaryActivity
import com.melvonix.dhome.v2.createform.CreateFormTrackActivity
import com.melvonix.dhome.v2.listform.ListFormActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import com.melvonix.dhome.v2.utils.document.ShareDocument
import stubs.server.Filter

/** Issue 15: the application forms, from the dashboard's Forms tile. */
@RunWith(AppTestRunner::class)
class FormJobsTest {
    /**
     * Id of the seeded form that the first test rewrites; the second test repeats the same value
     * literally as its application's form.
     */
    private val FORM = "c7c70000-0000-4000-8000-000000000001"

    /** The form section's input block whose label is [label]. */
    private fun field(label: String): View {
        val group = AppDriver.top.findViewById<ViewGroup>(R.id.viewGroupLinearLayout)
        // Only direct children of the section are scanned, and first throws NoSuchElementException
        // when no block carries that exact label, so a renamed label fails the test here.
        return (0 until group.childCount).map { group.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.textView)?.text?.toString() == label }
    }

    /**
     * Every text-like input is reached through its block's editText, including the date and time
     * inputs that are tapped below.
     */
    private fun input(label: String): EditText = field(label).findViewById(R.id.editText)

    private fun openForms(): ListFormActivity {
        AppDriver.signIn()
        AppDriver.open("Forms")
        // The type argument of waitFor is inferred from the return type, so this waits for
        // ListFormActivity.
        return AppDriver.waitFor()
    }

    @Test
    fun fillInAndSubmitAForm() {
        // the form's file field takes a document: a PDF of the phone's storage, picked in ShareDocument
        val config = server.store().get("application_forms", FORM, listOf()).get("form_config").asString
        // The replace matches the exact JSON text with one space after the colon; a config spelled
        // any other way is left unchanged and the field keeps its image type.
        server.store().update("application_forms", FORM, JsonObject().apply { addProperty("form_config", config.replace("\"file_type\": \"image\"", "\"file_type\": \"document\"")) })
        // A tiny PDF body is written to the Download folder of external storage; its byte length
        // is compared with the stored blob at the end.
        val pdf = File(Environment.getExternalStorageDirectory(), "Download/permit.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4\n%%EOF\n") }
        val list = openForms()
        // The empty-page view means the resident has no applications yet, so the single row
        // checked later is the one this test submits.
        AppDriver.settleUntil { list.findViewById<View>(R.id.empty_page_view).visibility == View.VISIBLE }
        AppDriver.click(list.findViewById(R.id.newFormButton2))
        // Picks the first entry of the form chooser dialog.
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.selectView))
        AppDriver.waitFor<CreateFormActivity>()

        // Next with nothing filled: the required fields stop it
        AppDriver.click(AppDriver.top.findViewById(R.id.nextButton))
        // Still on the form: Next did not move on while the required fields were blank.
        assertTrue(AppDriver.top is CreateFormActivity)

        input("Contractor name").setText("Ali Builders")
        // updateDate takes a zero-based month, so 0 is the first month, which form_data later
        // holds as 01; the positive button writes the date back into the input.
        AppDriver.click(input("Start date"))
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2027, 0, 15); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // The picker gets 9 and 30 on the 24-hour scale, and form_data later holds this time in
        // 12-hour form as 09:30 AM.
        AppDriver.click(input("Start time"))
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(9, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        // Position 1 is the second option; form_data is later expected to contain repair, and the
        // return from the summary checks that this position is kept.
        field("Type of work").findViewById<Spinner>(R.id.spinner).setSelection(1)
        // the list field's first row: a worker's name
        (field("Workers").findViewById<ViewGroup>(R.id.listViewGroup).getChildAt(0) as ViewGroup).let { row ->
            row.findViewById<EditText>(R.id.editText).setText("Badrul")
        }
        // Runs the pending work so the Deposit input shows its value before it is read.
        AppDriver.settle()
        assertEquals("RM 50.00", input("Deposit").text.toString())
        // The add button of the file field opens ShareDocument.
        AppDriver.click(field("Permit (photo)").findViewById(R.id.addButton))
        val share = AppDriver.waitFor<ShareDocument>()
        val asked = shadowOf(share).lastRequestedPermission
        // The screen asks for a permission on start; a result array of zeros reports each
        // requested permission as PERMISSION_GRANTED, which is 0, so the files can be listed.
        share.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        AppDriver.settleUntil { AppDriver.texts().contains("permit.pdf") }
        // Opening the listed file returns to the form with the file attached.
        AppDriver.open("permit.pdf")
        AppDriver.waitFor<CreateFormActivity>()
        // The attached file shows under a generated name, and either prefix is accepted.
        AppDriver.settleUntil { AppDriver.texts().any { it.startsWith("permit_") || it.startsWith("Supporting_document_") } }
        AppDriver.click(AppDriver.top.findViewById(R.id.nextButton))

        var summary = AppDriver.waitFor<CreateFormSummaryActivity>()
        // The assertion message dumps all visible texts, so a failure shows what the summary held.
        assertTrue(AppDriver.texts().toString(), AppDriver.texts().contains("Ali Builders"))
        // back from the summary: the form still shows the picked type of work, and Next goes on again
        AppDriver.back()
        AppDriver.waitFor<CreateFormActivity>()
        assertEquals(1, field("Type of work").findViewById<Spinner>(R.id.spinner).selectedItemPosition)
        AppDriver.click(AppDriver.top.findViewById(R.id.nextButton))
        summary = AppDriver.waitFor<CreateFormSummaryActivity>()
        // the declaration must be acknowledged first
        AppDriver.click(summary.findViewById(R.id.submitButton))
        // Submit without the checkbox sends nothing, so the applications table is still empty.
        assertTrue(server.store().find("applications", Filter.ALL).isEmpty())
        AppDriver.click(summary.findViewById<CheckBox>(R.id.acknowledgeCheckBox))
        AppDriver.click(summary.findViewById(R.id.submitButton))
        // The success dialog's text is the sign that the store accepted the submission.
        AppDriver.settleUntil { AppDriver.dialogText().contains("waits for approval") }

        // single fails on zero or several rows, so this also proves that one submit made one
        // application.
        val row = server.store().find("applications", Filter.eq("creator_uuid", Resident.PROFILE_UUID)).single()
        assertEquals("PENDING", row.get("status").asString)
        val formData = row.get("form_data").asString
        // form_data is a JSON string, and each substring matches one input filled above.
        assertTrue(formData, formData.contains("Ali Builders") && formData.contains("2027-01-15") && formData.contains("09:30 AM") && formData.contains("repair") && formData.contains("Badrul"))

        val files = server.store().find("application_files", Filter.eq("application_uuid", row.get("uuid").asString))
        assertEquals(1, files.size)
        // The stored blob has the same number of bytes as the picked PDF.
        assertEquals(pdf.length(), server.store().blob(files[0].get("file_uuid").asString).data().size.toLong())
        // Dismissing the success dialog returns to the forms list, where the form's title and its
        // Pending label must show.
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.alertButton))
        AppDriver.waitFor<ListFormActivity>()
        AppDriver.settleUntil { AppDriver.texts().contains("Renovation works") }
        assertTrue(AppDriver.texts().toString(), AppDriver.texts().contains("Pending"))
    }

    @Test
    fun approvedSubmissionShowsItsTrackAndDetails() {
        // A minimal saved form: one enabled section holding one text field, whose data the details
        // screen must show.
        val formData = """{"sections":[{"name":"Details","enabled":true,"fields":[{"field_name":"contractor_name","field_desc":"Contractor name","enabled":true,"field_type":{"field_type_name":"text"},"data":"Ali Builders"}]}],"form_version":"1"}"""
        server.store().insert("applications", JsonObject().apply {
            addProperty("application_id", "APP000001"); addProperty("residence_uuid", "aaaa0000-0000-4000-8000-000000000001")
            addProperty("unit_uuid", "cccc0000-0000-4000-8000-000000000001"); addProperty("creator_uuid", Resident.PROFILE_UUID)
            addProperty("application_form_uuid", "c7c70000-0000-4000-8000-000000000001"); addProperty("status", "APPROVED")
            // The created and approved times sit beside status APPROVED; the timeline check below
            // expects both a submitted step and an approved step.
            addProperty("form_data", formData); addProperty("created_at", "2026-01-05 02:00:00"); addProperty("application_approved_at", "2026-01-06 03:00:00")
            // The nested application_form supplies the title that the list is searched for.
            add("application_form", JsonObject().apply { addProperty("title", "Renovation works") })
        })
        openForms()
        AppDriver.settleUntil { AppDriver.texts().contains("Renovation works") }
        assertTrue(AppDriver.texts().toString(), AppDriver.texts().contains("Approved"))
        AppDriver.open("Renovation works")
        val track = AppDriver.waitFor<CreateFormTrackActivity>()
        AppDriver.settle()
        // the second step shows once the timeline is scrolled
        val steps = AppDriver.texts() + track.findViewById<RecyclerView>(R.id.recyclerView).let { it.scrollBy(0, 10_000); AppDriver.settle(); AppDriver.texts(it) }
        assertTrue(steps.toString(), steps.contains(track.getString(R.string.application_submitted)) && steps.contains(track.getString(R.string.application_approved)))
        // The view button opens the details screen, which renders the field value from form_data.
        AppDriver.click(track.findViewById(R.id.viewButton))
        AppDriver.waitFor<CreateFormDetailsActivity>()
        AppDriver.settle()
        assertTrue(AppDriver.texts().toString(), AppDriver.texts().contains("Ali Builders"))
    }
}
