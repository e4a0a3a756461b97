/*
 * Configures the app once at process start. It first maps several default typeface families to one
 * bundled font, then updates the base URL, starts Orchestrate with the application key and REST
 * base URL, notifies the current Installation, and initializes the contacts library, in that
 * order. A nested AsyncTask wrapper runs a lambda off the main thread.
 */
package com.melvonix.dhome

import android.content.Context
import android.os.AsyncTask
import com.melvonix.android.dhome.data.BaseConfig
import com.melvonix.android.dhome.data.api.DHomeRestClient
import com.melvonix.android.framework.BaseApplication
import com.melvonix.android.framework.orchestra.Orchestrate
import com.melvonix.android.framework.orchestra.installation.Installation
import com.melvonix.dhome.v2.utils.TypefaceUtil
import com.github.tamir7.contacts.Contacts

class DHomeApplication : BaseApplication() {

    override fun onCreate() {
        super.onCreate()

        val context: Context = this

        TypefaceUtil.setDefaultFont(context, "DEFAULT", "fonts/GothamRoundedNormal.ttf")
        TypefaceUtil.setDefaultFont(context, "MONOSPACE", "fonts/GothamRoundedNormal.ttf")
        TypefaceUtil.setDefaultFont(context, "SERIF", "fonts/GothamRoundedNormal.ttf")
        TypefaceUtil.setDefaultFont(context, "SANS_SERIF", "fonts/GothamRoundedNormal.ttf")
        TypefaceUtil.overrideFont(context, "SERIF", "fonts/GothamRoundedNormal.ttf")


        with(context) {
            // This runs before Orchestrate.with receives DHomeRestClient.BASE_URL.
            LaunchActivity.RequestCode.updateBaseURL(this)

            Orchestrate.with(context,
                    BaseConfig.XAPPLICATIONKEY(),
                    DHomeRestClient.BASE_URL)
            // Inside the with block, this means the context, so the Application is passed
            // explicitly through the labeled reference.
            Installation.current(context).onCreateApplication(this@DHomeApplication)

            Contacts.initialize(this)
        }
    }

    /**
     * The handler runs on AsyncTask's background thread and nothing is returned; the caller must
     * call execute to start it.
     */
    class doAsync(val handler: () -> Unit) : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            handler()
            return null
        }
    }
}
