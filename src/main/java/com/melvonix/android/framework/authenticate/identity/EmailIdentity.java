/*
 * An email address used as a login identity: the address itself is the identifier, and it is valid
 * only when it is non-empty and StringUtils.isEmail accepts it.
 */
package com.melvonix.android.framework.authenticate.identity;

import androidx.annotation.NonNull;

import com.melvonix.android.framework.util.StringUtils;

public class EmailIdentity extends Identity {

    private String mEmailAddress;

    public EmailIdentity(@NonNull String emailAddress) {
        mEmailAddress = emailAddress;
    }

    @NonNull
    @Override
    public IdentityType getIdentityType() {
        return IdentityType.EMAIL;
    }

    @NonNull
    @Override
    public String getIdentifier() {
        return mEmailAddress;
    }

    @Override
    public boolean isValid() {
        // An empty address short-circuits to false before isEmail runs.
        return !mEmailAddress.isEmpty() && StringUtils.isEmail(mEmailAddress);
    }
}
