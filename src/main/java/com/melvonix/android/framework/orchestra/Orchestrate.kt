/*
 * Stores the service base URL and application key in process-wide companion fields and sets up the
 * auth framework. Sessions are handled by an OrchestraSessionProvider, and both profile and
 * identity handling go to the shared IdentitiesController.
 */
package com.melvonix.android.framework.orchestra

import android.content.Context
import com.melvonix.android.framework.authenticate.AuthFramework
import com.melvonix.android.framework.orchestra.identity.IdentitiesController
import com.melvonix.android.framework.orchestra.identity.OrchestraSessionProvider

class Orchestrate {
    companion object {
        var baseUrl: String = ""
            private set

        var applicationKey: String = ""
            private set


        /**
         * Until this runs, baseUrl and applicationKey hold their empty defaults. Calling it again
         * overwrites both and calls initializeFramework again.
         */
        fun with(context: Context, applicationKey: String, baseUrl: String, shouldEnableAnonymousSessions: Boolean = false) {
            this.baseUrl = baseUrl
            this.applicationKey = applicationKey

            AuthFramework.initializeFramework(context)
                    .enableSessions(OrchestraSessionProvider(context, shouldEnableAnonymousSessions))
                    .enableProfile(IdentitiesController.shared(context))
                    .handleIdentitiesWith(IdentitiesController.shared(context))
        }
    }
}
