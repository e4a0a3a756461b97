/*
 * Several test classes drive the Account area and related screens, then check the stub server's
 * store. They cover the profile, password, household members, the phone directory and device
 * contacts, face enrolment, an office staff request, and children. Two top-level helpers are
 * shared: account signs in and opens one Account row, and profile reads the seed resident's
 * profile row again on every call. Steps that send a code go through JobSteps.enterCode. Screens
 * with progress dialogs are waited on until no dialog shows, and only then is the next field typed
 * or button tapped.
 */
package com.melvonix.dhome.jobs

import android.content.Intent
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.R
import com.melvonix.dhome.Resident
import com.melvonix.dhome.jobs.JobSteps.click
import com.melvonix.dhome.jobs.JobSteps.enterCode
import com.melvonix.dhome.jobs.JobSteps.residence
import com.melvonix.dhome.jobs.JobSteps.rows
import com.melvonix.dhome.server
import com.melvonix.dhome.visitors.SchoolParent
import com.melvonix.dhome.v2.addoffice.StaffInformationActivity
import com.melvonix.dhome.v2.addoffice.StaffInformationStatusActivity
import com.melvonix.dhome.v2.edit.EditHouseHoldActivity
import com.melvonix.dhome.v2.edit.EditHouseHoldAddMemberActivity
import com.melvonix.dhome.v2.edit.EditPasswordActivity
import com.melvonix.dhome.v2.edit.EditPhoneDirectoryActivity
import com.melvonix.dhome.v2.edit.EditUserProfileActivity
import com.melvonix.dhome.v2.edit.EditUserProfileVerifyActivity
import com.melvonix.dhome.v2.faceid.SettingUpActivity
import com.melvonix.dhome.v2.listbuilding.ListBuildingActivity
import com.melvonix.dhome.v2.listunit.ListUnitActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * A new store read on each call, so every assert sees the row as the server last saved it.
 */
private fun profile() = server.store().get("user_profiles", Resident.PROFILE_UUID, listOf())

/**
 * Signs in as the seed resident and opens the named Account row; each caller then waits for the
 * screen it expects.
 */
private fun account(row: String) {
    AppDriver.signIn()
    AppDriver.openTab("Account")
    AppDriver.open(row)
}

/** The profile: name, a new phone verified by its code, and a photo from the camera. */
@RunWith(AppTestRunner::class)
class ProfileEditTest {
    @Test
    fun editTheNameThePhoneAndThePhoto() {
        account("Edit profile")
        AppDriver.waitFor<EditUserProfileActivity>()
        AppDriver.type(R.id.nameValue, "Aina Rahman")
        click(R.id.saveButton)
        // Save's progress dialog holds the screen until the reply is applied (the fields show the new values as hints).
        AppDriver.settleUntil { AppDriver.dialog() == null && JobSteps.view<android.widget.EditText>(R.id.nameValue).hint == "Aina Rahman" }
        // The store must hold the new name, not only the screen.
        assertEquals("Aina Rahman", profile().get("name").asString)

        // The number is typed without its country prefix. The code is sent to 60129990000, and
        // that is also the stored phone, so the app adds 60 in front.
        AppDriver.type(R.id.mobileValue, "129990000")
        click(R.id.saveButton)
        AppDriver.waitFor<EditUserProfileVerifyActivity>()
        // The code is typed once the code request's progress dialog is gone.
        AppDriver.settleUntil { AppDriver.dialog() == null }
        // The code goes to the new number, not to the current phone; null accepts the first code
        // sent there.
        enterCode("60129990000", null, R.id.submitButton)
        AppDriver.waitFor<EditUserProfileActivity>()
        AppDriver.settleUntil { AppDriver.dialog() == null && JobSteps.view<android.widget.EditText>(R.id.mobileValue).hint == "60129990000" }
        assertEquals("60129990000", profile().get("phone").asString)
        // Exactly one identities row may carry the new number, so the sign-in identity moves to it
        // once.
        assertEquals(1, rows("identities", "identifier", "60129990000").size)

        // Permissions are granted before the photo flow begins, so the camera screen opens without
        // asking.
        Camera.allow()
        click(R.id.profileFrameLayout)
        AppDriver.clickText("Take photo")
        Camera.snap()
        AppDriver.waitFor<EditUserProfileActivity>()
        // A row in files shows that the photo was uploaded. Save is tapped only after that, and
        // after the upload's dialog has closed.
        AppDriver.settleUntil { server.store().find("files", stubs.server.Filter.ALL).isNotEmpty() && AppDriver.dialog() == null }
        click(R.id.saveButton)
        // The check passes only when photo is present and not JSON null, because a missing key
        // yields null, which is not false.
        AppDriver.settleUntil { AppDriver.dialog() == null && profile().get("photo")?.isJsonNull == false }
        // The new photo is sent on as the face (PATCH faceid/{uuid}).
        AppDriver.settleUntil { profile().get("photo_uuid")?.isJsonNull == false }
    }

