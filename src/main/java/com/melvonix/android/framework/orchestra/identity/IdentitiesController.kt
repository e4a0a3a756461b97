/*
 * Connects the auth framework's profile and identity interfaces to Orchestra. Network operations
 * go through the shared OrchestraRestClient, and each callback's JsonRequestError is turned into
 * an AuthError by getErrorFrom before it reaches the caller's listener. Identities and the cached
 * profile are stored as JSON text in the private "com.melvonix.orchestra" SharedPreferences, under
 * the keys "identities" and "cachedProfile". One instance is kept in the companion object,
 * together with the application context from the latest shared call. Every member that reads
 * preferences or calls the client uses that context, so shared must run first.
 */
package com.melvonix.android.framework.orchestra.identity

import android.content.Context
import com.melvonix.android.framework.authenticate.AuthError
import com.melvonix.android.framework.authenticate.AuthSession
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.android.framework.authenticate.Person
import com.melvonix.android.framework.authenticate.ProfileProvider
import com.melvonix.android.framework.authenticate.identity.IdentityDelegate
import com.melvonix.android.framework.authenticate.identity.IdentityType
import com.melvonix.android.framework.orchestra.OrchestraAuthError
import com.melvonix.android.framework.orchestra.OrchestraRestClient
import com.melvonix.android.framework.orchestra.installation.Installation
import com.melvonix.android.framework.volley.JsonRequestError
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class IdentitiesController : ProfileProvider, IdentityDelegate<OrchestraIdentity> {
    companion object {
        private var singleton: IdentitiesController? = null
        /**
         * It is set on each shared call; reading it before the first shared call throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var context: Context

        /**
         * The instance is created on the first call and reused afterwards. Storing
         * applicationContext rather than the given context keeps the reference tied to the
         * application instead of to an Activity's lifetime.
         */
        fun shared(context: Context): IdentitiesController {
            if (singleton == null) {
                singleton = IdentitiesController()
            }
            this.context = context.applicationContext
            return singleton!!
        }
    }

    /**
     * Yields null only when there is no error. An error without a JSON object body still gives an
     * AuthError, carrying the request's own message.
     */
    private fun getErrorFrom(error: JsonRequestError?): AuthError? {
        try {
            val errorJson = error?.responseObject as? JSONObject
            if (error != null) {
                // The fallback object has no "code" key, so the resulting error's type falls
                // through to ErrorType.UNKNOWN.
                return OrchestraAuthError(errorJson ?: JSONObject().put("message", error.message))
            }
        } catch (ex: ClassCastException) {

        }        
        return null
    }

    /**
     * Only USERPASS and EMAIL are accepted; every other IdentityType yields false.
     */
    override fun isIdentityTypeSupported(type: IdentityType): Boolean {
        when (type) {
            IdentityType.USERPASS,
            IdentityType.EMAIL -> return true
            else -> {}
        }
        return false
    }

    /**
     * Reads the array saved by saveIdentities from the "com.melvonix.orchestra" prefs. Stored
     * text that is not a valid array throws JSONException.
     */
    override fun getSavedIdentities(): List<OrchestraIdentity> {
        val prefs = context.getSharedPreferences("com.melvonix.orchestra", Context.MODE_PRIVATE)
        val identities: MutableList<OrchestraIdentity> = mutableListOf()
        val identitiesJsonText = prefs.getString("identities", null)

        if (identitiesJsonText != null) {
            val identitiesJson = JSONArray(identitiesJsonText)

            // For an empty stored array the range 0..-1 is empty, so the method returns an empty
            // list.
            for (i in 0..(identitiesJson.length() - 1)) {
               var element = identitiesJson.optJSONObject(i)
                // Entries that are not objects, or that lack a "type" key, are skipped without
                // error.
                if (element == null || !element.has("type") || element.optString("type") == null) {
                    element = null
                }
                if (element != null) {
                    val typeString = element.optString("type")
                    // The stored type is upper-cased to match the enum constant name, so "email"
                    // becomes EMAIL. A name with no matching constant throws
                    // IllegalArgumentException.
                    val type = IdentityType.valueOf(typeString.toUpperCase())
                    val identity =OrchestraIdentity(type)
                    // The current user's profile is passed only when it is an OrchestraProfile;
                    // otherwise null is passed.
                    identity.updateWithJson(element, AuthUser.current()?.profile as? OrchestraProfile)
                    identities.add(identity)
                }
            }
        }

        return identities
    }

    /**
     * Replaces the whole stored list. Identities whose toJson returns null are dropped, so
     * getSavedIdentities will not return them later.
     */
    override fun saveIdentities(identities: List<OrchestraIdentity>) {
        val identitiesJson = JSONArray()
        for ( identity: OrchestraIdentity in identities) {
            val json = identity.toJson()
            if (json != null) {
                identitiesJson.put(json)
            }
        }

        val prefs = context.getSharedPreferences("com.melvonix.orchestra", Context.MODE_PRIVATE)
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("identities", identitiesJson.toString()).apply()
    }

    /**
     * The session returned by the request is not passed on; the listener only learns whether an
     * error occurred.
     */
    override fun addIdentity(identity: OrchestraIdentity, user: AuthUser<*>, login: Boolean, listener: IdentityDelegate.CompletionListener) {
        OrchestraRestClient.shared(context).addIdentity(identity, user, login, object : OrchestraRestClient.ObjectRequestListener<AuthSession> {
            override fun onComplete(session: AuthSession?, error: JsonRequestError?) {
                listener.onComplete(getErrorFrom(error))
            }
        })
    }

    override fun activateIdentity(identity: OrchestraIdentity, activationCode: String, user: AuthUser<*>, listener: IdentityDelegate.CompletionListener) {
        OrchestraRestClient.shared(context).activateIdentity(identity, activationCode, object :OrchestraRestClient.SimpleRequestListener {
            override fun onComplete(error: JsonRequestError?) {
                listener.onComplete(getErrorFrom(error))
            }
        })
    }

    override fun verifyIdentity(identity: OrchestraIdentity, challenge: String, user: AuthUser<*>, listener: IdentityDelegate.CompletionListener) {
        return
    }

    override fun updateIdentity(identity: OrchestraIdentity, user: AuthUser<*>, listener: IdentityDelegate.CompletionListener) {
        return
    }

    override fun changeChallengeForIdentity(identity: OrchestraIdentity, fromChallenge: String, toChallenge: String, invalidateSessions: Boolean, listener: IdentityDelegate.CompletionListener) {
        // The invalidateSessions flag is passed to the client unchanged, and only the mapped error
        // reaches the listener.
        OrchestraRestClient.shared(context).changeChallenge(identity, fromChallenge, toChallenge, invalidateSessions, object :OrchestraRestClient.SimpleRequestListener {
            override fun onComplete(error: JsonRequestError?) {
                listener.onComplete(getErrorFrom(error))
            }
        })
    }

    override fun resetChallengeForIdentity(identity: OrchestraIdentity, listener: IdentityDelegate.CompletionListener) {
       return
    }

    override fun resendChallengeForIdentity(identity: OrchestraIdentity, listener: IdentityDelegate.CompletionListener) {
        return
    }

    override fun loginWithIdentity(identity: OrchestraIdentity, listener: IdentityDelegate.LoginListener) {
        OrchestraRestClient.shared(context).loginWithIdentity(identity, object: OrchestraRestClient.ObjectRequestListener<AuthSession> {
            override fun onComplete(session: AuthSession?, error: JsonRequestError?) {
                // Unlike addIdentity, this forwards the session together with any mapped error.
                listener.onComplete(session, getErrorFrom(error))
            }
        })
    }

    override fun checkUserExist(identity: OrchestraIdentity, listener: IdentityDelegate.ObjectListener<Boolean>) {
        OrchestraRestClient.shared(context).checkUserExist(identity, object: OrchestraRestClient.ObjectRequestListener<Boolean> {
            override fun onComplete(result: Boolean?, error: JsonRequestError?) {
                // The request's Boolean result is passed through unchanged, alongside the mapped
                // error.
                listener.onComplete(result, getErrorFrom(error))
            }
        })
    }

    override fun getCachedProfile(): Person? {
        val prefs = context.getSharedPreferences("com.melvonix.orchestra", Context.MODE_PRIVATE)
        val cachedProfileJsonText = prefs.getString("cachedProfile", null)
        if (cachedProfileJsonText != null) {
            val profileJson = JSONObject(cachedProfileJsonText)
            // UUID.fromString throws IllegalArgumentException when the stored "uuid" is missing or
            // malformed, so a bad cache entry makes this call throw rather than return null.
            val guid = UUID.fromString(profileJson.optString("uuid"))
            val person = OrchestraProfile(guid)
            person.updateWithJson(profileJson)
            return person
        }
        return null
    }

    /**
     * Unlinks the profile from the current installation with no callback, then deletes the cached
     * text so getCachedProfile returns null.
     */
    override fun clearProfile() {
        val installation = Installation.current(context)
        installation.unlinkProfile(context, null)

        val prefs = context.getSharedPreferences("com.melvonix.orchestra", Context.MODE_PRIVATE)
        prefs.edit().remove("cachedProfile").apply()
    }

    /**
     * getCachedProfile later rebuilds the profile from this text, reading its "uuid" field back
     * with UUID.fromString.
     */
    override fun onUpdateProfile(person: Person) {
        val profileJson = person.toJson()
        val prefs = context.getSharedPreferences("com.melvonix.orchestra", Context.MODE_PRIVATE)
        prefs.edit().putString("cachedProfile", profileJson.toString()).apply()
    }

}
