/*
 * Error passed to OnResponseListener.onError; it either wraps a Volley error or carries its own
 * message and optional status code.
 */
package com.melvonix.android.framework.volley;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.VolleyError;

public class RequestError extends VolleyError {
    public interface UnexpectedError {
        /**
         * Used as the status code when a listener's declared result type does not match the
         * response.
         */
        int UNEXPECTED_RESPONSE                     = 1000;
    }

    /**
     * Stays 0 unless one of the status-code constructors or setStatusCode assigns it.
     */
    private int mStatusCode;
    private VolleyError mRootError;

    /**
     * The wrapped error's message is not copied; callers read it from getRootError().
     */
    public RequestError(@NonNull VolleyError error) {
        mRootError = error;
    }

    public RequestError(@NonNull String localizedDescription) {
        super(localizedDescription);
    }

    public RequestError(int statusCode, @NonNull String localizedDescription) {
        this(localizedDescription);
        mStatusCode = statusCode;
    }

    protected void setRootError(@Nullable VolleyError rootError) {
        this.mRootError = rootError;
    }

    @Nullable
    public VolleyError getRootError() {
        return mRootError;
    }

    protected void setStatusCode(int statusCode) {
        this.mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