    @Test
    fun aNewPhoneIsNotSavedWithoutItsCode() {
        account("Edit profile")
        AppDriver.waitFor<EditUserProfileActivity>()
        AppDriver.type(R.id.mobileValue, "129990000")
        click(R.id.saveButton)
        AppDriver.waitFor<EditUserProfileVerifyActivity>()
        AppDriver.settleUntil { AppDriver.dialog() == null }
        // The wrong code must differ from the one sent: it is 000000, unless that is the sent
        // code, and then it is 111111.
        val wrong = if (server.sessions().lastCode("60129990000") == "000000") "111111" else "000000"
        // Typed box by box like enterCode, but without its wait, because the code to avoid is
        // already known.
        listOf(R.id.code1, R.id.code2, R.id.code3, R.id.code4, R.id.code5, R.id.code6).forEachIndexed { i, id -> AppDriver.type(id, wrong[i].toString()) }
        click(R.id.submitButton)
        // invalidOTP becoming visible shows that the code was refused. The screen must stay on
        // verification, and the stored phone must keep its seed value.
        AppDriver.settleUntil { JobSteps.view<android.view.View>(R.id.invalidOTP).isShown }
        assertTrue(AppDriver.top is EditUserProfileVerifyActivity)
        assertEquals(Resident.PHONE, profile().get("phone").asString)
    }
}

/** The password, changed under the code's policy; the app signs out afterwards. */
@RunWith(AppTestRunner::class)
class PasswordTest {
    /**
     * Reaches the password screen through the change-password button of Edit profile.
     */
    private fun openPassword() {
        account("Edit profile")
        AppDriver.waitFor<EditUserProfileActivity>()
        click(R.id.changePasswordButton)
        AppDriver.waitFor<EditPasswordActivity>()
    }

    /**
     * The new password goes into both the new and the confirm fields, so a refusal never comes
     * from a mismatch.
     */
    private fun submit(current: String, new: String) {
        AppDriver.type(R.id.currentEdit, current)
        AppDriver.type(R.id.newEdit, new)
        AppDriver.type(R.id.confirmEdit, new)
        click(R.id.saveButton)
    }

    /**
     * The stub keeps the password in the identity's challenge column, so reading it shows whether
     * a change reached the server.
     */
    private fun challenge() = rows("identities", "identifier", Resident.PHONE).single().get("challenge").asString

    @Test
    fun changeThePassword() {
        openPassword()
        submit(Resident.PASSWORD, "NewPass123")
        // The store is checked while the yesButton dialog is still up. Tapping yesButton must lead
        // away from both the password and the profile editor.
        AppDriver.settleUntil { AppDriver.dialog()?.findViewById<android.view.View>(R.id.yesButton) != null }
        assertEquals("NewPass123", challenge())
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.yesButton))
        AppDriver.settleUntil { AppDriver.top !is EditPasswordActivity && AppDriver.top !is EditUserProfileActivity }
    }

    @Test
    fun passwordsOutsideThePolicyOrAWrongCurrentOneAreRefused() {
        openPassword()
        // Each candidate breaks one rule: no capital letter; no lower case or digit; too short at
        // six characters; a space inside. Each brings up the yesButton dialog, which is dismissed
        // before the next try.
        for (weak in listOf("newpass123", "NEWPASSWORD", "Short1", "New Pass123")) {
            submit(Resident.PASSWORD, weak)
            AppDriver.settleUntil { AppDriver.dialog()?.findViewById<android.view.View>(R.id.yesButton) != null }
            AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.yesButton))
        }
        // With a valid new password, a wrong current one is refused with this toast, and the
        // challenge still equals the seed password.
        submit("wrong-one", "NewPass123")
        AppDriver.settleUntil { JobSteps.toast() == "The current password is wrong" }
        assertEquals(Resident.PASSWORD, challenge())
    }
}

