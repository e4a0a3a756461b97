/*
 * Wraps one shared Volley JSON REST client for the app's backend. Each public method builds a
 * request with the inherited GET, POST, PUT, PATCH or DELETE builders, attaches an anonymous
 * response listener, dispatches it on the client's request queue and reports back through a nested
 * listener interface. Failures pass through getParsedRequestError, which wraps them in DHomeError
 * and logs the user out on TOKEN BLACKLISTED. Headers are shared client state: the application key
 * is set at construction, and Authorization is refreshed from the current AuthUser session as each
 * request builder is created.
 */
package com.melvonix.android.dhome.data.api

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import com.melvonix.android.dhome.data.BaseConfig
import com.melvonix.android.dhome.data.model.Bill
import com.melvonix.android.dhome.data.model.DHomeIdentity
import com.melvonix.android.dhome.data.model.RemoteFile
import com.melvonix.android.dhome.data.model.ResidenceUnit
import com.melvonix.android.dhome.data.model.UploadFile
import com.melvonix.android.dhome.data.model.UserProfile
import com.melvonix.android.framework.authenticate.AuthUser
import com.melvonix.android.framework.extensions.optNullableString
import com.melvonix.android.framework.util.DateUtils
import com.melvonix.android.framework.volley.JsonRequestError
import com.melvonix.android.framework.volley.JsonRestClient
import com.melvonix.android.framework.volley.MultipartFormData
import com.melvonix.android.framework.volley.RequestBuilder
import com.melvonix.android.framework.volley.RequestError
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.TimeZone
import java.util.UUID

/**
 * The DHomeRestClient class provides this app's centralized Volley HTTP connection manager. To use it from any activity in the app,
 * simply declare the following var referenced to it:
 *
 * restClient = DHomeRestClient.shared(this)
 */
class DHomeRestClient constructor(context: Context): JsonRestClient(context) {

    companion object {
        /**
         * Mutable settings read from BaseConfig. getBaseUrl reads BASE_URL on every call, so
         * reassigning it affects later requests. APP_KEY, by contrast, is read only when the
         * instance is constructed.
         */
        var APP_KEY         = BaseConfig.XAPPLICATIONKEY()
        var BASE_URL        = BaseConfig.PRODBASEURLK8S()
        var BASE_WEB_URL    = BaseConfig.PRODPORTALK8S()
        var BASE_FR_URL     = BaseConfig.PRODFRK8S()
        var BASE_EPASS_URL  = BaseConfig.PRODEPASSK8S()
        var BASE_MARKETPLACE_URL = BaseConfig.PRODMARKETPLACEURLK8S()
        /**
         * Holds the single instance. The context passed to the first shared call is the one kept;
         * later calls return that instance whatever context they pass.
         */
        private var sSingleton: DHomeRestClient? = null
        fun shared(context: Context): DHomeRestClient {
            // Created lazily on first use and never cleared in this class, so the same queue and
            // headers serve every caller for the life of the process.
            if (sSingleton == null) {
                sSingleton = DHomeRestClient(context)
            }
            return sSingleton!!
        }

    }

    /**
     * Hands BASE_URL to the parent client, reading it at call time rather than caching it.
     */
    override fun getBaseUrl(): String {
        return BASE_URL
    }

    interface LoadResourceArrayListener {
        /**
         * loadResource fills this on success with the raw resource array and meta object and a
         * null error. On failure both JSON arguments are null.
         */
        fun onComplete(resourceArray: JSONArray? = null, metadata: JSONObject? = null, error: Error? = null)
    }

    interface LoadListListener<T> {
        fun onComplete(list: List<T>, nextOffset: Int, totalCount: Int, error: Error?)
    }

    interface UploadListener {
        fun onComplete(urlString: String?, error: Error?)
    }

    interface UploadFileListener {
        /**
         * saveRemoteFile always passes a non-null UploadFile, an empty one on any failure, so
         * callers must test error rather than the file.
         */
        fun onComplete(uploadFile: UploadFile, error: Error?)
    }

    interface DownloadListener {
        /**
         * downloadFile passes the saved File with a null error on success, or null with an Error
         * on failure.
         */
        fun onComplete(fileName: File?, error: Error?)
    }

