package com.melvonix.android.framework.authenticate;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>AuthSession</h1>
 * A class representation of session which associated with current {@link AuthUser} to identify that
 * {@link AuthUser} is authenticating or signed in.
 */
public final class AuthSession {
    private String mUniqueIdentifier;
    private String mToken;

    /**
     * Create a new session from raw data.
     *
     * @param  rawData  Base64-encoded JSON as returned by {@link #getBytes()}
     */
    public AuthSession(@NonNull byte[] rawData) {
        // rawData is the Base64 text of a JSON object with "unique_identifier" and "token". On a
        // JSONException the trace is printed and any field not yet read stays null. For example,
        // getBytes on a session with a null token omits the "token" key, because JSONObject.put
        // drops null values. The token read then throws, leaving the identifier set and the token
        // null.
        try {
            JSONObject object = new JSONObject(new String(Base64.decode(rawData, Base64.DEFAULT)));

            mUniqueIdentifier = object.getString("unique_identifier");
            mToken = object.getString("token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Create a new session from unique identifier and token.
     *
     * @param  uniqueIdentifier  identify the session among other sessions.
     * @param  token  provided when authenticated, may be null.
     */
    public AuthSession(@NonNull String uniqueIdentifier, @Nullable String token) {
        mUniqueIdentifier = uniqueIdentifier;
        mToken = token;
    }

    /**
     * The current session's token, can be null or empty.
     */
    public String getToken() {
        return mToken;
    }

    /**
     * The current session's unique identifier.
     */
    public String getUniqueIdentifier() {
        return mUniqueIdentifier;
    }

    /**
     * Indicate whether this session has been authenticated.
     */
    public boolean isAuthenticated() {
        // Both a null and an empty token count as not authenticated.
        if(mToken == null || mToken.isEmpty())
            return false;

        return true;
    }

    /**
     * Returns raw data that can be used to create new {@link AuthSession}.
     */
    public byte[] getBytes() {
        JSONObject object = new JSONObject();

        try
        {
            object.put("unique_identifier", mUniqueIdentifier);
            object.put("token", mToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Base64.DEFAULT wraps lines and ends with a newline. Base64.decode in the byte[]
        // constructor accepts that.
        return Base64.encode(object.toString().getBytes(), Base64.DEFAULT);
    }
}
