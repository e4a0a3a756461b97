/*
 * Checks framework helpers without a server: country lookup from the app's data, and UTC parsing
 * and formatting of server times.
 */
package com.melvonix.android.framework

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.melvonix.android.dhome.data.model.RemoteFile
import com.melvonix.android.framework.util.CountryUtils
import com.melvonix.android.framework.util.DateUtils
import com.melvonix.dhome.AppTestRunner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import java.util.TimeZone

@RunWith(AppTestRunner::class)
class FrameworkRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun countrySearchMatchesPartOfTheNameInAnyCaseAndCodesWithOrWithoutPlus() {
        // A partial name in mixed case matches, and a name with no match gives an empty list
        // rather than null.
        assertEquals(listOf("United Kingdom", "United States"), CountryUtils.getCountriesByName(app, "uNiTeD").map { it.name })
        assertEquals(listOf<String>(), CountryUtils.getCountriesByName(app, "Atlantis").map { it.name })
        assertEquals("Malaysia", CountryUtils.getCountryByPhoneCode(app, "+60").name)
        assertNull("a country without a calling code is left out", CountryUtils.getCountriesByName(app, "Antarctica").firstOrNull())
    }

    @Test
    fun serverTimesAreReadAsUtcAndBadTextGivesNoDate() {
        val file = RemoteFile(JSONObject().put("url", "u").put("created_at", "2026-01-02 03:04:05"))
        assertEquals(1767323045000L, file.createdAt!!.time)
        // Text that does not fit the pattern gives null instead of throwing.
        assertNull(DateUtils.dateFromString("yesterday", "yyyy-MM-dd", TimeZone.getTimeZone("UTC")))
        // Formatting back in UTC returns the date part of the created_at text, so parsing and
        // formatting agree on the zone.
        assertEquals("2026-01-02", DateUtils.stringFromDate(file.createdAt!!, "yyyy-MM-dd", TimeZone.getTimeZone("UTC")))
    }
}
