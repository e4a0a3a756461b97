/*
 * Each conversion splits the input into lower-case words by the source format's rule and joins
 * them by the target format's rule, so any pair of formats, the same one included, passes through
 * that word list.
 */
package com.melvonix.android.framework.util;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Converts identifiers between naming conventions, e.g. {@code UPPER_CAMEL.to(LOWER_UNDERSCORE,
 * "FirstName")} gives "first_name" and {@code LOWER_UNDERSCORE.to(UPPER_CAMEL, "first_name")}
 * gives "FirstName".
 */
public enum CaseFormat {
    UPPER_CAMEL,
    LOWER_UNDERSCORE;

    @NonNull
    public String to(@NonNull CaseFormat format, @NonNull String str) {
        return format.join(split(str));
    }

    private List<String> split(String str) {
        List<String> words = new ArrayList<>();
        if (this == LOWER_UNDERSCORE) {
            // Leading, trailing and repeated underscores give empty pieces, which are dropped:
            // "__first__name_" gives first, name.
            for (String word : str.split("_")) {
                if (!word.isEmpty()) words.add(word.toLowerCase(Locale.US));
            }
        } else {
            // A new word starts at each upper-case letter.
            int start = 0;
            // Example: "FirstName" is cut at i=5 and at the end, giving first, name. Consecutive
            // capitals each start a word, so "URLPath" gives u, r, l, path. An empty string gives
            // no words.
            for (int i = 1; i <= str.length(); i++) {
                if (i == str.length() || Character.isUpperCase(str.charAt(i))) {
                    words.add(str.substring(start, i).toLowerCase(Locale.US));
                    start = i;
                }
            }
        }
        return words;
    }

    private String join(List<String> words) {
        StringBuilder builder = new StringBuilder();
        for (String word : words) {
            if (this == LOWER_UNDERSCORE) {
                if (builder.length() > 0) builder.append('_');
                builder.append(word);
            } else if (!word.isEmpty()) {
                builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return builder.toString();
    }
}