/** The household: list, add a member, change their permissions, remove them. */
@RunWith(AppTestRunner::class)
class HouseholdTest {
    @Test
    fun addChangeAndRemoveAMember() {
        account("Household")
        AppDriver.waitFor<EditHouseHoldActivity>()
        // startsWith lets the resident's row carry more text after the name.
        AppDriver.settleUntil { AppDriver.texts().any { it.startsWith("Aina Resident") } }

        click(R.id.addButton)
        AppDriver.waitFor<EditHouseHoldAddMemberActivity>()
        AppDriver.type(R.id.nameValue, "Chen Member")
        // Typed without prefix; the stored phone checked below is 60129998888.
        AppDriver.type(R.id.mobileValue, "129998888")
        AppDriver.type(R.id.emailValue, "chen@example.com")
        click(R.id.submitButton)
        AppDriver.waitFor<EditHouseHoldActivity>()
        AppDriver.settleUntil { "Chen Member" in AppDriver.texts() }
        // The new member is found by email, then their one membership by profile uuid; single
        // fails on none or duplicates.
        val member = rows("user_profiles", "email", "chen@example.com").single().get("uuid").asString
        val membership = rows("residence_unit_memberships", "user_profile_uuid", member).single()
        assertEquals("60129998888", rows("user_profiles", "uuid", member).single().get("phone").asString)

        AppDriver.clickText("Edit")
        AppDriver.waitFor<EditHouseHoldAddMemberActivity>()
        // Toggling epassSwitch flips manage_visitors. The wait compares with the value read before
        // the edit, so it does not depend on the seed value.
        click(R.id.epassSwitch)
        click(R.id.submitButton)
        AppDriver.waitFor<EditHouseHoldActivity>()
        AppDriver.settleUntil { rows("residence_unit_memberships", "uuid", membership.get("uuid").asString).single().get("manage_visitors").asBoolean != membership.get("manage_visitors").asBoolean }

        AppDriver.clickText("Edit")
        AppDriver.waitFor<EditHouseHoldAddMemberActivity>()
        click(R.id.deleteButton)
        AppDriver.waitFor<EditHouseHoldActivity>()
        // Deletion is checked on screen only, by the member's name leaving the list.
        AppDriver.settleUntil { "Chen Member" !in AppDriver.texts() }
    }
}

/** The phone directory: the residence's contacts by category; a contact without email is dialled. */
@RunWith(AppTestRunner::class)
class PhoneDirectoryTest {
    @Test
    fun callAContactOfTheDirectory() {
        account("Phone directory")
        AppDriver.waitFor<EditPhoneDirectoryActivity>()
        AppDriver.settleUntil { "Guard House" in AppDriver.texts() && "Management Office" in AppDriver.texts() }
        // Tapping the contact dials it. The last Intent AppDriver records as leaving the app must
        // be ACTION_DIAL with the number as a tel: URI.
        AppDriver.clickText("Guard House")
        val dial = AppDriver.externalIntents.last()
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:60312345679", dial.data.toString())
    }

