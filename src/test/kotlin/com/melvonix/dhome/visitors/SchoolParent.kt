package com.melvonix.dhome.visitors

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.google.gson.JsonObject
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.melvonix.android.framework.authenticate.AuthSession
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.dhome.AppDriver
import com.melvonix.dhome.server
import com.melvonix.dhome.v2.dashboard.DashboardActivity

/** The seed's school parent (stubs/server/.../seed.json): a child at a school and no unit anywhere. */
object SchoolParent {
    const val PHONE = "60171234014"
    const val PASSWORD = "parent123"
    const val PROFILE_UUID = "dddd0000-0000-4000-8000-000000000014"
    const val SCHOOL_UUID = "aaaa0000-0000-4000-8000-000000000014"
    const val CHILD_UUID = "e4e40000-0000-4000-8000-000000000014"

    /** A fresh process (no session the sandbox kept from an earlier test), then the parent signs in; the app picks the school (no unit). */
    fun signIn(): DashboardActivity {
        AuthUser::class.java.getDeclaredMethod("withSession", AuthSession::class.java).apply { isAccessible = true }.invoke(null, null)
        return AppDriver.signIn(PHONE.removePrefix("60"), PASSWORD)
    }

    /** A body temperature taken today at the school gate, of the parent or (with [student]) of the child. */
    fun temperature(celsius: Double, student: String? = null) {
        val row = JsonObject()
        if (student == null) row.addProperty("user_profile_uuid", PROFILE_UUID) else row.addProperty("student_uuid", student)
        row.addProperty("residence_uuid", SCHOOL_UUID)
        row.addProperty("body_temperature", celsius)
        server.store().insert("user_temperatures", row)
    }
}

/** The text of the QR code [view] shows. */
fun qrText(view: ImageView): String {
    val bitmap = (view.drawable as BitmapDrawable).bitmap
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
}
