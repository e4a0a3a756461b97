package com.melvonix.dhome.v2.utils.webview;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Makes the links in a TextView clickable and hands each clicked link to the caller (which opens
 * it in the app's WebView) instead of the system browser.
 */
public class WebViewLinkActivity {

    public interface HandleLinkClickInsideTextView {
        void onLinkClicked(String url);
    }

    public static void setLinkclickEvent(TextView textView, HandleLinkClickInsideTextView clickInterface) {
        CharSequence text = textView.getText();
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Plain-text web addresses become links too.
        Linkify.addLinks(builder, Linkify.WEB_URLS);
        URLSpan[] spans = builder.getSpans(0, builder.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            int flags = builder.getSpanFlags(span);
            final String url = span.getURL();
            builder.removeSpan(span);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    clickInterface.onLinkClicked(url);
                }
            }, start, end, flags == 0 ? Spanned.SPAN_EXCLUSIVE_EXCLUSIVE : flags);
        }
        textView.setText(builder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