    /** The device's address book: one phone row. */
    class AddressBook : android.content.ContentProvider() {
        override fun onCreate() = true
        /**
         * Every query, whatever its URI, projection, selection or sort, gets the same one-row
         * cursor with columns data2, display_name and data1.
         */
        override fun query(uri: android.net.Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): android.database.Cursor {
            return android.database.MatrixCursor(arrayOf("data2", "display_name", "data1")).apply { addRow(arrayOf<Any>(2, "Dee Visitor", "+60 12-222 3333")) }
        }
        /**
         * No type, no inserts and no changes: the provider only answers reads.
         */
        override fun getType(uri: android.net.Uri): String? = null
        override fun insert(uri: android.net.Uri, v: android.content.ContentValues?): android.net.Uri? = null
        override fun delete(uri: android.net.Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: android.net.Uri, v: android.content.ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun pickAContactOfTheDeviceForAVisitor() {
        // Registered under the contacts authority, so the app's contact queries reach AddressBook.
        org.robolectric.Robolectric.setupContentProvider(AddressBook::class.java, android.provider.ContactsContract.AUTHORITY)
        org.robolectric.Shadows.shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(android.Manifest.permission.READ_CONTACTS)
        AppDriver.signIn()
        AppDriver.open("Visits")
        // The Visits tile may open the first step directly or a screen with New visit. The wait
        // accepts either, and New visit is clicked only in the second case.
        AppDriver.settleUntil { AppDriver.top is com.melvonix.dhome.v2.createvisitor.CreateMultipleVisitorStep1Activity || "New visit" in AppDriver.texts() }
        if (AppDriver.top !is com.melvonix.dhome.v2.createvisitor.CreateMultipleVisitorStep1Activity) AppDriver.clickText("New visit")
        AppDriver.waitFor<com.melvonix.dhome.v2.createvisitor.CreateMultipleVisitorStep1Activity>()
        click(R.id.addVisitorFramelayout)
        AppDriver.waitFor<com.melvonix.dhome.v2.createvisitor.CreateMultipleVisitorStep2Activity>()
        click(R.id.contactImageView)
        val picker = AppDriver.waitFor<com.melvonix.dhome.v2.edit.EditPhoneContactActivity>()
        // The host answers the permission request (granted above).
        picker.onRequestPermissionsResult(40, arrayOf(android.Manifest.permission.READ_CONTACTS), intArrayOf(android.content.pm.PackageManager.PERMISSION_GRANTED))
        AppDriver.settleUntil { "Dee Visitor" in AppDriver.texts() }
        AppDriver.clickText("Dee Visitor")
        AppDriver.waitFor<com.melvonix.dhome.v2.createvisitor.CreateMultipleVisitorStep2Activity>()
        assertEquals("Dee Visitor", JobSteps.view<android.widget.EditText>(R.id.nameValue).text.toString())
        // The address book's number +60 12-222 3333 arrives as 60122223333, with the plus, spaces
        // and dash removed.
        assertEquals("60122223333", JobSteps.view<android.widget.EditText>(R.id.mobileValue).text.toString())
    }
}

/** Face ID: after sign-in with face recognition on, the camera's picture is enrolled and linked to the membership, the school parent's profile or the child. */
@RunWith(AppTestRunner::class)
class FaceIdTest {
    @Test
    fun enrolTheFaceAfterSignIn() {
        // Face recognition is on for the residence before login, so sign-in leads to the face
        // setup screen and not straight to the dashboard.
        residence("fr_enabled" to true)
        Camera.allow()
        AppDriver.toLogin()
        AppDriver.submitLogin(Resident.PHONE.removePrefix("60"), Resident.PASSWORD)
        AppDriver.waitFor<SettingUpActivity>(20_000)
        click(R.id.uploadFaceButton)
        Camera.snap()
        AppDriver.waitFor<SettingUpActivity>()
        click(R.id.saveButton)
        // A lambda, so each call reads the membership row again instead of keeping the row from
        // before the link.
        val membership = { rows("residence_unit_memberships", "user_profile_uuid", Resident.PROFILE_UUID).single() }
        // The link's reply brings up the result dialog (the store changes a moment before it arrives).
        AppDriver.settleUntil { AppDriver.dialog()?.findViewById<android.view.View>(R.id.alertButton) != null }
        assertTrue(membership().get("fr_id")?.isJsonNull == false)
        val face = server.store().find("fr_faces", stubs.server.Filter.ALL).single()
        assertEquals("resident", face.get("role").asString)
        // The one face row must have the resident role. The membership's fr_id is that row's
        // numeric id as a string, and fr_photo_url equals its photo_url.
        assertEquals(face.get("id").asLong.toString(), membership().get("fr_id").asString)
        assertEquals(face.get("photo_url").asString, membership().get("fr_photo_url").asString)
        AppDriver.clickInDialog(R.id.alertButton)
        AppDriver.dashboard()
    }

    /** The school parent signs in with face recognition on at the school (the face setup opens). */
    private fun parentToFaceSetup() {
        // fr_enabled is set on the school's row, not on the seed residence, because the parent
        // signs in to the school.
        server.store().update("residences", SchoolParent.SCHOOL_UUID, com.google.gson.JsonObject().apply { addProperty("fr_enabled", true) })
        Camera.allow()
        AppDriver.toLogin()
        AppDriver.submitLogin(SchoolParent.PHONE.removePrefix("60"), SchoolParent.PASSWORD)
        AppDriver.waitFor<SettingUpActivity>(20_000)
    }

