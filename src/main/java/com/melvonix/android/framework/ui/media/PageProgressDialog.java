/*
 * Provides a non-cancelable dialog that holds only a spinning progress bar, created and shown in a
 * single call to show.
 */
package com.melvonix.android.framework.ui.media;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.melvonix.android.framework.R;

public class PageProgressDialog extends Dialog {

    public static PageProgressDialog show(Context context) {
        final PageProgressDialog dialog = new PageProgressDialog(context);
        dialog.setCancelable(false);


        final ProgressBar progressBar = new ProgressBar(context);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.addContentView(progressBar, params);

        dialog.show();
        return dialog;
    }

    /**
     * Private, so every instance comes from show, which disables cancelling and adds the spinner
     * before showing; the look comes from ProgressDialogStyle.
     */
    private PageProgressDialog(Context context) {
        super(context, R.style.ProgressDialogStyle);
    }
}
