/*
 * Base for login identities, where subclasses supply a type, an identifier string and a validity
 * check. Two identities are equal exactly when their types match and their identifiers are equal
 * strings. Each identity also carries a public challenge string and a verified flag, and both
 * constructors start verified as false.
 */
package com.melvonix.android.framework.authenticate.identity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public abstract class Identity {

    public  String  challenge;
    public  boolean verified;

    public Identity() {
        verified = false;
    }

    public Identity(@NonNull JSONObject jsonObject) {
        verified = false;
    }

    @NonNull
    public abstract IdentityType getIdentityType();

    @NonNull
    public abstract String getIdentifier();

    public abstract boolean isValid();

    @Nullable
    public JSONObject toJson() {
        return null;
    }

    @Override
    public boolean equals(Object object) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(object instanceof Identity)) {
            return false;
        }

        Identity identity = (Identity) object;
        return this.getIdentityType() == identity.getIdentityType() &&
                this.getIdentifier().equals(identity.getIdentifier());
    }

    @Override
    public int hashCode() {
        return 31 * getIdentityType().hashCode() + getIdentifier().hashCode();
    }
}
