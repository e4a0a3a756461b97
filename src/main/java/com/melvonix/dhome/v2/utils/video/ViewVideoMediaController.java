/*
 * Media controller that stays on screen until hidden, sends the back key to the hosting activity,
 * and lifts its anchor frame by its own height on each size change.
 */
package com.melvonix.dhome.v2.utils.video;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

public class ViewVideoMediaController extends MediaController {

    /**
     * Set only by the two-argument constructor; onSizeChanged reads it.
     */
    private FrameLayout anchorView;

    public ViewVideoMediaController(Context context, FrameLayout anchorView) {
        super(context);
        this.anchorView = anchorView;
    }

    public ViewVideoMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewVideoMediaController(Context context) {
        // The true flag is MediaController's useFastForward argument.
        super(context, true);
    }

    @Override
    public void show(int timeout) {
        // Any timeout is replaced by 0, which MediaController treats as "show until hide is
        // called".
        super.show(0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key down is consumed and key up calls onBackPressed, so one back press leaves once; this
        // needs the context to be an Activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                ((Activity) getContext()).onBackPressed();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The cast needs the anchor's parent to be a RelativeLayout. A bottom margin equal to the
        // new height, for example 120 px, raises the anchor by 120 px.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) anchorView.getLayoutParams();
        params.setMargins(0, 0, 0, h);
        anchorView.setLayoutParams(params);
        anchorView.requestLayout();
    }
}