    @Test
    fun aParentsFaceStaysSetUpAtTheNextStart() {
        parentToFaceSetup()
        click(R.id.uploadFaceButton)
        Camera.snap()
        AppDriver.waitFor<SettingUpActivity>()
        click(R.id.saveButton)
        AppDriver.settleUntil { AppDriver.dialog()?.findViewById<android.view.View>(R.id.alertButton) != null }
        AppDriver.clickInDialog(R.id.alertButton)
        AppDriver.dashboard()

        // The next start: the dashboard reads the school's row of the parent's sites, and the setup does not come back.
        SettingUpActivity.settingMemberType = null
        AppDriver.launch()
        AppDriver.dashboard()
        AppDriver.settleUntil { SettingUpActivity.settingMemberType == "parent" }
        // One more settle lets any screen the start would open appear before the top activity is
        // checked.
        AppDriver.settle()
        assertTrue(AppDriver.top is com.melvonix.dhome.v2.dashboard.DashboardActivity)
        assertTrue("Your face ID is not set up." !in AppDriver.texts())
    }

    @Test
    fun aParentSetsUpTheFaceOfTheSeedChild() {
        parentToFaceSetup()
        // Choosing setting later skips the parent's own face, so the only face row afterwards is
        // the child's.
        AppDriver.clickText(AppDriver.top.getString(R.string.setting_later))
        AppDriver.dashboard()
        AppDriver.openTab("Account")
        AppDriver.open("Children")
        AppDriver.waitFor<com.melvonix.dhome.v2.edit.EditChildActivity>()
        AppDriver.clickText("Edit")
        AppDriver.waitFor<com.melvonix.dhome.v2.edit.EditChildProfileActivity>()
        click(R.id.profileFrameLayout)
        AppDriver.waitFor<com.melvonix.dhome.v2.faceid.SettingUpStudentActivity>()
        click(R.id.uploadFaceButton)
        Camera.snap()
        AppDriver.waitFor<com.melvonix.dhome.v2.faceid.SettingUpStudentActivity>()
        click(R.id.saveButton)
        AppDriver.waitFor<com.melvonix.dhome.v2.edit.EditChildProfileActivity>()
        val face = server.store().find("fr_faces", stubs.server.Filter.ALL).single()
        // The child's student_fr_id must equal the new face row's id as a string.
        assertEquals(face.get("id").asLong.toString(), server.store().get("students", SchoolParent.CHILD_UUID, listOf()).get("student_fr_id").asString)
    }
}

/** Office staff: a request to join an office property as its staff. */
@RunWith(AppTestRunner::class)
class OfficeStaffTest {
    @Test
    fun requestToBeStaffOfAnOffice() {
        AppDriver.signIn()
        // The residence header opens the unit list, which holds the add-office button.
        AppDriver.click(AppDriver.top.findViewById(R.id.residenceRelativeLayout))
        AppDriver.waitFor<ListUnitActivity>()
        click(R.id.addOfficeButton)
        AppDriver.waitFor<StaffInformationActivity>()
        click(R.id.propertySelect)
        AppDriver.waitFor<ListBuildingActivity>()
        AppDriver.settleUntil { "Tower One" in AppDriver.texts() }
        AppDriver.clickText("Tower One")
        AppDriver.waitFor<StaffInformationActivity>()
        click(R.id.departmentSelect)
        // The first selectView in the department dialog is picked.
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.selectView))
        AppDriver.type(R.id.staffIDValue, "ST-77")
        AppDriver.type(R.id.emailValue, "aina@tower.example.com")
        AppDriver.type(R.id.numberValue, "1003")
        AppDriver.type(R.id.jobtitleValue, "Analyst")
        JobSteps.view<android.widget.CheckBox>(R.id.acknowledgeCheckBox).isChecked = true
        click(R.id.requestButton)
        AppDriver.waitFor<StaffInformationStatusActivity>()
        // The one request row must name the building picked by its name and the matching block.
        val request = rows("staff_requests", "user_profile_uuid", Resident.PROFILE_UUID).single()
        assertEquals("aaaa0000-0000-4000-8000-000000000002", request.get("residence_uuid").asString)
        assertEquals("bbbb0000-0000-4000-8000-000000000003", request.get("block_uuid").asString)
    }
}

