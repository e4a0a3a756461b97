/*
 * Builds a Volley request from values gathered through chained setters and either returns it or
 * adds it to a queue. The setters only fill fields and maps. build() reads all of them at once: it
 * picks a request class from the expected response type, turns the body map into a JSON or
 * form-encoded string, appends the URL parameters to the path and sets a retry policy. Each
 * factory method wraps the caller's OnResponseListener in Volley listeners. Those listeners drop
 * calls when the caller's listener is null and turn a result-type mismatch into a RequestError.
 */
package com.melvonix.android.framework.volley;

import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {
    /**
     * HTTP verbs offered to callers; build() converts each one to Volley's integer constant
     * through volley().
     */
    public enum Method {
        GET, POST, PUT, DELETE, PATCH;

        /**
         * The switch covers all five constants, so the final -1 is reached only if a constant is
         * added without a matching case.
         */
        private int volley() {
            switch (this) {
                case GET: return com.android.volley.Request.Method.GET;
                case POST: return com.android.volley.Request.Method.POST;
                case PUT: return com.android.volley.Request.Method.PUT;
                case DELETE: return com.android.volley.Request.Method.DELETE;
                case PATCH: return com.android.volley.Request.Method.PATCH;
            }

            return -1;
        }
    }

    /**
     * Read only when a JSON response is expected and no multipart data is set; any value other
     * than URL_ENCODED, null included, yields a JSON body.
     */
    public enum ParameterEncoding {
        JSON, URL_ENCODED
    }

    /**
     * Chooses the request class in build(); STRING has no case of its own and is handled by the
     * default branch.
     */
    public enum ResponseType {
        JSON, STRING, DATA
    }

    /**
     * onSuccess receives the parsed response and onError receives a RequestError, either wrapping
     * a Volley error or carrying UNEXPECTED_RESPONSE.
     */
    public interface OnResponseListener<T> {
        void onSuccess(final T result);
        void onError(final RequestError error);
    }

    private RequestQueue mRequestQueue;
    private Method mMethod;
    private ResponseType mExpectedResponseType;
    private ParameterEncoding mParameterEncoding;
    private String mPath;
    /**
     * Kept raw so one field can hold listeners for String, byte[] or JSON results; the factories
     * cast it back when calling it.
     */
    private OnResponseListener mResponseListener;
    /**
     * When set and JSON is expected, this replaces the encoded body and takes precedence over
     * mParameterEncoding.
     */
    private MultipartFormData mMultipartFormData;
    /**
     * Keyed by name, so putting the same header or URL parameter twice keeps only the last value.
     */
    private final Map<String, String> mAdditionalHeaders = new HashMap<>(),
            mUrlParameters = new HashMap<>();
    /**
     * Values may be strings, CharSequences from dates, Lists, Maps, or org.json values copied by
     * setBody(JSONObject); they are converted only when build() runs.
     */
    private final Map<String, Object> mBodyParameters = new HashMap<>();

    public RequestBuilder() {}

    public RequestBuilder(@NonNull Method method) {
        mMethod = method;
    }

    public RequestBuilder setRequestQueue(@NonNull RequestQueue requestQueue) {
        mRequestQueue = requestQueue;

        return this;
    }

    public RequestBuilder setMethod(@NonNull Method method) {
        mMethod = method;

        return this;
    }

    public RequestBuilder setPath(@NonNull String path) {
        mPath = path;

        return this;
    }

    public RequestBuilder putHeader(@NonNull String name, @NonNull String value) {
        mAdditionalHeaders.put(name, value);

        return this;
    }

    public RequestBuilder putUrlParameter(String key, String value) {
        mUrlParameters.put(key, value);

        return this;
    }

    public RequestBuilder setParameterEncoding(@NonNull ParameterEncoding parameterEncoding) {
        mParameterEncoding = parameterEncoding;

        return this;
    }

    /**
     * Merges into the existing body and does not clear it; a key already present is overwritten by
     * the new value.
     */
    public RequestBuilder setBody(@NonNull Map<String, Object> parameters) {
        mBodyParameters.putAll(parameters);

        return this;
    }

    /**
     * Copies only the top-level keys; nested JSONObject or JSONArray values are stored as they are
     * and are passed through unchanged by jsonObjectFromMap.
     */
    public RequestBuilder setBody(@NonNull JSONObject jsonObjectBody) {
        for (Iterator<String> iter = jsonObjectBody.keys(); iter.hasNext(); ) {
            String key = iter.next();
            Object value = jsonObjectBody.opt(key);
            mBodyParameters.put(key, value);
        }

        return this;
    }

    public RequestBuilder putBody(@NonNull String key, @NonNull String value) {
        mBodyParameters.put(key, value);

        return this;
    }

    /**
     * Formats with Android's DateFormat pattern syntax and stores the resulting CharSequence.
     */
    public RequestBuilder putBody(@NonNull String key, @NonNull Date value, @NonNull String dateFormat) {
        mBodyParameters.put(key, DateFormat.format(dateFormat, value));

        return this;
    }

    /**
     * Stored as a decimal string, so 42 becomes "42" and appears as a JSON string, not a number.
     */
    public RequestBuilder putBody(@NonNull String key, int value) {
        putBody(key, Integer.toString(value));

        return this;
    }

    /**
     * String.format uses Locale.US, so the decimal separator is always a dot, e.g. 1.5
     * with "%.4f" gives "1.5000".
     */
    public RequestBuilder putBody(@NonNull String key, double value, @NonNull String decimalFormat) {
        putBody(key, String.format(Locale.US, decimalFormat, value));

        return this;
    }

    /**
     * Defaults to four decimals, e.g. 2.5 becomes "2.5000".
     */
    public RequestBuilder putBody(@NonNull String key, double value) {
        putBody(key, value, "%.4f");

        return this;
    }

    /**
     * The list is converted to a JSONArray at build time, and any Map elements inside it are
     * converted too.
     */
    public RequestBuilder putBody(@NonNull String key, @NonNull List<Object> values) {
        mBodyParameters.put(key, values);

        return this;
    }

    /**
     * Nested maps become nested JSON objects when jsonObjectFromMap runs at build time.
     */
    public RequestBuilder putBody(@NonNull String key, @NonNull Map<String, Object> values) {
        mBodyParameters.put(key, values);

        return this;
    }

    public RequestBuilder setMultipartFormData(@NonNull MultipartFormData multipartFormData) {
        this.mMultipartFormData = multipartFormData;

        return this;
    }

    /**
     * build() switches on this value, so it must be set before build() or dispatch is called.
     */
    public RequestBuilder expect(@NonNull ResponseType responseType) {
        mExpectedResponseType = responseType;

        return this;
    }

    public RequestBuilder setResponseListener(OnResponseListener responseListener) {
        mResponseListener = responseListener;

        return this;
    }

    /**
     * Each call makes a new request from the builder's current state. The retry policy uses a 60
     * second timeout. GET keeps Volley's default retry count, while every other method gets zero
     * retries, so a timed-out request is not sent again.
     */
    @NonNull
    public Request build() {
        // For example, path "B/users" with parameter q = "a b" gives "B/users?q=a%20b&".
        String url = String.format("%s%s", mPath, prepareUrlParameters(mUrlParameters));
        Request request;
        switch (mExpectedResponseType) {
            case JSON:
                // With multipart data, the form parts are handed to the request; otherwise the
                // body map is encoded according to mParameterEncoding.
                if (mMultipartFormData != null)
                    request = newMultipartFormJsonRequest(mMethod.volley(), url,
                            mAdditionalHeaders, mMultipartFormData, mBodyParameters, mResponseListener);
                else
                    request = newJsonRequest(mMethod.volley(), url,
                            mAdditionalHeaders, mParameterEncoding, mBodyParameters, mResponseListener);
                break;

            // The DATA branch passes headers but no body or encoding.
            case DATA:
                request = newDataRequest(mMethod.volley(), url,
                        mAdditionalHeaders, mResponseListener);
                break;

            // STRING requests receive neither headers nor body.
            default:
                request = newStringRequest(mMethod.volley(), url, mResponseListener);
                break;
        }

        // create request and return the request with the catered parameters
        request.setRetryPolicy(
                new DefaultRetryPolicy(
                        60 * 1000,
                        mMethod == Method.GET ? DefaultRetryPolicy.DEFAULT_MAX_RETRIES : 0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                )
        );

        return request;
    }

    @NonNull
    public void dispatchIn(RequestQueue requestQueue) {
        requestQueue.add(build());
    }

    /**
     * The tag lets the caller cancel this request later through RequestQueue.cancelAll(tag).
     */
    @NonNull
    public void dispatchIn(RequestQueue requestQueue, String tag) {
        Request request = build();
        request.setTag(tag);

        requestQueue.add(request);
    }

    /**
     * Keys are written unencoded and values are UTF-8 percent-encoded, with spaces as %20. Null
     * values are skipped. Every pair ends with '&', and the pair order follows HashMap iteration,
     * not insertion order. For example, {q:"a b"} gives "?q=a%20b&".
     */
    @NonNull
    private static String prepareUrlParameters(
            @Nullable Map<String, String> parameters
    ) {
        if (parameters == null || parameters.size() == 0)
            return "";

        StringBuilder urlParameters = new StringBuilder("?");
        for (String key: parameters.keySet()) {
            String value = parameters.get(key);
            if (value == null)
                continue;

            try {
                urlParameters.append(
                        String.format(
                                "%s=%s&",
                                key,
                                // encode URL and replace '+' as '%20' instead of plus sign (URL encoder default behavior)
                                URLEncoder.encode(value, "UTF-8").replace("+", "%20")
                        )
                );
            }
            catch (UnsupportedEncodingException e) {
                // UTF-8 is a standard charset, so this branch is not expected to run; if it did,
                // the pair would simply be left out.
                e.printStackTrace();
            }
        }

        return urlParameters.toString().trim();
    }

    /**
     * Builds the same key=value& pairs as the URL parameters, without a leading '?', and casts
     * every value to String. For example, {a:"1", b:"x y"} gives "a=1&b=x%20y".
     */
    @NonNull
    private static String prepareUrlEncodedBody(
            @Nullable Map<String, Object> parameters
    ) {
        if (parameters == null || parameters.size() == 0)
            return "";

        StringBuilder jsonBody = new StringBuilder();
        for (String key: parameters.keySet()) {
            String value = (String) parameters.get(key);
            try {
                jsonBody.append(
                        String.format(
                                "%s=%s&",
                                key,
                                // encode URL and replace '+' as '%20' instead of plus sign (URL encoder default behavior)
                                URLEncoder.encode(value, "UTF-8").replace("+", "%20")
                        )
                );
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Drops the final character, which is the trailing '&' after the last pair; the size check
        // above ensures the string is not empty here.
        return jsonBody.substring(0, jsonBody.length() - 1).trim();
    }

    /**
     * An empty or null map gives an empty body rather than "{}", and a conversion failure also
     * gives an empty string.
     */
    @NonNull
    private static String prepareJsonBody(@Nullable Map<String, Object> parameters) {
        if (parameters == null || parameters.size() == 0)
            return "";

        try {
            return jsonObjectFromMap(parameters).toString();
        }
        catch (JSONException e) {
            return "";
        }
    }

    /**
     * Recurses into Map and List values. For example, {"u":{"n":"a"},"t":["x"]} gives the JSON
     * {"u":{"n":"a"},"t":["x"]}.
     */
    private static JSONObject jsonObjectFromMap(@NonNull Map<String, Object> parameters) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (String key: parameters.keySet()) {
            Object value = parameters.get(key);
            if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) value;
                jsonObject.put(key, jsonObjectFromMap(map));
            }
            else if (value instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) value;
                jsonObject.put(key, jsonArrayFromList(list));
            }
            else {
                // Other values go to JSONObject.put as they are; in org.json, putting null removes
                // the key.
                jsonObject.put(key, value);
            }
        }

        return jsonObject;
    }

    /**
     * Only Map elements are converted recursively; every other element, including a nested List,
     * is passed to JSONArray.put unchanged.
     */
    private static JSONArray jsonArrayFromList(@NonNull List<Object> list) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Object value: list) {
            if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) value;
                jsonArray.put(jsonObjectFromMap(map));
            }
            else {
                jsonArray.put(value);
            }
        }

        return jsonArray;
    }

    /**
     * Volley calls the two listeners below. A null caller listener makes both of them do nothing.
     */
    private static <T> MultipartFormJsonRequest newMultipartFormJsonRequest(
            final int method,
            @NonNull final String url,
            @Nullable Map<String, String> headers,
            @NonNull MultipartFormData multipartFormData,
            @Nullable Map<String, Object> bodyParameters,
            @Nullable final OnResponseListener<T> responseListener
    ) {
        return new MultipartFormJsonRequest(
                method,
                url,
                headers,
                multipartFormData,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        if (responseListener == null)
                            return;

                        // The listener is called through a raw type, so one declared for a
                        // different result type fails with ClassCastException inside its bridge
                        // method; that is reported to onError as UNEXPECTED_RESPONSE.
                        try {
                            ((OnResponseListener) responseListener).onSuccess(response);
                        }
                        catch (ClassCastException e) {
                            responseListener.onError(
                                    new RequestError(
                                            RequestError.UnexpectedError.UNEXPECTED_RESPONSE,
                                            e.getLocalizedMessage()
                                    )
                            );
                        }
                        catch (Exception e) {
                            // Any other exception thrown by the caller's listener is printed and
                            // swallowed, so it does not reach Volley's delivery thread.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            if (responseListener != null)
                                responseListener.onError(new RequestError(error));
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * The body string is fixed when the request is created, so changes to the builder after
     * build() do not affect it.
     */
    private static <T> JsonRequest newJsonRequest(
            final int method,
            @NonNull final String url,
            @Nullable Map<String, String> headers,
            @NonNull ParameterEncoding parameterEncoding,
            @Nullable Map<String, Object> bodyParameters,
            @Nullable final OnResponseListener<T> responseListener
    ) {
        // Only URL_ENCODED selects the form body; JSON and null both produce a JSON string.
        return new JsonRequest(
                method,
                url,
                headers,
                parameterEncoding == ParameterEncoding.URL_ENCODED ?
                        prepareUrlEncodedBody(bodyParameters) : prepareJsonBody(bodyParameters),
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        if (responseListener == null)
                            return;

                        try {
                            ((OnResponseListener) responseListener).onSuccess(response);
                        }
                        catch (ClassCastException e) {
                            responseListener.onError(
                                    new RequestError(
                                            RequestError.UnexpectedError.UNEXPECTED_RESPONSE,
                                            e.getLocalizedMessage()
                                    )
                            );
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            if (responseListener != null)
                                responseListener.onError(new RequestError(error));
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Delivers the raw response string; this factory takes no headers or body.
     */
    private static <T> StringRequest newStringRequest(
            int method,
            String url,
            @Nullable final OnResponseListener<T> responseListener
    ) {
        return new StringRequest(
                method,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (responseListener == null)
                            return;

                        try {
                            ((OnResponseListener) responseListener).onSuccess(response);
                        }
                        catch (ClassCastException e) {
                            responseListener.onError(
                                    new RequestError(
                                            RequestError.UnexpectedError.UNEXPECTED_RESPONSE,
                                            e.getLocalizedMessage()
                                    )
                            );
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            if (responseListener != null)
                                responseListener.onError(new RequestError(error));
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * The listener is typed for byte[], so no cast is needed and there is no ClassCastException
     * branch here.
     */
    private static DataRequest newDataRequest(
            final int method,
            @NonNull final String url,
            @Nullable Map<String, String> headers,
            @Nullable final OnResponseListener<byte[]> responseListener
    ) {
        return new DataRequest(
                method,
                url,
                headers,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        if (responseListener == null)
                            return;

                        try {
                            responseListener.onSuccess(response);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Unlike the other factories, the null check comes before the try, but the
                        // result is the same: a missing listener ignores the error.
                        if (responseListener == null)
                            return;

                        try {
                            responseListener.onError(new RequestError(error));
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
    }
}
