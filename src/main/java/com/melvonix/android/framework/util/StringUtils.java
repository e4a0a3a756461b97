/*
 * Plain string helpers: email and phone checks by regular expression, digit stripping, HTML to
 * text, and initials, plus a builder that attaches styles and click handlers to character ranges.
 * StyledSpannableBuilder collects styles per Range in a map and applies them only when build()
 * creates the SpannableString, so every range has to fit the input at that point.
 */
package com.melvonix.android.framework.util;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringUtils {

    private static final String TAG = "StringUtils";

    /**
     * Validate the given string as an email string
     *
     */
    public static boolean isEmail(@NonNull String email) {
        if (email.length() < 5) return false;
        return !email.isEmpty() && email.matches("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}");
    }

    /**
     * Validate the given string as a phone string
     *
     */
    public static boolean isPhone(@NonNull String phoneStr) {
        // An optional leading plus and then at least seven digits, nothing else; "+1234567" passes
        // while "123-4567" fails.
        return !phoneStr.isEmpty() && phoneStr.matches("^[+]?\\d{7,}$");
    }

    public static String digitsOnlyFrom(@NonNull String str) {
        // Removes every non-digit, e.g. "+1 (555) 010" becomes "1555010".
        return str.replaceAll("\\D", "");
    }

    public static String digitsOnlyFrom(@NonNull Editable editable) {
        return digitsOnlyFrom(editable.toString());
    }

    @SuppressWarnings("deprecation")
    public static String stringFromHtml(@NonNull String html) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
            } else {
                return Html.fromHtml(html).toString();
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "stringFromHtml: Failed to parse string from html");
            // A NullPointerException from the HTML parser yields an empty string rather than
            // propagating.
            return "";
        }
    }

    /**
     * @param name name of the person, words separated by whitespace.
     * @return Returns the initials of a name in a string, keeping only the first and last when more than two
     * e.g. John Doe will return JD
     */
    public static String getInitials(@NonNull String name) {

        String iniObject[] = name.split("\\s+");
        StringBuffer initials = new StringBuffer();

        for (String str : iniObject) {
            // Non-word characters are removed first, so a token of only punctuation adds no
            // letter.
            str = str.replaceAll("\\W", "");

            if (str.length() == 0) {
                continue;
            }

            char firstChar = str.charAt(0);
            initials.append(firstChar);
        }

        if (initials.length() > 2) {
            // Take only first character and last
            initials.delete(1, initials.length() - 1);
        }


        return initials.toString().toUpperCase();
    }

    public static class Range {

        public int start;
        public int length;

        public Range(int start, int length) {
            this.start = start;
            this.length = length;
        }

        @Override
        public boolean equals(Object obj) {
            try {
                // An object of another type falls back to Object.equals instead of throwing.
                Range other = (Range) obj;
                return other.start == start && other.length == length;
            } catch (ClassCastException e) {
                return super.equals(obj);
            }
        }
    }


    public static class StyledSpannableBuilder {

        /**
         * Each key maps to the styles added for it, in the order they were added.
         */
        private final Map<Range, List<CharacterStyle>> mAttributes = new HashMap<>();
        private String mInput;
        private Context mContext;


        public StyledSpannableBuilder(@NonNull String input, @NonNull Context context) {
            this.mInput = input;
            this.mContext = context;
        }

        public StyledSpannableBuilder addStyle(CharacterStyle style, Range range) {
            if (mAttributes.get(range) == null) {
                mAttributes.put(range, new ArrayList<CharacterStyle>());
            }

            mAttributes.get(range).add(style);
            return this;
        }

        public StyledSpannableBuilder setColor(@ColorRes int color, Range range) {
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(mContext, color));

            addStyle(colorSpan, range);
            return this;
        }

        public StyledSpannableBuilder setClickableSpan(@NonNull final OnClickableSpanListener listener, Range range, @Nullable TextView textView) {
            if (textView != null) {
                // The span only reacts to taps when the TextView showing the result has this
                // movement method, so pass that view here.
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onSpanClicked(widget);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Forces an underline on the clickable text.
                    ds.setUnderlineText(true);
                }
            };

            addStyle(clickableSpan, range);
            return this;
        }

        public interface OnClickableSpanListener {
            void onSpanClicked(View v);
        }

        public SpannableString build() {
            SpannableString string = new SpannableString(mInput);


            for (Range range : mAttributes.keySet()) {
                for (CharacterStyle style : mAttributes.get(range)) {
                    // The end is exclusive: Range(2, 3) covers characters 2, 3 and 4; an end past
                    // the input length makes setSpan throw.
                    string.setSpan(style, range.start, range.start + range.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            return string;
        }


    }
}
