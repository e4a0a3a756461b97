package com.melvonix.android.framework.authenticate;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * Holding current login user information to associate with {@link AuthUser}
 */
public interface Person {
    /**
     * Convert {@link Person} data to JSON format.
     * @return json data
     */
    @NonNull
    JSONObject toJson();

    /**
     * Updates information to {@link Person} from JSON data.
     * @param json json data
     */
    void updateWithJson(@NonNull JSONObject json);
}
