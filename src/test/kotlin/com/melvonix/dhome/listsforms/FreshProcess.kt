package com.melvonix.dhome.listsforms

import android.os.Environment
import androidx.core.content.FileProvider
import com.melvonix.android.framework.authenticate.AuthSession
import com.melvonix.android.framework.authenticate.AuthUser
import org.robolectric.shadows.ShadowEnvironment

/**
 * Robolectric keeps the app's statics from one test to the next: the previous test's session would
 * still be the current user when the program starts again, and FileProvider would still map the
 * previous test's storage folders.
 * It also lays out the storage as a phone does. Called before each test to start as a fresh process does (the
 * runner is the better place for this; see /work/notes/listsforms-to-signin.md).
 */
fun freshProcess() {
    AuthUser::class.java.getDeclaredMethod("withSession", AuthSession::class.java).apply { isAccessible = true }.invoke(null, null)
    // as on a phone, the public folders (Download ...) lie in the external storage (Robolectric keeps them apart)
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}
