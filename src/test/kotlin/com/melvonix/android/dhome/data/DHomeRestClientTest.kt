/*
 * Each test first logs the resident in. It then drives the REST client's asynchronous calls
 * through load(), which blocks until the listener fires. The tests cover paged list queries, an
 * error reply turned into a DHomeError, the logout that follows a closed token, units listed per
 * block, and how a message's dates are written back.
 */
package com.melvonix.android.dhome.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.melvonix.android.dhome.data.api.DHomeError
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.android.dhome.data.controller.PrivateMessageDataController
import com.melvonix.android.dhome.data.controller.ResidenceUnitDataController
import com.melvonix.android.dhome.data.model.Block
import com.melvonix.android.dhome.data.model.OrderSummary
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.android.framework.orchestra.Orchestrate
import com.melvonix.dhome.AppTestRunner
import com.melvonix.dhome.Resident
import com.melvonix.dhome.server
import com.melvonix.dhome.waitUntil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Date
import java.util.UUID

/** The data layer's REST client against the stand-in server: list queries, error parsing, the blacklisted token. */
@RunWith(AppTestRunner::class)
class DHomeRestClientTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val client get() = DHomeRestClient.shared(app)

    private class Result(val array: JSONArray?, val meta: JSONObject?, val error: Error?)

    @Before
    fun logIn() {
        // The framework must be set up with the key and base URL before the login call can run.
        Orchestrate.with(app, BaseConfig.XAPPLICATIONKEY(), DHomeRestClient.BASE_URL)
        var done = false
        DHomeAccountController.loginWithEmail(Resident.EMAIL, Resident.PASSWORD) { _, _ -> done = true }
        waitUntil { done }
    }

    /**
     * Turns the callback into a return value. The defaults are no filters, relations or order,
     * starting at the first row, with up to 1000 rows.
     */
    private fun load(path: String, filters: List<String> = listOf(), related: List<String> = listOf(),
                     order: List<String> = listOf(), offset: Int = 0, limit: Int = 1000): Result {
        var result: Result? = null
        client.loadResource(path, filters, related, order, offset, limit, object : DHomeRestClient.LoadResourceArrayListener {
            override fun onComplete(resourceArray: JSONArray?, metadata: JSONObject?, error: Error?) {
                result = Result(resourceArray, metadata, error)
            }
        })
        waitUntil { result != null }
        return result!!
    }

    @Test
    fun listQueriesFilterOrderPageAndJoinRelatedRows() {
        // With name desc, offset 1 and limit 1, the page holds the second of the residence's two
        // units. The meta count stays 2, the total before paging.
        val units = load("data/residence_units", filters = listOf("residence_uuid='aaaa0000-0000-4000-8000-000000000001'", "deleted_at is null"),
            related = listOf("blocks_by_block_uuid"), order = listOf("name desc"), offset = 1, limit = 1)
        assertNull(units.error)
        assertEquals(2, units.meta!!.getInt("count"))
        assertEquals(1, units.array!!.length())
        val unit = units.array.getJSONObject(0)
        assertEquals("A-01-01", unit.getString("name"))
        // A related row is embedded under its relation name, and its uuid matches the unit's
        // block_uuid.
        assertEquals(unit.getString("block_uuid"), unit.getJSONObject("blocks_by_block_uuid").getString("uuid"))

        val none = load("data/residence_units", filters = listOf("name like 'Z%'"))
        // No match gives an empty array, not null.
        assertEquals(0, none.array!!.length())
    }

    @Test
    fun anErrorReplyIsParsedIntoItsCodeAndMessage() {
        // The unbalanced parenthesis makes the filter invalid.
        val bad = load("data/residence_units", filters = listOf("(name = 'x'"))
        val error = bad.error as DHomeError
        assertEquals("INVALID_FILTER", error.code)
        assertNotNull(error.message)
        // An ordinary error reply leaves the session in place.
        assertNotNull(AuthUser.current().session)
    }

    @Test
    fun aBlacklistedTokenLogsTheUserOutAndStillReachesTheCaller() {
        // Closing the token on the server makes the next request fail as blacklisted.
        server.sessions().close(AuthUser.current().session.token)
        val result = load("data/residences")
        assertEquals("TOKEN BLACKLISTED", (result.error as DHomeError).code)
        // The caller gets the error first, and the local session is cleared afterwards, so the
        // test waits for it.
        waitUntil { AuthUser.current().session == null }
    }

    @Test
    fun aBlockListsOnlyItsOwnUnits() {
        // processResponse runs first with every unit, so the block has units to pick its own from.
        ResidenceUnitDataController.processResponse(load("data/residence_units").array!!)
        val blockB = Block(UUID.fromString("aaaa0000-0000-4000-8000-000000000001"), "Block B")
        assertEquals(listOf("B-02-03"), blockB.residenceUnits.map { it.name })
    }

    @Test
    fun aResolvedMessageKeepsItsCreationDateAndGetsItsResolveDate() {
        val uuid = "e1e10000-0000-4000-8000-000000000001"
        var done = false
        PrivateMessageDataController.resolvePrivateMessage(app, uuid, Resident.PROFILE_UUID, Date(1767323045000L),
            object : DHomeRestClient.SimpleRequestListener { override fun onComplete(error: Error?) { done = true } })
        waitUntil { done }
        val row = server.store().get("messages", uuid, listOf())
        // created_at keeps the seeded text. Only resolved_at changes, written from the Date passed
        // in as yyyy-MM-dd HH:mm:ss text in UTC.
        assertEquals("2024-01-02 00:00:00", row.get("created_at").asString)
        assertEquals("2026-01-02 03:04:05", row.get("resolved_at").asString)
    }

    @Test
    fun anOrderKeepsItsPhoneNumberAsGiven() {
        // Thirteen digits with a leading zero must stay a string; read as a number, they would
        // lose the zero.
        assertEquals("0123456789012", OrderSummary(JSONObject().put("phone", "0123456789012")).phone)
    }
}
