/*
 * Each test sets the framework up against the test server and waits on its asynchronous callbacks
 * with waitUntil. It then checks both the local state in AuthUser and the rows or sessions the
 * server holds. The tests cover login, a failed login, a password change, logout, a saved profile,
 * registering the installation and a file upload.
 */
package com.melvonix.android.framework

import android.app.Application
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import com.melvonix.android.dhome.data.BaseConfig
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.dhome.data.model.RemoteFile
import com.melvonix.android.dhome.data.model.UploadFile
import com.melvonix.android.framework.authenticate.AuthError
import com.melvonix.android.framework.authenticate.AuthFramework
import com.melvonix.android.framework.authenticate.AuthSession
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.android.framework.authenticate.identity.Identity
import com.melvonix.android.framework.authenticate.identity.IdentityType
import com.melvonix.android.framework.orchestra.Orchestrate
import com.melvonix.android.framework.orchestra.OrchestraRestClient
import com.melvonix.android.framework.volley.JsonRequestError
import com.melvonix.android.framework.orchestra.identity.OrchestraProfile
import com.melvonix.android.framework.orchestra.installation.Installation
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.Resident
import com.melvonix.dhome.server
import com.melvonix.dhome.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.server.Filter
import java.io.File
import java.net.URL
import java.util.UUID

/** The framework's sign-in jobs, through its own classes, against the stand-in server. */
@RunWith(AppTestRunner::class)
class SignInJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Runs before every test with the application key and normal base URL, so each test starts
     * from the same setup.
     */
    @Before
    fun startFramework() {
        // as the application does at its start
        Orchestrate.with(app, BaseConfig.XAPPLICATIONKEY(), DHomeRestClient.BASE_URL)
    }

    /**
     * Blocks until the login callback fires and returns both session and error, so a test can
     * check either.
     */
    private fun login(identifier: String, password: String): Pair<AuthSession?, AuthError?> {
        var result: Pair<AuthSession?, AuthError?>? = null
        DHomeAccountController.loginWithEmail(identifier, password) { session, error -> result = session to error }
        waitUntil { result != null }
        return result!!
    }

    @Test
    fun logInStoresTheSessionAndProfile() {
        val (session, error) = login(Resident.EMAIL, Resident.PASSWORD)
        assertNull(error)
        // The token must be live on the server and must be the one AuthUser now holds.
        assertTrue(server.sessions().isLive(session!!.token))
        assertEquals(session.token, AuthUser.current().session.token)
        assertEquals(Resident.PROFILE_UUID, DHomeAccountController.profile.uuid.toString())
    }

    @Test
    fun aWrongPasswordReachesTheListenerAsAnError() {
        // The phone number is used as the identifier here. A wrong password gives an error and no
        // session.
        val (session, error) = login(Resident.PHONE, "not-the-password")
        assertNull(session)
        assertNotNull(error)
    }

    @Test
    fun aChangedPasswordIsTheOneTheNextLoginNeeds() {
        login(Resident.EMAIL, Resident.PASSWORD)
        // as SetupAccountActivity picks it
        val identity = AuthUser.current().getExistingIdentities(IdentityType.USERPASS)[0] as Identity
        var done = false
        var error: AuthError? = null
        // a change that cannot reach the server (nothing listens on port 9) is an error, not a success
        Orchestrate.with(app, BaseConfig.XAPPLICATIONKEY(), "http://localhost:9")
        AuthUser.current().changeChallengeForIdentity(identity, Resident.PASSWORD, "new-secret-9", false) {
            error = it; done = true
        }
        waitUntil { done }
        // The later change still passes the old password, so this failed attempt must have left
        // the password unchanged.
        assertNotNull(error)
        Orchestrate.with(app, BaseConfig.XAPPLICATIONKEY(), DHomeRestClient.BASE_URL)
        done = false
        AuthUser.current().changeChallengeForIdentity(identity, Resident.PASSWORD, "new-secret-9", false) {
            error = it; done = true
        }
        waitUntil { done }
        assertNull(error)
        // After the change, the old password fails and the new one logs in.
        assertNotNull(login(Resident.EMAIL, Resident.PASSWORD).second)
        assertNull(login(Resident.EMAIL, "new-secret-9").second)
    }

    @Test
    fun logOutEndsTheSessionOnBothSidesAndTellsTheApp() {
        val token = login(Resident.EMAIL, Resident.PASSWORD).first!!.token
        var removed = false
        // The receiver is registered before logout so the ACTION_SESSION_REMOVED broadcast is not
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context, intent: Intent) { removed = true }
        }, android.content.IntentFilter(AuthFramework.ACTION_SESSION_REMOVED))
        var done = false
        AuthUser.current().logout { done = true }
        // The callback alone is not enough; the server must also have ended the token.
        waitUntil { done && !server.sessions().isLive(token) }
        assertNull(AuthUser.current().session)
        assertTrue(removed)
    }

    @Test
    fun aSavedProfileIsStoredOnTheServer() {
        login(Resident.EMAIL, Resident.PASSWORD)
        val profile = AuthUser.current().profile as OrchestraProfile
        profile.setDetail("name", "Aina Renamed")
        var done = false
        profile.save(app, object : OrchestraRestClient.SimpleRequestListener {
            override fun onComplete(error: JsonRequestError?) { done = true }
        })
        waitUntil { done }
        // The row is read from the server store, so the new name must have been sent by save().
        val row = server.store().get("user_profiles", Resident.PROFILE_UUID, listOf())
        assertEquals("Aina Renamed", row.get("name").asString)
    }

    @Test
    fun theInstallationIsRegisteredAtTheStart() {
        // Registration completes in the background, so the test reads the uuid the installation
        // stored and waits for its row.
        Installation.current(app).onCreateApplication(app)
        val uuid = Installation.sharedPreferences(app).getString("uuid", null)
        waitUntil { server.store().get("installations", uuid, listOf()) != null }
        val row: JsonObject = server.store().get("installations", uuid, listOf())
        assertEquals("Android", row.get("os").asString)
    }

    @Test
    fun anUploadedPhotoComesBackFromTheServer() {
        login(Resident.EMAIL, Resident.PASSWORD)
        // The bytes run 0 to 255 and then, since toByte wraps, 0 to 43 again. Every byte value
        // appears, so a transfer that alters any value shows up.
        val bytes = ByteArray(300) { it.toByte() }
        val photo = RemoteFile(UUID.randomUUID()).apply {
            file = File(app.cacheDir, "photo.jpg").apply { writeBytes(bytes) }
        }
        var uploaded: UploadFile? = null
        // The listener receives the UploadFile whose uuid names both the stored row and the
        // download path.
        DHomeRestClient.shared(app).saveRemoteFile("UserProfile", photo, object : DHomeRestClient.UploadFileListener {
            override fun onComplete(uploadFile: UploadFile, error: Error?) { uploaded = uploadFile }
        })
        waitUntil { uploaded != null }
        assertFalse(server.store().find("files", Filter.eq("uuid", uploaded!!.uuid.toString())).isEmpty())
        // The download from /files/{uuid} under the base URL must equal the bytes written.
        assertArrayEquals(bytes, URL("${DHomeRestClient.BASE_URL}/files/${uploaded!!.uuid}").readBytes())
    }
}
