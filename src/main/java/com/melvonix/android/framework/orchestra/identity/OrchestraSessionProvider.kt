/*
 * Supplies and stores authentication sessions for the Orchestra backend. A session is cached as a
 * string under "session" in private shared preferences. createSession asks the REST client for an
 * anonymous session, but only when that feature is enabled. deleteSession removes the cached copy
 * and then calls logout. Both network paths report failure through getErrorFrom, which turns a
 * JSON error body into an auth error.
 */
package com.melvonix.android.framework.orchestra.identity

import android.content.Context
import android.util.Log
import com.melvonix.android.framework.authenticate.AuthError
import com.melvonix.android.framework.authenticate.AuthSession
import com.melvonix.android.framework.authenticate.SessionProvider
import com.melvonix.android.framework.orchestra.OrchestraAuthError
import com.melvonix.android.framework.orchestra.OrchestraRestClient
import com.melvonix.android.framework.volley.JsonRequestError
import org.json.JSONObject

internal class OrchestraSessionProvider(context: Context, private val isAnonymousSessionsEnabled: Boolean): SessionProvider {
	/**
	 * The application context is kept because this provider outlives any single activity.
	 */
	private val context = context.applicationContext

	override fun createSession(listener: SessionProvider.CompletionListener) {
		// When disabled, the listener is called at once with no session and no error.
		if (!isAnonymousSessionsEnabled) return listener.onComplete(null, null)

		OrchestraRestClient.shared(context).createAnonymousSession(object : OrchestraRestClient.ObjectRequestListener<AuthSession> {
			override fun onComplete(result: AuthSession?, error: JsonRequestError?) {
				listener.onComplete(result, getErrorFrom(error))
			}
		})
	}

	override fun getCachedSession(): AuthSession? {
		val prefs = context.getSharedPreferences("com.melvonix.orchestra", Context.MODE_PRIVATE)
		val data: String = prefs.getString("session", null) ?: return null
		// A stored empty string is treated the same as no cached session.
		if (data.isEmpty()) return null
		// The bytes come from the platform default charset, matching the String(bytes) conversion
		// in cacheSession.
		return AuthSession(data.toByteArray())
	}

	override fun cacheSession(session: AuthSession) {
		val prefs = context.getSharedPreferences("com.melvonix.orchestra", Context.MODE_PRIVATE)
		prefs.edit().putString("session", String(session.bytes)).apply()
	}

	override fun deleteSession(listener: SessionProvider.CompletionListener) {
		val prefs = context.getSharedPreferences("com.melvonix.orchestra", Context.MODE_PRIVATE)
		// The local copy is removed before the logout request, so it is gone even if that request
		// fails.
		prefs.edit().remove("session").apply()

		OrchestraRestClient.shared(context).logout(object : OrchestraRestClient.SimpleRequestListener {
			override fun onComplete(error: JsonRequestError?) {
				Log.e("Orchestra: ", "Error while logging out: " + error)
				// The session is always null here; only the error reflects the logout result.
				listener.onComplete(null, getErrorFrom(error))
			}
		})
	}

	private fun getErrorFrom(error: JsonRequestError?): AuthError? {
		try {
			// Only a JSONObject response body becomes an OrchestraAuthError; a null error or any
			// other body gives null.
			return (error?.responseObject as? JSONObject)?.let { OrchestraAuthError(it) }
		} catch (e: ClassCastException) {
			return null
		}
	}
}
