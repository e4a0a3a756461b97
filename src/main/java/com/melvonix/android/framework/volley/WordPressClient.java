/*
 * Adds WordPress-style pagination on top of the inherited JSON client. It writes "page" and
 * "per_page" into the query parameters and then delegates to the inherited getList and getItem
 * methods.
 */
package com.melvonix.android.framework.volley;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public abstract class WordPressClient extends JsonRestClient {
    protected WordPressClient(@NonNull Context context) {
        super(context);
    }

    public <T extends JsonRepresentation> void getListFromWordPress(
            @NonNull Class type, @NonNull String path, @NonNull int currentPage,
            @NonNull int itemsPerPage, @Nullable OnListListener<T> onListListener
    ) {
        // Starts from an empty map, so the request carries only the two pagination parameters.
        getListFromWordPress(type, path, currentPage, itemsPerPage, new HashMap<String, String>(), onListListener);
    }

    public <T extends JsonRepresentation> void getListFromWordPress(
            @NonNull Class type, @NonNull String path, @NonNull int currentPage,
            @NonNull int itemsPerPage, @NonNull Map<String, String> parameters, @Nullable OnListListener<T> onListListener
    ) {
        // Writes into the caller's map, replacing any existing page or per_page entries;
        // currentPage 3 and itemsPerPage 20 give "page"="3" and "per_page"="20".
        parameters.put("page", String.valueOf(currentPage));
        parameters.put("per_page", String.valueOf(itemsPerPage));

        getList(type, path, parameters, onListListener);
    }

    public <T extends JsonRepresentation> void getItemFromWordPress(
            @NonNull Class type,
            @NonNull String path,
            @Nullable OnItemListener<T> onItemListener
    ) {
        // Passes straight through to getItem, with no pagination parameters added.
        getItem(type, path, onItemListener);
    }
}
