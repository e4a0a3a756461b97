/*
 * Shows a progress dialog whose content is replaced by a custom loader layout on a transparent
 * window, with an icon spun by a rotation animation once the dialog is created.
 */
package com.melvonix.android.framework.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.melvonix.android.framework.R;

/**
 * A custom progress dialog to show loading animation
 */
public class LoadingProgressDialog extends ProgressDialog {

    public LoadingProgressDialog(Context context) {
        super(context);
    }

    public LoadingProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.loader);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The animation starts only after setContentView, because findViewById finds the icon only
        // once the loader layout is set.
        startIconAnimation();
    }

    private void startIconAnimation() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.clockwise_rotation);
        View view = findViewById(R.id.icon);
        view.startAnimation(anim);
    }

}
