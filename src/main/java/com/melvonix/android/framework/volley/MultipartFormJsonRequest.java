package com.melvonix.android.framework.volley;

import com.android.volley.Response;

import java.util.Map;
import java.util.UUID;

/**
 * A {@link JsonRequest} whose body is a multipart/form-data form; the response is parsed the same
 * way as a JsonRequest's.
 */
public class MultipartFormJsonRequest extends JsonRequest {
	private final MultipartFormData mMultipartFormData;
	private final String mBoundary = "----" + UUID.randomUUID().toString().replace("-", "");

	public MultipartFormJsonRequest(int method, String url, Map<String, String> additionalHeaders,
									MultipartFormData multipartFormData,
									Response.Listener listener, Response.ErrorListener errorListener) {
		super(method, url, additionalHeaders, null, listener, errorListener);
		mMultipartFormData = multipartFormData;
	}

	@Override
	public String getBodyContentType() {
		return "multipart/form-data; boundary=" + mBoundary;
	}

	@Override
	public byte[] getBody() {
		return mMultipartFormData.getEncodedParts(mBoundary);
	}
}
