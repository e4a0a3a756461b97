package com.melvonix.android.framework.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A convenience class intended to be used in place of JsonObjectRequest
 * and JsonArrayRequest.
 *
 * The response is parsed as a JSON array, a JSON object, or, failing that,
 * as a string with its quotes removed. Additional headers may be specified
 * in addition to the native defaults.
 */
public class JsonRequest extends com.android.volley.toolbox.JsonRequest {
	private Map<String, String> mAdditionalHeaders;

	/**
	 * @param method The HTTP method of the request.
	 * @param url URL to fetch the JSON at.
	 * @param additionalHeaders Custom headers which are not added among other headers which come from native implementation.
	 * @param requestBody Optional request body which will be sent to the server.
	 * @param listener {@link Response.Listener} to receive the JSON response
	 * @param errorListener {@link Response.ErrorListener} error listener, or null to ignore errors.
	 */
	public JsonRequest(int method,
					   String url, Map<String, String> additionalHeaders, String requestBody,
					   Response.Listener listener, Response.ErrorListener errorListener) {
		super(method, url, requestBody, listener, errorListener);
		mAdditionalHeaders = additionalHeaders;
	}

	@Override
	protected Response parseNetworkResponse(NetworkResponse response) {
		try {
			String jsonString = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));

			if (jsonString.length() > 0) {
				// If the inspected char is not "[", return a {@link JSONObject},
				// otherwise, return a {@link JSONArray}.
				if(jsonString.charAt(0) == '[') {
					// Only the first character is checked, so leading whitespace before '[' sends
					// the body down the object path. A malformed array becomes a ParseError.
					return Response.success(new JSONArray(jsonString),
							HttpHeaderParser.parseCacheHeaders(response));
				}
				else {
					// Anything that is not a JSON object is returned as the raw string with every
					// double quote removed, inner ones included. For example, the body "ok" with
					// its quotes becomes ok.
					try {
						return Response.success(new JSONObject(jsonString),
								HttpHeaderParser.parseCacheHeaders(response));
					}
					catch(Exception e) {
						// The result indicates a success. Delete JSON quotes.
						return Response.success(jsonString.replace("\"", ""),
								HttpHeaderParser.parseCacheHeaders(response));
					}
				}
			} else {
				// An empty body still counts as success and delivers null to the listener.
				return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
			}
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}

	/**
	 * Supports both super class implementation of headers and custom headers.
	 *
	 * @return a Map of key / value pairs for headers
	 * @throws AuthFailureError in the event of auth failure
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A new map is built on every call. Headers from the superclass are added last, so they
		// replace additional headers with the same name.
		Map<String, String> headerMap = new HashMap<>();

		if(mAdditionalHeaders != null && mAdditionalHeaders.size() > 0) {
			headerMap.putAll(mAdditionalHeaders);
		}

		// The super class will provide a Map<String, String> of basic headers.
		// If there are any of these, add them to the headers which will be used.
		Map<String, String> superHeader = super.getHeaders();
		if(superHeader != null) {
			headerMap.putAll(superHeader);
		}

		return headerMap;
	}
}