/** Children of a school parent: list, add one with photo, school year and class, edit one. */
@RunWith(AppTestRunner::class)
class ChildrenTest {
    @Test
    fun addAndEditAChild() {
        // A copy of the seed residence, with a new uuid, name and type, becomes the school the
        // resident switches to.
        val school = "aaaa0000-0000-4000-8000-000000000003"
        val store = server.store()
        val row = store.get("residences", JobSteps.RESIDENCE, listOf()).deepCopy()
        row.addProperty("uuid", school); row.addProperty("name", "Bright School"); row.addProperty("type", "School")
        store.insert("residences", row)
        val moved = com.google.gson.JsonObject().apply { addProperty("school_uuid", school); addProperty("school_name", "Bright School") }
        // Every student, school year and class moves to the new school. Only students keep
        // school_name; the other two tables get the copy with it removed. Each update gets its own
        // deepCopy.
        for (t in listOf("students", "school_years", "school_classes")) store.find(t, stubs.server.Filter.ALL).forEach { store.update(t, it.get("uuid").asString, moved.deepCopy().apply { if (t != "students") remove("school_name") }) }

        AppDriver.signIn()
        AppDriver.click(AppDriver.top.findViewById(R.id.residenceRelativeLayout))
        AppDriver.waitFor<ListUnitActivity>()
        // The new school must be listed before it is chosen; choosing it leads to the dashboard.
        AppDriver.settleUntil { "Bright School" in AppDriver.texts() }
        AppDriver.clickText("Bright School")
        AppDriver.dashboard()
        AppDriver.openTab("Account")
        AppDriver.open("Children")
        AppDriver.waitFor<com.melvonix.dhome.v2.edit.EditChildActivity>()
        AppDriver.settleUntil { "Adam Resident" in AppDriver.texts() }

        Camera.allow()
        click(R.id.addButton)
        AppDriver.waitFor<com.melvonix.dhome.v2.edit.EditChildProfileActivity>()
        AppDriver.type(R.id.nameValue, "Sara Resident")
        AppDriver.type(R.id.studentValue, "S-002")
        click(R.id.schoolYearFrameLayout)
        // The year dialog and the class dialog are each used only once a selectView has appeared,
        // and the first one is then picked.
        AppDriver.settleUntil { AppDriver.dialog()?.findViewById<android.view.View>(R.id.selectView) != null }
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.selectView))
        click(R.id.classFrameLayout)
        AppDriver.settleUntil { AppDriver.dialog()?.findViewById<android.view.View>(R.id.selectView) != null }
        AppDriver.click(AppDriver.dialog()!!.findViewById(R.id.selectView))
        click(R.id.profileFrameLayout)
        AppDriver.clickText("Take photo")
        Camera.snap()
        AppDriver.waitFor<com.melvonix.dhome.v2.edit.EditChildProfileActivity>()
        // Save is tapped only after the photo's upload row exists and no dialog shows.
        AppDriver.settleUntil { server.store().find("files", stubs.server.Filter.ALL).isNotEmpty() && AppDriver.dialog() == null }
        click(R.id.saveButton)
        AppDriver.waitFor<com.melvonix.dhome.v2.edit.EditChildActivity>()
        AppDriver.settleUntil { "Sara Resident" in AppDriver.texts() }
        val sara = rows("students", "name", "Sara Resident").single()
        assertEquals(school, sara.get("school_uuid").asString)
        assertEquals("S-002", sara.get("student_id").asString)
        // A photo_url that is not JSON null shows that the uploaded photo was saved with the
        // child.
        assertTrue(!sara.get("photo_url").isJsonNull)

        AppDriver.clickText("Edit")
        AppDriver.waitFor<com.melvonix.dhome.v2.edit.EditChildProfileActivity>()
        AppDriver.type(R.id.nameValue, "Adam Rahman")
        click(R.id.saveButton)
        AppDriver.waitFor<com.melvonix.dhome.v2.edit.EditChildActivity>()
        AppDriver.settleUntil { "Adam Rahman" in AppDriver.texts() }
    }
}