    /**
     * Runs as each request builder is created. After the parent's setup, the client-level
     * Authorization header is set to a bearer token from the current session, or removed when
     * there is no session, so after a logout the token stops being sent on later requests.
     */
    override fun onCreateRequestBuilder(builder: RequestBuilder) {
        super.onCreateRequestBuilder(builder)
        if (AuthUser.current().session != null) {
            putHeader("Authorization", "Bearer " + AuthUser.current().session.token)
        } else {
            removeHeader("Authorization")
        }
    }

    init {
        // Sent as a shared header; the value is whatever APP_KEY held when this instance was
        // built.
        putHeader("X-Application-Key", APP_KEY)
    }

    override fun getParsedRequestError(requestError: RequestError): DHomeError {
        // Intercept the Volley's onErrorResponse for any global key error handling. Any Activity or Fragment that
        // wishes to intercept for other contextual errors in the parent scope can implement getParsedRequestError
        // and perform their own error checking first, before passing onto the superclass if a general error needs
        // be parsed.
        val error = DHomeError(JsonRequestError(requestError))
        // A TOKEN BLACKLISTED code logs the current user out here, once for every call site. The
        // error is still returned, so the caller's listener sees it as well.
        when (error.code) {
            "TOKEN BLACKLISTED" -> {
                AuthUser.current().logout(null)
            }
        }
        return error
    }

