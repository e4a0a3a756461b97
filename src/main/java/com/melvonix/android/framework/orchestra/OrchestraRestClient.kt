/*
 * Wraps the Orchestra REST endpoints for sessions, identities, profiles, installations,
 * subscriptions and settings on top of JsonRestClient. Each public method builds a request with an
 * inherited verb helper, attaches a response listener that parses the JSON result, reports through
 * a caller-supplied listener and dispatches into requestQueue. The session-producing calls
 * (anonymous session, add identity, login) also change shared state: they make AuthUser.current()
 * a new session, associate a profile and identity list, and set the Authorization header.
 * onCreateRequestBuilder re-reads the current session whenever a builder is created, so the header
 * follows whichever user is current. Callers obtain the single instance through shared().
 */
package com.melvonix.android.framework.orchestra

import android.content.Context
import com.melvonix.android.framework.authenticate.AuthSession
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.android.framework.authenticate.identity.IdentityType
import com.melvonix.android.framework.orchestra.identity.OrchestraIdentity
import com.melvonix.android.framework.orchestra.identity.OrchestraProfile
import com.melvonix.android.framework.orchestra.installation.Installation
import com.melvonix.android.framework.orchestra.installation.Subscription
import com.melvonix.android.framework.orchestra.settings.Setting
import com.melvonix.android.framework.volley.JsonRequestError
import com.melvonix.android.framework.volley.JsonRestClient
import com.melvonix.android.framework.volley.RequestBuilder
import com.melvonix.android.framework.volley.RequestError
import com.google.firebase.iid.FirebaseInstanceId
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The constructor is protected so that instances come from shared(); the init block adds the
 * application key header once for the life of the instance.
 */
class OrchestraRestClient protected constructor(context: Context) : JsonRestClient(context) {

    /**
     * Result callback for single-object calls. Most methods here pass a null result with a
     * non-null error; updateProfile instead passes back the profile it sent, together with the
     * error.
     */
    interface ObjectRequestListener<in T> {
        fun onComplete(result: T?, error: JsonRequestError?)
    }

    /**
     * A null error means success. The installation methods also report null when the RequestError
     * they receive is itself null.
     */
    interface SimpleRequestListener {
        fun onComplete(error: JsonRequestError?)
    }

    /**
     * The list is never null: the list methods in this class pass an empty ArrayList when the
     * request fails.
     */
    interface ListRequestListener<T> {
        fun onComplete(list: ArrayList<T>, error: JsonRequestError?)
    }

    /**
     * Orchestrate.baseUrl is read each time the base URL is requested, not captured at
     * construction.
     */
    override fun getBaseUrl(): String =
        Orchestrate.baseUrl

    init {
        // The key's value is read once, here in the initializer, and stored as a client-level
        // header.
        putHeader("X-Application-Key", Orchestrate.applicationKey)
    }

    /**
     * Syncs the Authorization header with the current session before a request is built. With a
     * session it sets "Bearer <token>"; without one it removes the header, so requests made after
     * the session is cleared carry no token. The header is stored on the client, so it applies to
     * this builder and to later ones.
     */
    override fun onCreateRequestBuilder(builder: RequestBuilder) {
        super.onCreateRequestBuilder(builder)

        if (AuthUser.current().session != null) {
            putHeader("Authorization", "Bearer ${AuthUser.current().session!!.token}")
        } else {
            removeHeader("Authorization")
        }
    }

