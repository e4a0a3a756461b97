package com.melvonix.android.framework.volley;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.VolleyError;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A generic class to represent an error which occurred during a JSON rest request.
 */
public class JsonRequestError extends RequestError {
	private Object mResponseObject;

	/**
	 * Create a new {@code JsonRequestError}.
	 *
	 * @param volleyError A Volley error based on any error which occurs during
	 *                    a request.
	 */
	public JsonRequestError(@NonNull VolleyError volleyError) {
		super(volleyError.getLocalizedMessage());
		// Set the root error for this reference to the Volley error passed in,
		// then attempt to parse using that error.
		setRootError(volleyError);
		// This must follow setRootError, since parsing reads the root error.
		parseErrorResponse();
	}

	/**
	 * Create a new {@code JsonRequestError}.
	 *
	 * @param requestError A request error whose root error is parsed.
	 */
	public JsonRequestError(@NonNull RequestError requestError) {
		super(requestError.getLocalizedMessage());
		// Set the root error for this reference to be the passed in request
		// root error, then attempt to parse using that error.
		setRootError(requestError.getRootError());
		parseErrorResponse();
	}

	private void parseErrorResponse() {
		// Attempt to process the error as this object unless there is a root
		// error defined on the current instance.
		VolleyError errorToParse = getRootError() != null ? getRootError() : this;
		// Only an error with a network response carries anything to parse.
		if(errorToParse.networkResponse != null) {
			// The status code is recorded whenever a response exists, even if its body is empty or
			// not JSON.
			setStatusCode(errorToParse.networkResponse.statusCode);
			// The body is decoded as UTF-8 regardless of the charset the response declares.
			if(errorToParse.networkResponse.data != null) {
				// If the data from the network response indicates it's a JSON
				// data object, attempt to parse it.
				String jsonString = new String(errorToParse.networkResponse.data,
						Charset.forName("UTF-8"));
				if(jsonString.length() > 0) {
					try {
						// Only the first character selects array or object parsing. On a parse
						// failure the response object stays null, and only a log entry remains.
						if(jsonString.charAt(0) == '[') {
							mResponseObject = new JSONArray(jsonString);
						}
						else {
							mResponseObject = new JSONObject(jsonString);
						}
					}
					catch (JSONException je) {
						Log.e("JsonRequestError",
								"Failed to determine JSON response object due to exception = " + je);
					}
				}
			}
		}
	}

	/**
	 * Return an object based on the error which occurred, or {@code null} if none of
	 * that type could be parsed.
	 * <p>
	 * Networking calls which ignore the response data will always return {@code null}.
	 * Networking calls which return objects will have one of two possible types, either:
	 * </p><p><ul>
	 * <li>A {@link JSONArray} object if in the HTTP response returned a JSON array</li>
	 * <li>A {@link JSONObject} object if the HTTP response return a JSON object</li>
	 * </ul></p><p>
	 * The object to be returned is only provided if the response data which prompted
	 * the network error was valid JSON data.
	 * </p>
	 *
	 * @return An object to represent the error of any request type, or {@code null}.
	 */
	@Nullable
	public Object getResponseObject() {
		return mResponseObject;
	}
}
