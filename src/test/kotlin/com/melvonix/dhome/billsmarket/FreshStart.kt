package com.melvonix.dhome.billsmarket

import com.melvonix.android.framework.authenticate.AuthSession
import com.melvonix.android.framework.authenticate.AuthUser

/** Each test starts the program as a new process would: no session left from the test before (the sandbox keeps statics). */
fun freshStart() {
    AuthUser::class.java.getDeclaredMethod("withSession", AuthSession::class.java).apply { isAccessible = true }.invoke(null, null)
}