    /**
     * Create anonymous session
     */
    fun createAnonymousSession(listener: ObjectRequestListener<AuthSession>) {
        // Posts with no body. On success, a non-empty session_token makes a new current user whose
        // session id is a random local UUID, not a value from the server. If the response also has
        // a profile, it is associated using only its uuid, and the caller receives whatever
        // session is current afterwards.
        POST("anonymous/session")
                .setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
                    override fun onSuccess(result: JSONObject) {
                        val sessionToken = result.optString("session_token")
                        val profileJson = result.optJSONObject("profile")
                        // With an empty or missing token the previous current user is kept, so the
                        // listener receives that older session, or null if there was none.
                        if (sessionToken.isNotEmpty()) {
                            val uuid = UUID.randomUUID().toString()
                            AuthUser.becomeUser(AuthSession(uuid, sessionToken))
                        }

                        if (profileJson != null) {
                            // optString yields an empty string for a missing uuid. UUID.fromString
                            // throws on that or on any malformed value, inside the success
                            // callback.
                            val profileUUID = UUID.fromString(profileJson.optString("uuid"))
                            val userProfile = OrchestraProfile(profileUUID)

                            // Unlike addIdentity and loginWithIdentity, the profile here is not
                            // filled with updateWithJson, so it carries only the uuid.
                            AuthUser.current().associateWith(userProfile)
                        }

                        // Sets the header immediately rather than waiting for the next
                        // onCreateRequestBuilder call. The value is the same one that method would
                        // derive.
                        val session = AuthUser.current().session
                        if (session != null) {
                            putHeader("Authorization", "Bearer ${session.token}")
                        }

                        listener.onComplete(AuthUser.current().session, null)
                    }

                    override fun onError(error: RequestError) {
                        // On failure no user state is touched; the RequestError is only wrapped
                        // for the listener.
                        val jsonError = JsonRequestError(error)
                        listener.onComplete(null, jsonError)
                    }
                })
                .dispatchIn(requestQueue)
    }

    /**
     * Add identity for a profile
     *
     * @param identity OrchestraIdentity instance to add
     * @param user AuthUser instance that contains information of a user
     * @param login indicates whether login the user automatically
     * @param listener indicates the response listener
     */
    fun addIdentity(identity: OrchestraIdentity, user: AuthUser<*>, login: Boolean,
                           listener: ObjectRequestListener<AuthSession>) {

        // The body starts from the user's profile JSON, or an empty object, and then overwrites
        // uuid, identifier, type and challenge with the identity's values. Any profile "uuid" key
        // is therefore replaced by the identity's uuid. When the profile is an OrchestraProfile,
        // its own uuid goes under user_profile_uuid instead.
        val userProfileJson = user.profile?.toJson() ?: JSONObject()
        val uuidStr = identity.uuid.toString().toLowerCase()
        // The type is sent as the lowercased enum name. The response parsing reverses this with
        // toUpperCase and IdentityType.valueOf, which throws IllegalArgumentException for a type
        // that matches no enum name.
        val typeStr = identity.identityType.name.toLowerCase()
        userProfileJson.put("uuid", uuidStr).put("identifier", identity.identifier)
        userProfileJson.put("type", typeStr).put("challenge", identity.challenge)
        (user.profile as? OrchestraProfile)?.let { userProfileJson.put("user_profile_uuid", it.uuid.toString().toLowerCase()) }

        // The request is built but not dispatched yet, so the optional login parameter can still
        // be added below.
        val request = POST("identity")
                .setBody(userProfileJson)
                .setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
                    override fun onSuccess(result: JSONObject) {
                        val sessionToken = result.optString("session_token")
                        val profileJson = result.optJSONObject("profile")
                        val identitiesJson = result.optJSONArray("identities")

                        // A non-empty token replaces the current user with a new session. The
                        // header is set right away so the next request is authorized.
                        if (sessionToken.isNotEmpty()) {
                            val sessiondId = UUID.randomUUID().toString()
                            AuthUser.becomeUser(AuthSession(sessiondId, sessionToken))
                            putHeader("Authorization", "Bearer $sessionToken")
                        }

                        // The profile is rebuilt from the response and fully populated through
                        // updateWithJson before being associated.
                        if (profileJson != null) {
                            val profileUUID = UUID.fromString(profileJson.optString("uuid"))
                            val userProfile = OrchestraProfile(profileUUID)
                            userProfile.updateWithJson(profileJson)

                            AuthUser.current().associateWith(userProfile)
                        }

                        // Each identity is parsed against the current profile. The non-safe cast
                        // requires that profile to be an OrchestraProfile, so the profile block
                        // above must have run, or one must already be associated. When the array
                        // is empty, the range 0..-1 yields no iterations and the list is cleared
                        // to empty.
                        if (identitiesJson != null) {
                            val identities = ArrayList<OrchestraIdentity>()
                            for (i in 0..(identitiesJson.length() - 1)) {
                                val identityJson = identitiesJson.optJSONObject(i)
                                val type = IdentityType.valueOf(identityJson.optString("type").toUpperCase())
                                val identity = OrchestraIdentity(type)
                                identity.updateWithJson(identityJson, AuthUser.current().profile as OrchestraProfile)
                                identities.add(identity)
                            }

                            // Replaces the current user's identities with the parsed list, in
                            // response order.
                            AuthUser.current().setIdentities(identities)
                        }

                        listener.onComplete(AuthUser.current().session, null)
                    }

                    override fun onError(error: RequestError) {
                        val jsonError = JsonRequestError(error)
                        listener.onComplete(null, jsonError)
                    }
                })

        // With login true the URL gets login=true; with false the parameter is omitted entirely
        // rather than sent as false.
        if (login) request.putUrlParameter("login", "true")

        request.dispatchIn(requestQueue)
    }

    /**
     * Login using given Identity instance
     *
     * @param identity OrchestraIdentity instance for login
     * @param listener indicates the response listener
     */
    fun loginWithIdentity(identity: OrchestraIdentity, listener: ObjectRequestListener<AuthSession>) {
        // Uses the Firebase instance token as the device token, or an empty string when none is
        // available yet.
        val device_token: String = if (FirebaseInstanceId.getInstance().token != null) {
            FirebaseInstanceId.getInstance().token.toString()
        } else {
            ""
        }

        // The body sends the identity's credentials plus a fixed device_origin constant and the
        // device token. The success path mirrors addIdentity: new session, header, full profile,
        // then identities.
        POST("identity/session")
                .putBody("identifier", identity.identifier)
                .putBody("challenge", identity.challenge)
                .putBody("type", identity.identityType.name.toLowerCase())
                .putBody("device_origin", "exampleapp")
                .putBody("device_token", device_token)
                .setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
                    override fun onSuccess(result: JSONObject) {
                        val sessionToken = result.optString("session_token")
                        val profileJson = result.optJSONObject("profile")
                        val identitiesJson = result.optJSONArray("identities")

                        if (sessionToken.isNotEmpty()) {
                            val sessionId = UUID.randomUUID().toString()
                            AuthUser.becomeUser(AuthSession(sessionId, sessionToken))
                            putHeader("Authorization", "Bearer $sessionToken")
                        }

                        if (profileJson != null) {
                            val profileUUID = UUID.fromString(profileJson.optString("uuid"))
                            val userProfile = OrchestraProfile(profileUUID)
                            userProfile.updateWithJson(profileJson)

                            AuthUser.current().associateWith(userProfile)
                        }

                        if (identitiesJson != null) {
                            val identities = ArrayList<OrchestraIdentity>()
                            for (i in 0..(identitiesJson.length() - 1)) {
                                val identityJson = identitiesJson.optJSONObject(i)
                                val type = IdentityType.valueOf(identityJson.optString("type").toUpperCase())
                                val identity = OrchestraIdentity(type)
                                // As in addIdentity, this cast needs the current profile to be an
                                // OrchestraProfile at this point.
                                identity.updateWithJson(identityJson, AuthUser.current().profile as OrchestraProfile)
                                identities.add(identity)
                            }

                            AuthUser.current().setIdentities(identities)
                        }

                        listener.onComplete(AuthUser.current().session, null)
                    }

                    // A failed login may still carry an identity under error.identity in the
                    // response body. If so, the current user's identities are replaced by a
                    // one-element list holding it. For example, {"error":{"identity":{...}}}
                    // yields a list of size 1. The safe cast passes null when no OrchestraProfile
                    // is associated, and the listener still receives a null session with the
                    // error.
                    override fun onError(error: RequestError) {
                        val jsonError = JsonRequestError(error)
                        val responseObject = jsonError.responseObject
                        if (responseObject is JSONObject) {
                            val responseJson = responseObject.optJSONObject("error")
                            if (responseJson != null) {
                                val responseIdentity = responseJson.optJSONObject("identity")
                                if (responseIdentity != null) {
                                    val identities = ArrayList<OrchestraIdentity>()
                                    val identityType = IdentityType.valueOf(responseIdentity.optString("type").toUpperCase())
                                    val identity = OrchestraIdentity(identityType)
                                    identity.updateWithJson(responseIdentity, AuthUser.current().profile as? OrchestraProfile)
                                    identities.add(identity)

                                    AuthUser.current().setIdentities(identities)
                                }
                            }
                        }

                        listener.onComplete(null, jsonError)
                    }
                }).dispatchIn(requestQueue)
    }

    /**
     * Check whether a user exists for the given identity
     * 
     * @param identity regarding identity instance
     * @param listener indicates the response listener
     */
    fun checkUserExist(identity: OrchestraIdentity, listener: ObjectRequestListener<Boolean>) {
        // Sends type, identifier and residence type to the identity/reset endpoint. Any successful
        // response reports true and its body is ignored. On failure the result is null, not false,
        // so callers have to inspect the error.
        POST("identity/reset")
                .putBody("type", identity.identityType.name.toLowerCase())
                .putBody("identifier", identity.identifier)
                .putBody("residence_type", identity.residenceType)
                .setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
                    override fun onSuccess(result: JSONObject) {
                        listener.onComplete(true, null)
                    }

                    override fun onError(error: RequestError) {
                        val jsonError = JsonRequestError(error)
                        listener.onComplete(null, jsonError)
                    }
                })
                .dispatchIn(requestQueue)
    }

    /**
     * Activate identity of a user
     *
     * @param identity OrchestraIdentity instance to activate
     * @param activationCode activation code for the identity
     * @param listener indicates the response listener
     */
    fun activateIdentity(identity: OrchestraIdentity, activationCode: String, listener: SimpleRequestListener) {
        // Activates the identity with the given code. The success body is ignored, and a null
        // error signals that activation was accepted.
        POST("identity/activate")
                .putBody("type", identity.identityType.name.toLowerCase())
                .putBody("identifier", identity.identifier)
                .putBody("activation_code", activationCode)
                .setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
                    override fun onSuccess(result: JSONObject) {
                        listener.onComplete(null)
                    }

                    override fun onError(error: RequestError) {
                        val jsonError = JsonRequestError(error)
                        listener.onComplete(jsonError)
                    }
                })
                .dispatchIn(requestQueue)
    }

    /**
     * Logout user
     *
     * @param listener indicates the response listener
     */
    fun logout(listener: SimpleRequestListener) {
        // Deletes the server session only; AuthUser and the stored Authorization header are not
        // changed here. The header is re-derived from AuthUser.current() when the next builder is
        // created.
        DELETE("identity/session")
                .setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
                    override fun onSuccess(result: JSONObject) {
                        listener.onComplete(null)
                    }

                    override fun onError(error: RequestError) {
                        val jsonError = JsonRequestError(error)
                        listener.onComplete(jsonError)
                    }
                })
                .dispatchIn(requestQueue)
    }

    /**
     * Changes the identity's challenge from fromChallenge to toChallenge. invalidate_sessions is
     * always sent as the string "true" or "false", unlike the login flag in addIdentity, which is
     * omitted when false.
     */
    fun changeChallenge(identity: OrchestraIdentity, fromChallenge: String, toChallenge: String, invalidateSessions: Boolean, listener: SimpleRequestListener) {
        POST("identity/${identity.uuid}/challenge")
                .putUrlParameter("invalidate_sessions", invalidateSessions.toString())
                .putBody("old_challenge", fromChallenge)
                .putBody("challenge", toChallenge)
                .setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
                    override fun onSuccess(result: JSONObject) {
                        listener.onComplete(null)
                    }

                    override fun onError(error: RequestError) {
                        val jsonError = JsonRequestError(error)
                        listener.onComplete(jsonError)
                    }
                })
                .dispatchIn(requestQueue)
    }

    /**
     * Fetch profile of user that logged in
     *
     * @param listener indicates the response listener
     */
    fun fetchProfile(listener: ObjectRequestListener<OrchestraProfile>) {
        // Identities are parsed before the profile and stored on the current user. Parsing needs
        // AuthUser.current().profile to already be an OrchestraProfile.
        GET("profiles/me")
                .setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
                    override fun onSuccess(result: JSONObject) {
                        val identitiesJson = result.optJSONArray("identities")
                        if (identitiesJson != null) {
                            val identities = ArrayList<OrchestraIdentity>()
                            for (i in 0..(identitiesJson.length() - 1)) {
                                val identityJson = identitiesJson.optJSONObject(i)
                                val type = IdentityType.valueOf(identityJson.optString("type").toUpperCase())
                                val identity = OrchestraIdentity(type)
                                identity.updateWithJson(identityJson, AuthUser.current().profile as OrchestraProfile)
                                identities.add(identity)
                            }

                            AuthUser.current().setIdentities(identities)
                        }

                        // The fetched profile is built from the top-level uuid and returned to the
                        // listener, but it is not associated with the current user here. A missing
                        // or malformed uuid makes UUID.fromString throw.
                        val userUUID = UUID.fromString(result.optString("uuid"))
                        val userProfile = OrchestraProfile(userUUID)
                        userProfile.updateWithJson(result)
                        listener.onComplete(userProfile, null)
                    }

                    override fun onError(error: RequestError) {
                        val jsonError = JsonRequestError(error)
                        listener.onComplete(null, jsonError)
                    }
                })
                .dispatchIn(requestQueue)
    }

    /**
     * Update user profile
     *
     * @param orchestraProfile OrchestraProfile instance
     * @param listener indicates the response listener
     */
    fun updateProfile(orchestraProfile: OrchestraProfile, listener: ObjectRequestListener<OrchestraProfile>) {
        // PATCHes the profile's own JSON. The response body is ignored: on success the very object
        // that was sent is associated with the current user and handed back. On error the same
        // unsaved object is returned alongside the error.
        PATCH("data/user_profiles")
                .setBody(orchestraProfile.toJson())
                .setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
                    override fun onSuccess(result: JSONObject) {
                        AuthUser.current()?.associateWith(orchestraProfile)

                        listener.onComplete(orchestraProfile, null)
                    }

                    override fun onError(error: RequestError) {
                        val userJsonError = JsonRequestError(error)
                        listener.onComplete(orchestraProfile, userJsonError)
                    }
                })
                .dispatchIn(requestQueue)
    }


    /*==============================================*/
    /*      Installation/Subscription Handler       */
    /*==============================================*/
    fun createInstallation(installation: Installation, listener: SimpleRequestListener?) {
        // Registers the installation from its JSON. The listener is optional; every outcome is
        // reported through it when present.
        POST("installations")
                .setBody(installation.toJson())
                .setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
                    override fun onSuccess(result: JSONObject) {
                        listener?.onComplete(null)
                    }

                    // This override accepts a nullable RequestError; a null error is reported to
                    // the listener as success.
                    override fun onError(error: RequestError?) {
                        if (error != null) {
                            val jsonError = JsonRequestError(error)
                            listener?.onComplete(jsonError)
                        } else {
                            listener?.onComplete(null)
                        }
                    }
                })
                .dispatchIn(requestQueue)
    }

    /**
     * Sends the installation's full JSON as a PATCH to its lowercased uuid path. A null
     * RequestError is again treated as success.
     */
    fun updateInstallation(installation: Installation, listener: SimpleRequestListener?) {
        PATCH("installations/${installation.uuid.toString().toLowerCase()}")
                .setBody(installation.toJson())
                .setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
                    override fun onSuccess(result: JSONObject) {
                        listener?.onComplete(null)
                    }

                    override fun onError(error: RequestError?) {
                        if (error != null) {
                            val jsonError = JsonRequestError(error)
                            listener?.onComplete(jsonError)
                        } else {
                            listener?.onComplete(null)
                        }
                    }
                })
                .dispatchIn(requestQueue)
    }

    /**
     * Deletes the user_profile_uuid sub-resource of the installation, detaching the user profile
     * from it. Null-error handling matches the other installation calls.
     */
    fun unlinkUserFromInstallation(installation: Installation, listener: SimpleRequestListener?) {
        DELETE("installations/${installation.uuid.toString().toLowerCase()}/user_profile_uuid")
                .setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
                    override fun onSuccess(result: JSONObject) {
                        listener?.onComplete(null)
                    }

                    override fun onError(error: RequestError?) {
                        if (error != null) {
                            val jsonError = JsonRequestError(error)
                            listener?.onComplete(jsonError)
                        } else {
                            listener?.onComplete(null)
                        }
                    }
                })
                .dispatchIn(requestQueue)
    }

    /**
     * Queries subscriptions through a named scope whose parameter is the lowercased installation
     * uuid.
     */
    fun fetchSubscriptionsForInstallation(installation: Installation, listener: ListRequestListener<Subscription>?) {
        GET("data/installation_subscriptions")
                .putUrlParameter("scope[name]", "subscriptionsByInstallation")
                .putUrlParameter("scope[params][installation_uuid]", installation.uuid.toString().toLowerCase())
                .setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
                    override fun onSuccess(result: JSONObject) {
                        val subscriptions = ArrayList<Subscription>()
                        // The response must contain a "resource" array; assigning a missing one to
                        // this non-null JSONArray fails before any entry is read.
                        val array: JSONArray = result.optJSONArray("resource")
                        (0..array.length() - 1).map { array.optJSONObject(it) }.forEach {
                            // Entries with an empty subject_uuid are skipped. For example,
                            // {"subject_uuid":"","subject_type":"x"} adds nothing to the list.
                            val subjectUuidStr = it.optString("subject_uuid")
                            val subjectType = it.optString("subject_type")

                            if (subjectUuidStr.isNotEmpty() && subjectType != null) {
                                // A non-empty but malformed subject_uuid makes UUID.fromString
                                // throw. The "related" value is passed through as is, which may be
                                // an empty string.
                                val subjectUuid = UUID.fromString(subjectUuidStr)
                                val userInfoUuidStr = it.optString("related")
                                val subscription = Subscription(subjectType, subjectUuid, userInfoUuidStr)
                                subscriptions.add(subscription)
                            }
                        }

                        listener?.onComplete(subscriptions, null)
                    }

                    override fun onError(error: RequestError?) {
                        if (error != null) {
                            val jsonError = JsonRequestError(error)
                            // On failure the listener gets an empty list, never null, together
                            // with the wrapped error.
                            listener?.onComplete(ArrayList<Subscription>(), jsonError)
                        } else {
                            listener?.onComplete(ArrayList<Subscription>(), null)
                        }
                    }
                })
                .dispatchIn(requestQueue)
    }

    fun createSubscription(subscription: Subscription, forInstallation: Installation, listener: SimpleRequestListener?) {
        POST("installations/${forInstallation.uuid.toString().toLowerCase()}/subscribe")
                .setBody(subscription.toJson())
                .setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
                    override fun onSuccess(result: JSONObject) {
                        listener?.onComplete(null)
                    }

                    override fun onError(error: RequestError?) {
                        if (error != null) {
                            val jsonError = JsonRequestError(error)
                            listener?.onComplete(jsonError)
                        } else {
                            listener?.onComplete(null)
                        }
                    }
                })
                .dispatchIn(requestQueue)
    }

    fun refreshSettings(appIdentifier: String?, listener: ListRequestListener<Setting>?) {
        // A null appIdentifier produces the path "settings/Android/" with a trailing slash; for
        // example, "app" gives "settings/Android/app".
        GET("settings/Android/${appIdentifier ?: ""}")
                .setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
                    override fun onSuccess(result: JSONObject) {
                        val settings = ArrayList<Setting>()
                        // As with subscriptions, the response must contain a "resource" array.
                        // Settings are added in response order.
                        val array: JSONArray = result.optJSONArray("resource")
                        (0..array.length() - 1).map { array.optJSONObject(it) }.forEach {
                            val name = it.optString("name")
                            val value = it.optString("value")
                            // latestBuild is the latest_build string when that key exists, and an
                            // empty string when it is absent.
                            val latestBuild = if (it.has("latest_build")) it.optString("latest_build") ?: "" else ""

                            if (name != null && value != null) {
                                val setting = Setting(name, value, latestBuild)
                                settings.add(setting)
                            }
                        }

                        listener?.onComplete(settings, null)
                    }

                    override fun onError(error: RequestError?) {
                        if (error != null) {
                            val jsonError = JsonRequestError(error)
                            // A failure reports an empty settings list with the error.
                            listener?.onComplete(ArrayList<Setting>(), jsonError)
                        } else {
                            listener?.onComplete(ArrayList<Setting>(), null)
                        }
                    }
                })
                .dispatchIn(requestQueue)
    }

    companion object {
        /**
         * Holds the one client created by shared(). It stays null until the first call.
         */
        private var singleton: OrchestraRestClient? = null

        /**
         * The client is created on the first call, using that call's context. Later calls ignore
         * their context argument and return the same instance.
         */
        fun shared(context: Context): OrchestraRestClient {
            if (singleton == null) {
                singleton = OrchestraRestClient(context)
            }

            return singleton!!
        }
    }
}
