/*
 * A phone login identity built from a country code and a number, identified by the two strings
 * joined with no separator.
 */
package com.melvonix.android.framework.authenticate.identity;

import androidx.annotation.NonNull;

import com.melvonix.android.framework.util.StringUtils;

public class PhoneIdentity extends Identity {

    private String mCountryCode;
    private String mPhoneNumber;

    public PhoneIdentity(@NonNull String countryCode, @NonNull String phoneNumber) {
        mCountryCode = countryCode;
        mPhoneNumber = phoneNumber;
    }

    @NonNull
    @Override
    public IdentityType getIdentityType() {
        return IdentityType.PHONE;
    }

    @NonNull
    @Override
    public String getIdentifier() {
        // For example, "+1" and "5550100" give "+15550100".
        return String.format("%s%s", mCountryCode, mPhoneNumber);
    }

    @Override
    public boolean isValid() {
        // Both parts must be non-empty before the joined string is passed to isPhone.
        return !mCountryCode.isEmpty() && !mPhoneNumber.isEmpty()
                && StringUtils.isPhone(getIdentifier());
    }
}
