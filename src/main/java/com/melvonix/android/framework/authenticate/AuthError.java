/*
 * Defines an exception that carries an ErrorType category alongside its message; the type stays
 * null until setErrorType is called.
 */
package com.melvonix.android.framework.authenticate;

import androidx.annotation.Nullable;

public class AuthError extends Exception {

    public enum ErrorType {
        IDENTITY_NOT_FOUND,
        IDENTITY_TAKEN,
        IDENTITY_NOT_ACTIVATED,
        INVALID_CHALLENGE,
        INVALID_ACTIVATION_CODE,
        UNKNOWN
    }

    protected ErrorType mErrorType;
    private String mMessage;

    public AuthError(@Nullable String message) {
        super(message);
    }

    public ErrorType getErrorType() {
        return mErrorType;
    }

    protected void setErrorType(ErrorType errorType) {
        mErrorType = errorType;
    }

    protected void setMessage(String message) {
        mMessage = message;
    }

    @Override
    public String getMessage() {
        // A message set through setMessage takes precedence over the constructor's message; when
        // it is null, the constructor's message is used.
        return mMessage != null ? mMessage : super.getMessage();
    }
}
