/*
 * Drives the app from launch through AppDriver against the stub server to check sign-in,
 * registration, password reset, first-login password setup, account migration, sign-out and the
 * no-network screen, plus moves from dashboard tiles, account rows and the unit picker. Each test
 * first seeds or changes rows with server.store(), then acts through AppDriver and waits with
 * waitFor or settleUntil before it asserts on the top activity, visible texts, dialogs, values the
 * app saved in DBOthers, or server rows and sessions. The register and signOutFromAccountTab
 * helpers wrap flows that several tests reuse.
 */
package com.melvonix.dhome.signin

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.ErrorActivity
import com.melvonix.dhome.InvalidStateActivity
import com.melvonix.dhome.R
import com.melvonix.dhome.Resident
import com.melvonix.dhome.server
import com.melvonix.dhome.userprofile.LoginActivity
import com.melvonix.dhome.userprofile.SetupAccountActivity
import com.melvonix.dhome.v2.createaccount.CreateAccountActivity
import com.melvonix.dhome.v2.createaccount.CreateAccountVerifyActivity
import com.melvonix.dhome.v2.dashboard.DashboardActivity
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.dhome.v2.listcountry.ListCountryActivity
import com.melvonix.dhome.v2.listunit.ListUnitActivity
import com.melvonix.dhome.v2.onboarding.WalkthroughActivity
import com.melvonix.dhome.v2.sqlite.DBOthers
import com.melvonix.dhome.v2.ums.UMSPasswordActivity
import com.melvonix.dhome.v2.ums.UMSVerifyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import stubs.server.Filter

/** Issue 12: sign-in, account, dashboard and unit, each job from the program's start (through AppDriver). */
@RunWith(AppTestRunner::class)
class SignInJobsFromStartTest {
    /**
     * Id of the identities row that the first-login test marks as not activated, so that signing
     * in with the phone number leads to SetupAccountActivity.
     */
    private val phoneIdentity = "eeee0000-0000-4000-8000-000000000001"

    /**
     * Resolves expected messages from the app's resources, so assertions follow the same strings
     * the screens show.
     */
    private fun string(id: Int) = ApplicationProvider.getApplicationContext<Context>().getString(id)

    /**
     * Opens a new DBOthers for each read; also closes it only after getRecord has returned, and
     * still returns the record read.
     */
    private fun stored(key: String): String {
        val db = DBOthers(ApplicationProvider.getApplicationContext())
        return db.getRecord(key).also { db.close() }
    }

    /**
     * Matches by containment, so the expected message may be only part of the dialog's text.
     */
    private fun waitForDialog(text: String) = AppDriver.settleUntil { AppDriver.dialogText().contains(text) }

    @Test
    fun phoneWithCountryCodeFromTheListAndRegionSignsIn() {
        val login = AppDriver.toLogin()
        // The country list opens on top of this same login instance, so the code TextView read
        // below on `login` shows the country picked in the list.
        AppDriver.click(login.findViewById(R.id.countryCodeFrameLayout))
        AppDriver.waitFor<ListCountryActivity>()
        AppDriver.clickText("Malaysia (+60)")
        AppDriver.waitFor<LoginActivity>()
        assertEquals("+60", login.findViewById<TextView>(R.id.countryCodeTextView).text.toString())
        AppDriver.submitLogin("123456789", Resident.PASSWORD, "Malaysia")
        AppDriver.dashboard()
        // The region is picked by its name, but the app saves its short code: picking "Malaysia"
        // stores "MY".
        assertEquals("MY", stored("selectedRegion"))
        // The unit label and the Visits tile appear only once the dashboard has loaded the
        // resident's data, so the test settles until both are shown.
        AppDriver.settleUntil { AppDriver.texts().containsAll(listOf("A-01-01, Maple Court", "Visits")) }
    }

    @Test
    fun emailSignsIn() {
        AppDriver.signIn(Resident.EMAIL)
        // Signing in by email must load the same profile into DHomeAccountController as a phone
        // sign-in does.
        assertEquals(Resident.PROFILE_UUID, DHomeAccountController.profile.uuid.toString())
    }

