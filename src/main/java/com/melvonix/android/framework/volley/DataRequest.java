/*
 * A Volley request that hands the raw bytes of the response body to its listener, with cache
 * entries built from the response headers. cancel clears the listener under mLock, and
 * deliverResponse reads it under the same lock, so a delivery that reads the listener after cancel
 * has cleared it does nothing.
 */
package com.melvonix.android.framework.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * A request whose response is delivered as the raw bytes of its body.
 */
public class DataRequest extends Request<byte[]> {
	private final Map<String, String> mAdditionalHeaders;
	private final Object mLock = new Object();
	private Response.Listener<byte[]> mListener;

	public DataRequest(int method, String url, Map<String, String> additionalHeaders,
					   Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mAdditionalHeaders = additionalHeaders;
		mListener = listener;
	}

	@Override
	public void cancel() {
		super.cancel();
		synchronized (mLock) {
			mListener = null;
		}
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		// The body is passed on as it is, with no decoding or copying.
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(byte[] response) {
		Response.Listener<byte[]> listener;
		synchronized (mLock) {
			listener = mListener;
		}
		if (listener != null) {
			listener.onResponse(response);
		}
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headerMap = new HashMap<>();
		if (mAdditionalHeaders != null) {
			headerMap.putAll(mAdditionalHeaders);
		}
		// The headers from super.getHeaders() are added last, so they replace any additional
		// header with the same name.
		headerMap.putAll(super.getHeaders());
		return headerMap;
	}
}
