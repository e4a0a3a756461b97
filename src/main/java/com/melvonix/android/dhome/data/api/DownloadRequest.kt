/*
 * Volley request that fetches a raw byte body, optionally sending form parameters, and keeps the
 * response headers for the caller to read after parsing.
 */
package com.melvonix.android.dhome.data.api

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

class DownloadRequest(
    method: Int = Request.Method.GET,
    mUrl: String,
    private val mListener: Response.Listener<ByteArray>,
    errorListener: Response.ErrorListener,
    params: HashMap<String, String>? = null

) : Request<ByteArray>(method, mUrl, errorListener) {

    var responseHeaders: Map<String, String>? = null

    private val mParams: HashMap<String, String>? = params

    override fun getParams(): MutableMap<String, String>? = mParams

    init {
        // Responses are neither stored in nor served from Volley's cache.
        setShouldCache(false)
    }

    override fun deliverResponse(response: ByteArray) {
        mListener.onResponse(response)
    }

    override fun parseNetworkResponse(response: NetworkResponse): Response<ByteArray> {
        // The headers are saved here, during parsing, before the bytes are delivered to the
        // listener.
        responseHeaders = response.headers
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response))
    }
}
