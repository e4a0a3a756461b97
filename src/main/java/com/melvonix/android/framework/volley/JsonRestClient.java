package com.melvonix.android.framework.volley;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of {@link RestClient} specific to clients
 * containing network requests expecting to return JSON or for
 * which the contents of the body of the request should be JSON.
 */
public abstract class JsonRestClient extends RestClient {
	private RequestQueue mRequestQueue;
	private final Context mContext;
	private final Map<Class, JsonTransform> mJsonTransformsMap = new HashMap<>();


	/**
	 * Interface definition for a callback that will be called upon network
	 * error or processing of a list and its contents.
	 *
	 * @param <T> The type of object which will be returned by the request,
	 *           used to provide its class when processing returned JSON.
	 */
	public interface OnListListener<T extends JsonRepresentation> {
		/** Callback method that will fire if processing a list was successful. */
		void onSuccess(@Nullable List<T> items);
		/** Callback method that will fire if the network request fails. */
		void onError(@NonNull RequestError error);
	}

	/**
	 * Interface definition for a callback that will be called upon network
	 * error or processing of an item and its contents.
	 *
	 * @param <T> The type of object which will be returned by the request,
	 *           used to provide its class when processing returned JSON.
	 */
	public interface OnItemListener<T extends JsonRepresentation> {
		/** Callback method that will fire if processing an item was successful. */
		void onSuccess(@Nullable T item);
		/** Callback method that will fire if the network request fails. */
		void onError(@NonNull RequestError error);
	}