    @Test
    fun wrongPasswordEmptyFieldAndMissingRegionShowTheirMessages() {
        AppDriver.toLogin()
        // Each case dismisses its dialog with OK before the next submit, so every waitForDialog
        // matches only the message of the current attempt.
        AppDriver.submitLogin("123456789", Resident.PASSWORD, region = null)
        waitForDialog(string(R.string.message_try_credentials_again_region))
        AppDriver.clickText(string(R.string.ok))
        AppDriver.submitLogin("123456789", "", "Malaysia")
        waitForDialog(string(R.string.message_try_credentials_again))
        AppDriver.clickText(string(R.string.ok))
        AppDriver.submitLogin("123456789", "wrong-password", region = null)
        waitForDialog("Invalid email or phone number and/or password")
        // A rejected login leaves the user on the login screen.
        assertTrue(AppDriver.top is LoginActivity)
    }

    @Test
    fun forgotPasswordSendsAResetCodeThatLeadsToANewPassword() {
        val login = AppDriver.toLogin()
        // The region and the number are filled in before Forgot password, because the reset is
        // asked for the number typed in the field.
        AppDriver.pickRegion("Malaysia")
        AppDriver.type(R.id.emailOrPhoneTextInput, "123456789")
        AppDriver.click(login.findViewById(R.id.forgotPasswordButton))
        waitForDialog(string(R.string.message_send_forgot_password_instruction))
        AppDriver.clickText(string(R.string.ok))
        // The reset code the stub server sent to the resident's phone is read directly from its
        // sessions and then typed in as the password.
        val code = server.sessions().lastCode(Resident.PHONE)
        AppDriver.submitLogin("123456789", code, region = null)
        // Signing in with a reset code leads to password setup, not to the dashboard.
        AppDriver.waitFor<SetupAccountActivity>()
        AppDriver.type(R.id.passwordTextInput, "Reset1234")
        AppDriver.type(R.id.confirmPasswordTextInput, "Reset1234")
        AppDriver.click(AppDriver.top.findViewById(R.id.changePasswordButton))
        AppDriver.dashboard()
    }

    @Test
    fun dashboardTilesOpenTheirScreens() {
        AppDriver.signIn()
        // Tile label mapped to the simple class name of the activity it must open.
        val expected = mapOf(
            "Visits" to "ListVisitorActivity", "Messages" to "ListMessageActivity", "Forms" to "ListFormActivity",
            "Bills" to "ListBillActivity", "Bookings" to "ListFacilityActivity", "Partners" to "ListAssistanceActivity",
            "Access" to "CreateQRHomeActivity"
        )
        for ((tile, screen) in expected) {
            AppDriver.clickText(tile)
            // The tile name is the failure message, so a failure names the tile that opened the
            // wrong screen.
            assertEquals(tile, screen, AppDriver.top.javaClass.simpleName)
            AppDriver.back()
            // Waiting for the dashboard again makes sure the next clickText lands on the dashboard
            // and not on the screen being closed.
            AppDriver.waitFor<DashboardActivity>()
        }
    }

    @Test
    fun pickAnotherUnitAndEveryScreenUsesIt() {
        // A second active membership for the same resident is added before sign-in, so the unit
        // list offers B-02-03 beside the first unit.
        server.store().insert("residence_unit_memberships", JsonObject().apply {
            addProperty("uuid", "ffff0000-0000-4000-8000-000000000009")
            addProperty("residence_uuid", "aaaa0000-0000-4000-8000-000000000001")
            addProperty("unit_uuid", "cccc0000-0000-4000-8000-000000000002")
            addProperty("user_profile_uuid", Resident.PROFILE_UUID)
            addProperty("membership_type", "member")
            addProperty("is_active", true)
        })
        val dashboard = AppDriver.signIn()
        AppDriver.click(dashboard.findViewById(R.id.residenceRelativeLayout))
        AppDriver.waitFor<ListUnitActivity>()
        AppDriver.clickText("B-02-03")
        AppDriver.dashboard()
        AppDriver.settleUntil { AppDriver.texts().contains("B-02-03, Maple Court") }
        // The chosen unit must be saved in DBOthers and also held in
        // HomeFragment.selectedUnitUUID, so both are checked.
        assertEquals("cccc0000-0000-4000-8000-000000000002", stored("selectedUnitUUID"))
        assertEquals("cccc0000-0000-4000-8000-000000000002", HomeFragment.selectedUnitUUID)
    }

