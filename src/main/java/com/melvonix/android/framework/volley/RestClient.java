/*
 * Abstract base for REST clients: a subclass supplies the base URL and may customise each builder
 * through onCreateRequestBuilder. The verb methods create RequestBuilders with a resolved path,
 * run the hook, then copy the client-wide headers into the builder. The multipart POST collects
 * form parts first and then hands a preloaded builder back to the caller on the main thread. The
 * header map is shared by every builder created afterwards.
 */
package com.melvonix.android.framework.volley;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

public abstract class RestClient {
    /**
     * prepareFormData is called first, then requestBuilder with a POST builder that already holds
     * those form parts.
     */
    public interface MultipartFormDataBuilder {
        void prepareFormData(MultipartFormData formData);
        void requestBuilder(RequestBuilder requestBuilder);
    }

    @NonNull
    public abstract String getBaseUrl();
    private final Map<String, String> mAdditionalHeaders = new HashMap<>();
    /**
     * Bound to the main looper, so posted work runs on the UI thread.
     */
    private Handler mMainLoopHandler = new Handler(Looper.getMainLooper());

    protected RestClient() {}

    protected RequestBuilder newRequestBuilder(
            RequestBuilder.Method requestMethod, String path
    ) {
        // Any path starting with "http://" or "https://" is used as a full URL. Otherwise it is joined with '/', e.g.
        // base "B" and path "users" give "B/users".
        if (!path.matches("(?is)^https?://.*"))
            path = String.format("%s/%s", getBaseUrl(), path);

        RequestBuilder requestBuilder = new RequestBuilder()
                .setMethod(requestMethod).setPath(path);

        // The hook runs before the client headers are copied, so a client header replaces any
        // header of the same name that the hook set.
        onCreateRequestBuilder(requestBuilder);

        // Headers are copied at creation, so later putHeader or removeHeader calls do not change
        // builders that already exist.
        for (String name: mAdditionalHeaders.keySet())
            requestBuilder.putHeader(name, mAdditionalHeaders.get(name));

        return requestBuilder;
    }

    protected RequestBuilder GET(
            @NonNull String path
    ) {
        return newRequestBuilder(RequestBuilder.Method.GET, path);
    }

    protected RequestBuilder POST(
            @NonNull String path
    ) {
        return newRequestBuilder(RequestBuilder.Method.POST, path);
    }

    protected RequestBuilder PUT(
            @NonNull String path
    ) {
        return newRequestBuilder(RequestBuilder.Method.PUT, path);
    }

    protected RequestBuilder DELETE(
            @NonNull String path
    ) {
        return newRequestBuilder(RequestBuilder.Method.DELETE, path);
    }

    protected RequestBuilder PATCH(
            @NonNull String path
    ) {
        return newRequestBuilder(RequestBuilder.Method.PATCH, path);
    }

    /**
     * run() is called directly, so prepareFormData runs synchronously on the caller's thread. The
     * builder step is posted to the main looper and runs on a later pass, even when called from
     * the main thread. Nothing here builds or dispatches the request; the requestBuilder callback
     * must do that.
     */
    protected <T> void POST(
            @NonNull final String path, @NonNull final MultipartFormDataBuilder formDataBuilder
    ) {
        (new Runnable() {
            @Override
            public void run() {
                final MultipartFormData formDataParts = new MultipartFormData();
                formDataBuilder.prepareFormData(formDataParts);

                mMainLoopHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        RequestBuilder requestBuilder = newRequestBuilder(RequestBuilder.Method.POST, path)
                                .setMultipartFormData(formDataParts);
                        formDataBuilder.requestBuilder(requestBuilder);
                    }
                });
            }
        }).run();
    }

    protected void putHeader(String key, String value) {
        mAdditionalHeaders.put(key, value);
    }

    protected void removeHeader(String key) {
        mAdditionalHeaders.remove(key);
    }

    protected void clearHeaders() {
        mAdditionalHeaders.clear();
    }

    /**
     * Empty by default; subclasses can add per-request settings here.
     */
    protected void onCreateRequestBuilder(@NonNull RequestBuilder requestBuilder) {
    }
}
