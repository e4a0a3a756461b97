/*
 * A username-and-password identity: the identifier is kept as given, and the password is stored in
 * the inherited challenge field.
 */
package com.melvonix.android.framework.authenticate.identity;

import androidx.annotation.NonNull;

public class UserPassIdentity extends Identity {

    private String mIdentifier;

    public UserPassIdentity(@NonNull String identifier, @NonNull String password) {
        mIdentifier = identifier;
        challenge = password;
    }

    @NonNull
    @Override
    public IdentityType getIdentityType() {
        return IdentityType.USERPASS;
    }

    @NonNull
    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public boolean isValid() {
        // No check is made, so empty identifiers and passwords also count as valid.
        return true;
    }
}