    @Test
    fun accountTabRowsOpenTheirScreens() {
        val dashboard = AppDriver.signIn()
        AppDriver.openTab("Account")
        val rows = mapOf(
            R.id.notificationRelativeLayout to "ListNotificationActivity", R.id.manageUserRelativeLayout to "EditHouseHoldActivity",
            R.id.phoneDirectoryRelativeLayout to "EditPhoneDirectoryActivity", R.id.guideRelativeLayout to "ListGuideActivity",
            R.id.cardManagementRelativeLayout to "CreateCardManagementActivity",
            R.id.plateRelativeLayout to "ListLicensePlateActivity", R.id.manageChildRelativeLayout to "EditChildActivity"
        )
        // Rows that are not shown on the Account tab are skipped; each shown row is clicked,
        // checked and closed with back, and its screen name goes into `opened`.
        val opened = rows.filter { (id, _) -> dashboard.findViewById<android.view.View>(id).isShown }.map { (id, screen) ->
            AppDriver.click(dashboard.findViewById(id))
            assertEquals(screen, AppDriver.top.javaClass.simpleName)
            AppDriver.back()
            AppDriver.waitFor<DashboardActivity>()
            screen
        }
        println("Account rows opened: $opened")
        // At least three of the seven rows must be shown and open the right screen; if only two
        // are shown, the test fails.
        assertTrue(opened.size >= 3)
    }

    @Test
    fun takeATourShowsTheResidenceWalkthrough() {
        // A parcel row and an announcement row are removed before sign-in, so the dashboard loads
        // without them.
        server.store().delete("parcels", "c2c20000-0000-4000-8000-000000000001")
        server.store().delete("announcements", "c3c30000-0000-4000-8000-000000000001")
        AppDriver.signIn()
        AppDriver.clickText("Take a tour")
        AppDriver.waitFor<WalkthroughActivity>()
        AppDriver.settleUntil { AppDriver.texts().contains("Welcome home") }
    }

    @Test
    fun accountMigrationAsTheServerAsksForIt() {
        // Setting should_migrate on the profile makes the app show the migration dialog after
        // sign-in.
        server.store().update("user_profiles", Resident.PROFILE_UUID, JsonObject().apply { addProperty("should_migrate", true) })
        AppDriver.signIn()
        AppDriver.settleUntil { AppDriver.dialog()?.findViewById<android.view.View>(R.id.alertButton) != null }
        AppDriver.clickInDialog(R.id.alertButton)
        AppDriver.waitFor<UMSPasswordActivity>()
        AppDriver.type(R.id.passwordEditText, "Kiple1234")
        AppDriver.type(R.id.confirmEditText, "Kiple1234")
        AppDriver.click(AppDriver.top.findViewById(R.id.submitPasswordButton))
        AppDriver.waitFor<UMSVerifyActivity>()
        // The one-time code is read from the server's kb_accounts row for this profile; [0] throws
        // if no such row exists.
        val code = server.store().find("kb_accounts", Filter.eq("user_profile_uuid", Resident.PROFILE_UUID))[0].get("otp_code").asString
        // One character goes into each of the six code boxes, so the code needs at least six
        // characters or code[i] throws.
        listOf(R.id.code1, R.id.code2, R.id.code3, R.id.code4, R.id.code5, R.id.code6).forEachIndexed { i, id -> AppDriver.type(id, code[i].toString()) }
        AppDriver.click(AppDriver.top.findViewById(R.id.submitPasswordButton))
        AppDriver.waitFor<UMSPasswordActivity>()
        // The test ends only once the server records migration_status "100" for the profile.
        AppDriver.settleUntil { server.store().get("user_profiles", Resident.PROFILE_UUID, listOf()).get("migration_status")?.asString == "100" }
    }

    @Test
    fun signOutEndsTheSessionAndThePushTokenOnTheServer() {
        AppDriver.signIn()
        // The session token is captured before sign-out, because afterwards it can no longer be
        // read from AuthUser; !! throws if no session exists.
        val token = AuthUser.current().session!!.token
        signOutFromAccountTab()
        assertFalse(server.sessions().isLive(token))
        // The push token id is read from the "FirebaseFile" preferences, with "" as the default
        // value.
        val pushToken = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("FirebaseFile", Context.MODE_PRIVATE).getString("firebase_uuid", "")!!
        // is_valid may be stored as a number or a boolean, so asString gives "0" or "false", and
        // both are accepted.
        assertTrue(server.store().get("user_firebase_tokens", pushToken, listOf()).get("is_valid").asString in setOf("0", "false"))
    }

