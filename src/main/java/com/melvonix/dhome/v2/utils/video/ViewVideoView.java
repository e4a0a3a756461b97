/*
 * Reports each call to start() and pause() to an optional listener, after VideoView's own
 * handling. The listener fires on every call, even when playback is already in that state.
 */
package com.melvonix.dhome.v2.utils.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells a listener when playback starts or pauses (ViewVideoActivity hides the
 * thumbnail on play).
 */
public class ViewVideoView extends VideoView {

    private PlayPauseListener listener;

    public ViewVideoView(Context context) {
        super(context);
    }

    public ViewVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing null turns the reports off.
     */
    public void setPlayPauseListener(PlayPauseListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        super.start();
        // The listener is null when none was set, so playback calls work without one.
        if (listener != null) {
            listener.onPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (listener != null) {
            listener.onPause();
        }
    }

    public interface PlayPauseListener {
        void onPlay();

        void onPause();
    }
}
