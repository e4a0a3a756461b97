package com.melvonix.dhome.jobs

import android.view.View
import com.google.gson.JsonObject
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.R
import com.melvonix.dhome.server
import org.robolectric.shadows.ShadowToast

/** Steps shared by the profile and parking job tests. */
object JobSteps {
    const val RESIDENCE = "aaaa0000-0000-4000-8000-000000000001"
    const val UNIT = "cccc0000-0000-4000-8000-000000000001"

    /** Sets columns of the seed residence in the store (before sign-in, so the app loads them). */
    fun residence(vararg values: Pair<String, Any>) {
        val changes = JsonObject()
        for ((k, v) in values) if (v is Boolean) changes.addProperty(k, v) else if (v is Number) changes.addProperty(k, v) else changes.addProperty(k, v.toString())
        server.store().update("residences", RESIDENCE, changes)
    }

    fun <T : View> view(id: Int): T = AppDriver.top.findViewById(id)

    fun click(id: Int) = AppDriver.click(view(id))

    /** Waits for the code the server sends to [phone] (other than [old]), types it into the six boxes and taps [submit]. */
    fun enterCode(phone: String, old: String?, submit: Int) {
        AppDriver.settleUntil { server.sessions().lastCode(phone).let { it != null && it != old } }
        val code = server.sessions().lastCode(phone)!!
        listOf(R.id.code1, R.id.code2, R.id.code3, R.id.code4, R.id.code5, R.id.code6).forEachIndexed { i, id -> AppDriver.type(id, code[i].toString()) }
        click(submit)
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun rows(table: String, column: String, value: String): List<JsonObject> =
        server.store().find(table, stubs.server.Filter.eq(column, value))
}

/** Plays the camera: grants its permissions before it opens, and takes the picture the camera screen shows. */
object Camera {
    fun allow() {
        org.robolectric.Shadows.shadowOf(androidx.test.core.app.ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    fun snap() {
        AppDriver.waitFor<com.melvonix.dhome.v2.utils.camera.CameraTextureActivity>()
        JobSteps.click(R.id.snapButton)
    }
}
