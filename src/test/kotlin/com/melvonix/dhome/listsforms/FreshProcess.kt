package com.melvonix.dhome.listsforms

import com.melvonix.android.framework.authenticate.AuthSession
import com.melvonix.android.framework.authenticate.AuthUser

/**
 * Robolectric keeps the app's statics from one test to the next, so the previous test's session would
 * still be the current user when the program starts again. Called before each test to start as a
 * fresh process does: no current session (the runner is the better place for this; see
 * /work/notes/listsforms-to-signin.md).
 */
fun freshProcess() {
    AuthUser::class.java.getDeclaredMethod("withSession", AuthSession::class.java).apply { isAccessible = true }.invoke(null, null)
}