	/**
	 * Create a new {@link JsonRestClient} with the present context.
	 *
	 * @param context The context from which this object is initialized.
	 */
	protected JsonRestClient(@NonNull Context context) {
		mContext = context;
		// The queue gets the application context, so it does not hold the caller's context.
		// mContext still keeps the context as passed.
		mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext(), new CustomHurlStack());
	}

	protected Error getParsedRequestError(@NonNull RequestError requestError) {
		JsonRequestError jsonError = new JsonRequestError(requestError);
		if(jsonError.getResponseObject() != null) {
			Error error = new Error();
			try {
				// The response object is reparsed from its text, so a JSON array body fails here
				// and yields the empty Error.
				JSONObject jsonObject = new JSONObject(jsonError.getResponseObject().toString());
				// Some APIs wrap the message in another JSONObject.
				JSONObject errors = jsonObject.optJSONObject("error");
				String message;
				// The message comes from error.message when "error" is an object, and otherwise
				// from a top-level "error" string. It is null when neither exists.
				if(errors != null) {
					errors.optString("code");
					message = errors.optString("message", null);
				}
				else {
					message = jsonObject.optString("error", null);
				}
				error = new Error(message);
			}
			catch (JSONException je) {
				je.printStackTrace();
			}
			return error;
		}
		return new Error();
	}

	/**
	 * Return a context reference which is used by this request queue.
	 *
	 * @return A non-null context reference.
	 */
	@NonNull
	protected Context getContext() {
		return mContext;
	}

	/**
	 * Return a request queue which is used by this REST client implementation.
	 *
	 * @return A non-null request queue.
	 */
	@NonNull
	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
	
	/**
	 * Create a new JSON {@link RequestBuilder} targeting the specified
	 * scheme, host and path. Provide the {@code Method} and
	 * {@code ParameterEncoding} for the request.
	 *
	 * @param method The method to use when building the request.
	 * @param path A path which will be appended to the scheme + host.
	 * @return A new request builder targeting the specified scheme, host and path.
	 */
	@Override
	protected RequestBuilder newRequestBuilder(@NonNull RequestBuilder.Method method, @NonNull String path) {
		// Every builder from this client encodes parameters as JSON and expects a JSON response.
		return super.newRequestBuilder(method, path)
				.setParameterEncoding(RequestBuilder.ParameterEncoding.JSON)
				.expect(RequestBuilder.ResponseType.JSON);
	}

	/**
	 * Set a {@link JsonTransform} for a particular object. This transform
	 * will be applied before any object of the specified type is created from
	 * the JSON response.
	 *
	 * @param clazz A class which the JsonTransform will be associated to.
	 * @param jsonTransform A JsonTransform which will be applied before objects of the named
	 *                    type are created from a JSON response.
	 * @param <T> A class constrained to the type {@link JsonRepresentation}.
	 */
	protected <T extends JsonRepresentation> void registerTransform(Class<T> clazz, JsonTransform jsonTransform) {
		// One transform is kept per exact class; registering again replaces the earlier one. Only
		// list responses consult this map, so single items are built from the untransformed
		// object.
		mJsonTransformsMap.put(clazz, jsonTransform);
	}
	
	/**
	 * Dispatch a request to expect a list from the specified URL and
	 * call the listener when the request completes or has an error.
	 * Specify that the request should be parsed from JSON.
	 *
	 * @param clazz The class of the items which will be created
	 *              for the response of this request.
	 * @param path A path which will be appended to the scheme + host.
	 * @param listener An {@link OnListListener}
	 * @param <T> A class constrained to the type {@link JsonRepresentation}.
	 */
	public <T extends JsonRepresentation> void getList(
			@NonNull Class clazz,
			@NonNull String path,
			@Nullable OnListListener<T> listener) {
		getList(clazz, path, null, listener);
	}
	
	/**
	 * Dispatch a request to expect a list from the specified URL with
	 * the specified query parameters and call the listener when the
	 * request completes or has an error. Specify that the request should
	 * be parsed from JSON.
	 *
	 * @param clazz The class of the items which will be created
	 *              for the response of this request.
	 * @param path A path which will be appended to the scheme + host.
	 * @param query A key / value pairing of keys (query parameter keys) and
	 *              their associated values.
	 * @param listener An {@link OnListListener}
	 * @param <T> A class constrained to the type {@link JsonRepresentation}.
	 */
	public <T extends JsonRepresentation> void getList(
			@NonNull Class clazz,
			@NonNull String path,
			@Nullable Map<String, String> query,
			@Nullable OnListListener<T> listener) {
		// Build the request.
		RequestBuilder requestBuilder = GET(path);

		// Add any URL parameters if provided.
		if(query != null) {
			// Each entry becomes one URL parameter; a null map adds none.
			for(Map.Entry<String, String> parameter : query.entrySet()) {
				requestBuilder.putUrlParameter(parameter.getKey(), parameter.getValue());
			}
		}

		// Assign the response listener and specify the list to be returned is JSON array.
		requestBuilder
				.setResponseListener(getListResponseListener(clazz, listener))
				.dispatchIn(mRequestQueue);
	}

	/**
	 * Generate a listener for processing a JSON {@code Array} response.
	 *
	 * @param clazz The class of the items which will be created
	 *              for the response of this request.
	 * @param listener An {@link OnListListener}
	 * @param <T> A class constrained to the type {@link JsonRepresentation}.
	 * @return A listener expecting the returned request to be a JSON listener.
	 */
	protected <T extends JsonRepresentation> RequestBuilder.OnResponseListener<JSONArray> getListResponseListener(@NonNull final Class clazz, @Nullable final OnListListener<T> listener) {
		return new RequestBuilder.OnResponseListener<JSONArray>() {
			@Override
			public void onSuccess(JSONArray response) {
				// Process the response to provide a list containing only object
				// which implement JsonRepresentation.
				List<JsonRepresentation> items = new ArrayList<>();
				for(int k = 0; k < response.length(); k++) {
					// Array elements that are not objects come through as null here.
					JSONObject itemObject = response.optJSONObject(k);
					// The transform is looked up by the exact class passed in, not by T.
					JsonTransform jsonTransform = mJsonTransformsMap.get(clazz);
					if(jsonTransform != null) {
						itemObject = jsonTransform.apply(itemObject);
					}
					JsonRepresentation jsonRepresentation;
					try {
						// Each element needs a constructor taking one JSONObject. An element that
						// fails to build is logged and dropped, so the list may be shorter than
						// the array, or empty.
						jsonRepresentation = (JsonRepresentation) clazz.getDeclaredConstructor(JSONObject.class).newInstance(itemObject);
						items.add(jsonRepresentation);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The array is parsed even when there is no listener.
				if(listener != null) {
					// Unchecked cast: the elements are instances of clazz, and nothing checks that
					// clazz matches T.
					listener.onSuccess((List<T>) items);
				}
			}

			@Override
			public void onError(RequestError error) {
				if(listener != null) {
					// Wrapping the error in JsonRequestError gives the listener the status code
					// and the parsed error body.
					listener.onError(new JsonRequestError(error));
				}
			}
		};
	}
	
	/**
	 * Dispatch a request to expect a single item from the specified URL
	 * and call the listener when the request completes or has an error.
	 * Specify that the request should be parsed from JSON.
	 *
	 * @param clazz The class of the items which will be created
	 *              for the response of this request.
	 * @param path A path which will be appended to the scheme + host.
	 * @param listener An {@link OnItemListener}
	 * @param <T> A class constrained to the type {@link JsonRepresentation}.
	 */
	public <T extends JsonRepresentation> void getItem(@NonNull Class clazz, @NonNull String path, @Nullable OnItemListener<T> listener) {
		// Build the request.
		RequestBuilder requestBuilder = GET(path);

		// Assign the response listener and specify the item to be returned is a JSON object.
		requestBuilder
				.setResponseListener(getItemResponseListener(clazz, listener))
				.dispatchIn(mRequestQueue);
	}

	/**
	 * Generate a listener for processing a JSON {@code Object} response.
	 *
	 * @param clazz The class of the items which will be created
	 *              for the response of this request.
	 * @param listener An {@link OnItemListener}
	 * @param <T> A class constrained to the type {@link JsonRepresentation}.
	 * @return A listener expecting the returned request to be a JSON object.
	 */
	protected <T extends JsonRepresentation> RequestBuilder.OnResponseListener<JSONObject> getItemResponseListener(@NonNull final Class clazz, @Nullable final OnItemListener<T> listener) {
		return new RequestBuilder.OnResponseListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) {
				// Without a listener, nothing is built.
				if(listener == null) {
					return;
				}
				JsonRepresentation jsonRepresentation;
				try {
					jsonRepresentation = (JsonRepresentation) clazz.getDeclaredConstructor(JSONObject.class).newInstance(response);
					listener.onSuccess((T) jsonRepresentation);
				}
				catch (Exception e) {
					e.printStackTrace();
					// A construction failure is reported as a plain RequestError, with no status
					// code or response body.
					listener.onError(new RequestError(e.getMessage()));
				}
			}

			@Override
			public void onError(RequestError error) {
				if(listener != null) {
					listener.onError(new JsonRequestError(error));
				}
			}
		};
	}
}