    /**
     * Lists a collection at path with paging and optional filtering, related expansion and
     * ordering; with the defaults it asks for the first 1000 items. Example: filters ["a=1",
     * "b=2"] become filter=(a=1 AND b=2), and related ["x", "y"] becomes related=x,y.
     */
    fun loadResource(path: String, filters: List<String> = mutableListOf(), related: List<String> = mutableListOf(),
                     order: List<String> = mutableListOf(), offset: Int = 0, limit: Int = 1000,
                     listener: LoadResourceArrayListener) {
        val request = this.GET(path)
                .putUrlParameter("include_count", "true")
                .putUrlParameter("offset", offset.toString())
                .putUrlParameter("limit", limit.toString())
        // An empty list adds no parameter at all, so the server gets no filter, related or order
        // key rather than an empty one.
        if (filters.isNotEmpty()) {
            request.putUrlParameter("filter", java.lang.String.format("(%1\$s)", filters.joinToString(" AND ")))
        }
        if (related.isNotEmpty()) {
            request.putUrlParameter("related", related.joinToString(","))
        }
        if (order.isNotEmpty()) {
            request.putUrlParameter("order", order.joinToString(","))
        }
        request.setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject>{
            override fun onSuccess(result: JSONObject) {
                // optJSONArray and optJSONObject yield null for a missing key, so a success
                // without resource or meta reaches the listener as nulls with a null error.
                val array = result.optJSONArray("resource")
                val meta = result.optJSONObject("meta")
                listener.onComplete(array, meta, null)
            }

            override fun onError(error: RequestError) {
                // On failure the array and meta are null and the error is the parsed DHomeError;
                // by this point a blacklisted token has already triggered logout.
                listener.onComplete(null, null, getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }

    interface LoadResponseObjectListener<T> {
        fun onComplete(responseObject: T?, error: Error?)
    }

    interface SimpleRequestListener {
        fun onComplete(error: Error?)
    }

    /**
     * Creates an entity with a POST of entityJson. The response body is dropped and only success
     * or the parsed error is reported.
     */
    fun saveResource(path: String, entityJson: JSONObject, listener: SimpleRequestListener) {
        val request = this.POST(path).setBody(entityJson)
        request.setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                listener.onComplete(null)
            }

            override fun onError(error: RequestError) {
                listener.onComplete(getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }

    /**
     * Same POST as the SimpleRequestListener overload, but the response is passed on as type T.
     * The caller's type argument decides what the response listener is declared to receive.
     */
    fun <T> saveResource(path: String, entityJson: JSONObject,  listener: LoadResponseObjectListener<T>) {
        val request = this.POST(path).setBody(entityJson)
        request.setResponseListener(object : RequestBuilder.OnResponseListener<T> {
            override fun onSuccess(result: T) {
                listener.onComplete(result, null)
            }
            override fun onError(error: RequestError) {
                listener.onComplete(null, getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }

    /**
     * Replaces an entity with a PUT of entityJson, reporting only success or the parsed error; the
     * overload below also passes the response object on.
     */
    fun updateResource(path: String, entityJson: JSONObject, listener: SimpleRequestListener) {
        val request = this.PUT(path).setBody(entityJson)
        request.setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                listener.onComplete(null)
            }

            override fun onError(error: RequestError) {
                listener.onComplete(getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }

    // Accept JSONObject response
    fun updateResource(path: String, entityJson: JSONObject, listener: LoadResponseObjectListener<JSONObject>) {
        val request = this.PUT(path).setBody(entityJson)
        request.setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                listener.onComplete(result, null)
            }

            override fun onError(error: RequestError) {
                listener.onComplete(null, getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }

    /**
     * DELETE requests here carry entityJson as a body. This overload passes the response object to
     * the listener; the SimpleRequestListener one below drops it.
     */
    fun deleteResource(path: String, entityJson: JSONObject, listener: LoadResponseObjectListener<JSONObject>) {
        val request = this.DELETE(path).setBody(entityJson)
        request.setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                listener.onComplete(result, null)
            }

            override fun onError(error: RequestError) {
                listener.onComplete(null, getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }
    fun deleteResource(path: String, entityJson: JSONObject, listener: SimpleRequestListener) {
        val request = this.DELETE(path).setBody(entityJson)
        request.setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                listener.onComplete(null)
            }

            override fun onError(error: RequestError) {
                listener.onComplete(getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }

    /**
     * Issues a read as a POST, with the criteria in entityJson as the body, and hands the response
     * object to the listener unchanged.
     */
    fun getResourceByPost(path: String, entityJson: JSONObject, listener: LoadResponseObjectListener<JSONObject>) {
        val request = this.POST(path).setBody(entityJson)
        request.setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                listener.onComplete(result, null)
            }

            override fun onError(error: RequestError) {
                listener.onComplete(null, getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }

    /**
     * Plain GET of a single JSON object at path, without the paging and count parameters that
     * loadResource adds.
     */
    fun getResource(path: String, listener: LoadResponseObjectListener<JSONObject>) {
        val request = this.GET(path)
        request.setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                listener.onComplete(result, null)
            }

            override fun onError(error: RequestError) {
                listener.onComplete(null, getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }

    // Accept JSONArray response
    fun getResourceArray(path: String, listener: LoadResponseObjectListener<JSONArray>) {
        val request = this.GET(path)
        request.setResponseListener(object : RequestBuilder.OnResponseListener<JSONArray> {
            override fun onSuccess(result: JSONArray) {
                listener.onComplete(result, null)
            }

            override fun onError(error: RequestError) {
                listener.onComplete(null, getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }

    /**
     * Uploads a local file as multipart form data. The whole file is read into memory and sent as
     * the part named file, under its own name and mime type. It is posted to
     * files/<className>/<uuid> with the uuid repeated as a query parameter. Example: className
     * Bill and uuid 1234 post to files/Bill/1234?uuid=1234.
     */
    fun saveRemoteFile(className: String, remoteFile: RemoteFile, listener: UploadFileListener) {
        var bytes: ByteArray?
        try {
            val inputStream = FileInputStream(remoteFile.file)
            bytes = ByteArray(inputStream.available())
            inputStream.read(bytes)
            // The stream is closed before the request is built, since only the bytes are needed
            // after this.
            inputStream.close()
            val multipartFormData = MultipartFormData()
            multipartFormData.appendPartWithData(bytes, "file", remoteFile.file!!.name, remoteFile.mimeType)
            val filename = "$className/${remoteFile.uuid}"
            val request = this.POST("files/$filename?uuid=${remoteFile.uuid}").setMultipartFormData(multipartFormData)
            request.setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
                override fun onSuccess(result: JSONObject) {
                    // If UploadFile cannot parse the result, the stack trace is printed and the
                    // listener receives an empty UploadFile with the exception message.
                    try {
                        listener.onComplete(UploadFile(result), null)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        listener.onComplete(UploadFile(), Error(e.message))
                    }
                }

                override fun onError(error: RequestError) {
                    // Network and server failures also yield an empty UploadFile, paired with the
                    // parsed error.
                    listener.onComplete(UploadFile(), getParsedRequestError(error))
                }

            }).dispatchIn(this.getRequestQueue())
        } catch (e: IOException) {
            // A file that cannot be opened or read ends here, before any request is queued, with
            // an empty UploadFile and the exception message.
            e.printStackTrace()
            listener.onComplete(UploadFile(), Error(e.message))
        }
    }

    /**
     * Fetches url, writes the body into the app's external cache directory and reports the
     * resulting File to the listener.
     */
    fun downloadFile(url: String, listener: DownloadListener) {
        val request = DownloadRequest(
            Request.Method.GET,
            url,
            Response.Listener { response: ByteArray? ->
                // Saved in the external cache under the last path segment of the URL
                val path = "${context.externalCacheDir.path}/${
                    url.split("/").last()
                }"
                val downloadedFile = File(path)
                try {
                    // With a null body nothing is written, yet the listener still receives the
                    // File and a null error.
                    if (response != null) {
                        downloadedFile.createNewFile()
                        val fos = FileOutputStream(downloadedFile)
                        fos.write(response)
                        fos.close()
                    }
                    listener.onComplete(downloadedFile, null)
                } catch (e: Error) {
                    Log.e("downloadFile", e.toString())
                    listener.onComplete(null, e)
                } catch (e: IOException) {
                    Log.e("downloadFile", e.toString())
                    listener.onComplete(null, Error(e.message))
                }
            },
            Response.ErrorListener { error ->
                Log.e("downloadFile", error.toString())
                // Volley errors reach the listener with a null file and an error describing the
                // failure.
                listener.onComplete(null, Error(error.message ?: error.toString()))
            })
        // Added directly to the queue rather than dispatched through a RequestBuilder like the
        // other calls.
        getRequestQueue().add(request)
    }

    @Throws(JSONException::class)
    fun createUserPassIdentity(residenceUuid: UUID, unitName: String?, dHomeIdentity: DHomeIdentity, profile: UserProfile, listener: LoadResponseObjectListener<DHomeIdentity>)
    {
        // The body starts from the identity's own JSON and adds profile and residence fields. A
        // null email, name, phone or unitName is sent as an empty string, and residenceUuid is
        // sent as its string form.
        val request = this.POST("identity")
                .setBody(dHomeIdentity.toJson())
                .putBody("email", profile.email ?: "")
                .putBody("name", profile.name ?: "")
                .putBody("phone", profile.phone ?: "")
                .putBody("residenceUuid", "${residenceUuid}")
                .putBody("unitName", unitName ?: "")

        request.setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                var error: Error? = null
                var dHomeIdentity: DHomeIdentity? = null
                // The success body is read in one of three ways. A resource array yields its first
                // identity, and an error object yields the identity nested inside it. Anything
                // else produces the fixed user-exists Error with a null identity.
                if (result.has("resource")) {
                    val identityJson = result.optJSONArray("resource")
                        .optJSONObject(0)
                    dHomeIdentity = DHomeIdentity(identityJson)
                }
                else if(result.has("error")) {
                    // The existing identity is returned inside the error object
                    val identityJson = result.optJSONObject("error").optJSONObject("identity")
                    dHomeIdentity = DHomeIdentity(identityJson)
                }
                else {
                    error = Error("This user already exists. Please contact the administrator to resolve this issue.")
                    Log.d("DHomeRestClient: ", "createUserPassIdentity; Error getting user identity")
                }
                // Exactly one of identity and error is non-null here, whichever branch ran.
                listener.onComplete(dHomeIdentity, error)
            }

            override fun onError(error: RequestError) {
                listener.onComplete(null, getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }

    /**
     * Deactivates every member and admin membership of the unit in one PATCH, selected by the
     * filter string, and stamps deactivated_at with the current time in UTC, formatted as
     * yyyy-MM-dd HH:mm:ss.
     */
    fun deactivateMembershipsForUnit(context: Context, unit: ResidenceUnit, listener: SimpleRequestListener) {
        // Example: unit uuid ABC-1 gives (membership_type IN (member,admin)) AND
        // (unit_uuid=abc-1); the uuid is lowercased before formatting.
        val filter = String.format("(membership_type IN (member,admin)) AND (unit_uuid=%1\$s)",
        unit.uuid.toString().lowercase())
        // In org.json, put with a null value removes the key, so is_active is left out of this
        // body. activateMembershipsForUnit, by contrast, uses JSONObject.NULL to send an explicit
        // null.
        val entity = JSONObject()
            .put("is_active", null)
            .put("deactivated_at", DateUtils.stringFromDate(Date(), "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC") ))
        val json = JSONObject()
            .put("resource", entity)
            .put("filter", filter)

        val request = this.PATCH("data/residence_unit_memberships")
                .setBody(json)
        // Typed as Any so that success is reported whatever shape the response takes; the result
        // itself is ignored.
        request.setResponseListener(object : RequestBuilder.OnResponseListener<Any> {
            override fun onSuccess(result: Any) {
                listener.onComplete(null)
            }

            override fun onError(error: RequestError) {
                listener.onComplete(getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }

    /**
     * Mirrors deactivateMembershipsForUnit with the same filter, setting is_active to true and
     * deactivated_at to an explicit JSON null.
     */
    fun activateMembershipsForUnit(context: Context, unit: ResidenceUnit, listener: SimpleRequestListener) {
        val filter = String.format("(membership_type IN (member,admin)) AND (unit_uuid=%1\$s)",
        unit.uuid.toString().lowercase())
        val entity = JSONObject()
                .put("is_active", true)
                .put("deactivated_at", JSONObject.NULL)

        val json = JSONObject()
                .put("resource", entity)
                .put("filter", filter)

        val request = this.PATCH("data/residence_unit_memberships")
                .setBody(json)
        request.setResponseListener(object : RequestBuilder.OnResponseListener<Any> {
            override fun onSuccess(result: Any) {
                listener.onComplete(null)
            }

            override fun onError(error: RequestError) {
                listener.onComplete(getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }

    interface BrainTreeListener {
        fun onTokenListener(token: String?, error: Error?)
    }

    /**
     * Fetches a client token from payments/braintree/token. The token field is read with
     * optNullableString and passed on with a null error; on failure the token is null.
     */
    fun getPaymentToken(context: Context, listener: BrainTreeListener) {
        val request = this.GET("payments/braintree/token")
        request.setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                val token = result.optNullableString("token")
                listener.onTokenListener(token, null)
            }

            override fun onError(error: RequestError) {
                listener.onTokenListener(null, getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }

    /**
     * Pays several bills in one transaction. The bill amounts are summed, the first bill's
     * currency is used for all, and each bill is listed under items by its lowercased uuid. The
     * list must not be empty, as first() throws NoSuchElementException.
     */
    @Throws(JSONException::class)
    fun submitTransactions(context: Context, bills: ArrayList<Bill>, nonce: String,
                           listener: SimpleRequestListener) {
        val json = JSONObject()
        json.put("nonce", nonce)
        // Example: bills of 1250 and 300 cents give amount_cents 1550.0, since the running total
        // is a Double.
        var amountCents = 0.0
        for (bill in bills) {
            amountCents += bill.amountCents
        }
        json.put("amount_cents", amountCents)
        json.put("currency", bills.first().currency)

        val jsonArray = JSONArray()
        // Items follow list order, so items[i] describes bills[i].
        for (index in bills.withIndex()) {
            val itemJson = JSONObject()
            itemJson.put("type", "bills")
            itemJson.put("uuid", bills[index.index].uuid.toString().lowercase())
            jsonArray.put(index.index, itemJson)
        }
        json.put("items", jsonArray)

        val request = this.POST("payments/braintree/transactions")
                .setBody(json)
        request.setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                listener.onComplete(null)
            }

            override fun onError(error: RequestError) {
                listener.onComplete(getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }

    interface AdyenListener {
        fun onAdyenListener(response: ByteArray?, error: Error?)
    }

    /**
     * Posts the profile, bill uuids, channel and SDK token to adyenserver/setup. Whatever the
     * response type, it is turned into a string and then UTF-8 bytes before reaching the listener.
     */
    fun requestPaymentSession(context: Context, profileUuid: UUID, billUuids: ArrayList<UUID>, sdkToken: String,
                              listener: AdyenListener) {
        val json = JSONObject()
        json.put("accountUuid", profileUuid)
        json.put("billUuids", JSONArray(billUuids.map { it.toString() }))
        json.put("channel", "Android")
        json.put("token", sdkToken)

        val request = this.POST("adyenserver/setup")
            .setBody(json)
        request.setResponseListener(object : RequestBuilder.OnResponseListener<Any> {
            override fun onSuccess(result: Any) {
                listener.onAdyenListener(result.toString().toByteArray(), null)
            }

            override fun onError(error: RequestError) {
                listener.onAdyenListener(null, getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }

    /**
     * Posts payload to adyenserver/verify. A null payload drops the key, because org.json put with
     * null removes it, which leaves an empty object as the body.
     */
    fun verifyPayment(context: Context, payload: String?, listener: SimpleRequestListener) {
        val json = JSONObject()
        json.put("payload", payload)
        val request = this.POST("adyenserver/verify")
            .setBody(json)
        request.setResponseListener(object : RequestBuilder.OnResponseListener<Any> {
            override fun onSuccess(result: Any) {
                listener.onComplete(null)
            }

            override fun onError(error: RequestError) {
                listener.onComplete(getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }

    /**
     * Lists stored payment methods for a residence. The body is built from putBody alone, holding
     * only residenceUuid.
     */
    fun getPaymentMethods(context: Context, residenceUuid: UUID, listener: LoadResponseObjectListener<JSONObject>) {
        val request = this.POST("adyenserver/listRecurringDetails")
                .putBody("residenceUuid", residenceUuid.toString())
        request.setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                listener.onComplete(result, null)
            }

            override fun onError(error: RequestError) {
                listener.onComplete(null, getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }

    /**
     * Disables one stored payment method, identified by residence and recurringDetailReference,
     * and passes the response object on.
     */
    fun deletePaymentMethod(context: Context, residenceUuid: UUID, recurringDetailReference: String, listener: LoadResponseObjectListener<JSONObject>) {
        val request = this.POST("adyenserver/disableRecurring")
            .putBody("residenceUuid", residenceUuid.toString())
            .putBody("recurringDetailReference", recurringDetailReference)
        request.setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
            override fun onSuccess(result: JSONObject) {
                listener.onComplete(result, null)
            }

            override fun onError(error: RequestError) {
                listener.onComplete(null, getParsedRequestError(error))
            }

        }).dispatchIn(this.getRequestQueue())
    }

    /**
     * Posts the bill uuids and channel to webcash/init. These overrides take nullable arguments,
     * so a null response reaches the listener as a null result.
     */
    fun initWebcash(context: Context, billUuids: ArrayList<UUID>, listener: LoadResponseObjectListener<JSONObject>) {
        val json = JSONObject()
        json.put("billUuids", JSONArray(billUuids.map { it.toString() }))
        json.put("channel", "Android")

        val request = this.POST("webcash/init")
                .setBody(json)
        request.setResponseListener(object : RequestBuilder.OnResponseListener<JSONObject> {
            override fun onSuccess(result: JSONObject?) {
                listener.onComplete(result, null)
            }

            // A null RequestError skips getParsedRequestError, so the listener then sees null for
            // both result and error.
            override fun onError(error: RequestError?) {
                listener.onComplete(null, error?.let { getParsedRequestError(it) })
            }

        }).dispatchIn(this.getRequestQueue())
    }

    /**
     * Posts ord_mercref to webcash/verify and expects a plain string response, which is passed
     * through unchanged. A null ordMercref drops the key from the body.
     */
    fun verifyWebcash(context: Context, ordMercref: String?, listener: LoadResponseObjectListener<String>) {
        val json = JSONObject()
        json.put("ord_mercref", ordMercref)

        val request = this.POST("webcash/verify")
                .setBody(json)
        request.setResponseListener(object : RequestBuilder.OnResponseListener<String> {
            override fun onSuccess(result: String?) {
                listener.onComplete(result, null)
            }

            override fun onError(error: RequestError?) {
                listener.onComplete(null, error?.let { getParsedRequestError(it) })
            }

        }).dispatchIn(this.getRequestQueue())
    }

}
