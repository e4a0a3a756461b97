package com.melvonix.android.framework.authenticate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An object that provides access to a persistent or non-persistent store for objects that conform to Person. Data is associated with {@link AuthUser}.
 */
public interface ProfileProvider {

    /**
     * Fetch a cached {@link Person} object if there is any.
     * @return a {@link Person} object, or null if there is no cached {@link Person} object.
     */
    @Nullable
    Person getCachedProfile();

    /**
     * Sync new {@link Person} object to the persistent storage if provided. This method is
     * called when a {@link Person} is associated with an {@link AuthUser}.
     * @param person the updated profile
     */
    void onUpdateProfile(@NonNull Person person);

    /**
     * Clear a {@link Person} object from cached or persistent storage when the session is cleared.
     */
    void clearProfile();
}