    @Test
    fun firstLoginSetsANewPasswordThatTheNextLoginTakes() {
        // An identity that is not activated sends the user to password setup at the first login.
        server.store().update("identities", phoneIdentity, JsonObject().apply { addProperty("is_activated", false) })
        AppDriver.toLogin()
        AppDriver.submitLogin("123456789", Resident.PASSWORD)
        AppDriver.waitFor<SetupAccountActivity>()
        AppDriver.type(R.id.passwordTextInput, "Newpass123")
        AppDriver.type(R.id.confirmPasswordTextInput, "Newpass123")
        AppDriver.click(AppDriver.top.findViewById(R.id.changePasswordButton))
        AppDriver.dashboard()
        signOutFromAccountTab()
        // After sign-out the old password must be rejected and only "Newpass123" accepted.
        AppDriver.submitLogin("123456789", Resident.PASSWORD)
        waitForDialog("Invalid email or phone number and/or password")
        AppDriver.clickText(string(R.string.ok))
        AppDriver.submitLogin("123456789", "Newpass123", region = null)
        AppDriver.dashboard()
    }

    @Test
    fun registerVerifyTheCodeAndGetSignedIn() {
        register("Newpass123")
        AppDriver.waitFor<CreateAccountVerifyActivity>()
        // The typed number 177777777 with region Malaysia is filed by the server under
        // 60177777777; the test waits until a code exists there.
        AppDriver.settleUntil { server.sessions().lastCode("60177777777") != null }
        val code = server.sessions().lastCode("60177777777")
        listOf(R.id.code1, R.id.code2, R.id.code3, R.id.code4, R.id.code5, R.id.code6).forEachIndexed { i, id -> AppDriver.type(id, code[i].toString()) }
        AppDriver.click(AppDriver.top.findViewById(R.id.submitButton))
        AppDriver.waitFor<CreateAccountActivity>()
        AppDriver.settleUntil { AppDriver.dialog()?.findViewById<android.view.View>(R.id.alertButton) != null }
        AppDriver.clickInDialog(R.id.alertButton)
        // Signed in by autoLogin; a new account has no unit yet, so the no-membership screen follows.
        val error = AppDriver.waitFor<ErrorActivity>(20_000)
        assertTrue(AppDriver.texts().contains(string(R.string.message_no_membership)))
        assertEquals("New Neighbour", DHomeAccountController.profile.name)
        AppDriver.click(error.findViewById(R.id.actionLogout))
        AppDriver.waitFor<LoginActivity>()
        // Logging out from the error screen must clear the session.
        assertEquals(null, AuthUser.current().session)
    }

    // A password whose only digit is 0 is taken: the code is sent and the verification screen opens.
    @Test
    fun registerWithAPasswordWhoseOnlyDigitIsZero() {
        register("Newpass00")
        // getTextOfLatestToast gives null when no toast was shown, so this also passes when there
        // is no toast at all.
        assertNotEquals(string(R.string.create_account_error_password), ShadowToast.getTextOfLatestToast())
        AppDriver.waitFor<CreateAccountVerifyActivity>()
        // The code being sent for the new number shows that the server took the registration.
        AppDriver.settleUntil { server.sessions().lastCode("60177777777") != null }
    }

    @Test
    fun noNetworkShowsTheInvalidStateScreenUntilTheNetworkIsBack() {
        AppDriver.signIn()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // A null active network and then a CONNECTIVITY_ACTION broadcast make the app's network
        // check see no connection.
        connectivity.setActiveNetworkInfo(null)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        AppDriver.waitFor<InvalidStateActivity>()
        assertTrue(AppDriver.texts().contains(string(R.string.invalid_state_network_title)))
        // A connected Wi-Fi network is restored and broadcast again, and the app must return to
        // the dashboard on its own.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        AppDriver.waitFor<DashboardActivity>()
    }

    /** From the login screen's Register: the new neighbour's details with [password], then Submit. */
    private fun register(password: String) {
        // The phone is typed without its country prefix and the region is picked last, just before
        // Submit.
        val login = AppDriver.toLogin()
        AppDriver.click(login.findViewById(R.id.registerButton))
        val create = AppDriver.waitFor<CreateAccountActivity>()
        AppDriver.type(R.id.nameEditText, "New Neighbour")
        AppDriver.type(R.id.phoneEditText, "177777777")
        AppDriver.type(R.id.passwordEditText, password)
        AppDriver.type(R.id.passwordEditText2, password)
        AppDriver.pickRegion("Malaysia")
        AppDriver.click(create.findViewById(R.id.submitButton))
    }

    private fun signOutFromAccountTab() {
        AppDriver.openTab("Account")
        AppDriver.click(AppDriver.top.findViewById(R.id.signoutTextView))
        // Callers go on from the login screen, so they can call submitLogin without toLogin.
        AppDriver.waitFor<LoginActivity>()
    }
}
