/*
 * Stand-in for K4LVideoTrimmer (life.knowledge4.videotrimmer), a layout view that no registry
 * reachable here serves. It shows the video with a bar that picks where the clip starts, and
 * Cancel and Save buttons. Save cuts the video from that point to at most MAX_DURATION_MS later
 * (whole samples from the key frame at or before the start; audio and video tracks kept) into an
 * MP4 file in the app's cache, off the main thread, and hands the file's Uri to the listener's
 * getResult on the main thread; onError gets the message when the video cannot be cut. Cancel
 * calls cancelAction. Only the members that the app calls are here.
 */
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Locale;

public class K4LVideoTrimmer extends FrameLayout {
    /** The longest clip that Save makes, in milliseconds. */
    public static final int MAX_DURATION_MS = 30_000;

    private final VideoView videoView;
    private final SeekBar startBar;
    private final TextView rangeText;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Uri source;
    private long durationMs;
    private OnTrimVideoListener listener;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public K4LVideoTrimmer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        videoView = new VideoView(context);
        column.addView(videoView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        rangeText = new TextView(context);
        rangeText.setGravity(Gravity.CENTER);
        column.addView(rangeText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        startBar = new SeekBar(context);
        startBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showRange();
                if (fromUser) {
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        column.addView(startBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.cancelAction();
            }
        });
        Button save = new Button(context);
        save.setText("Save");
        save.setOnClickListener(v -> save());
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(save, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        column.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setVideoURI(Uri videoURI) {
        source = videoURI;
        durationMs = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getContext(), videoURI);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            durationMs = duration == null ? 0 : Long.parseLong(duration);
        } catch (Exception e) {
            // unknown duration: the clip starts at the beginning
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        // Only the start can be picked: the bar runs from 0 to the length minus MAX_DURATION_MS,
        // so a 45 000 ms video gives a bar of 0 to 15 000 and any video of 30 s or less gives a
        // bar of 0, a fixed start at the beginning. The library's trim bar instead lets the user
        // drag both the start and the end.
        startBar.setMax((int) Math.max(0, durationMs - MAX_DURATION_MS));
        startBar.setProgress(0);
        showRange();
        videoView.setVideoURI(videoURI);
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        listener = onTrimVideoListener;
    }

    private void showRange() {
        long start = startBar.getProgress();
        long end = durationMs > 0 ? Math.min(durationMs, start + MAX_DURATION_MS) : start + MAX_DURATION_MS;
        rangeText.setText(time(start) + " - " + time(end));
    }

    private static String time(long ms) {
        return String.format(Locale.US, "%d:%02d", ms / 60000, ms / 1000 % 60);
    }

    private void save() {
        if (listener == null || source == null) {
            return;
        }
        final OnTrimVideoListener target = listener;
        final Uri input = source;
        final long startUs = startBar.getProgress() * 1000L;
        // The clip always goes to the cache folder "trimmed", under a name built from the current
        // time in milliseconds; the library instead writes to the folder that setDestinationPath
        // names.
        final File dir = new File(getContext().getCacheDir(), "trimmed");
        final Context context = getContext().getApplicationContext();
        target.onTrimStarted();
        new Thread(() -> {
            try {
                dir.mkdirs();
                File output = new File(dir, "trim_" + System.currentTimeMillis() + ".mp4");
                cut(context, input, output, startUs, startUs + MAX_DURATION_MS * 1000L);
                main.post(() -> target.getResult(Uri.fromFile(output)));
            } catch (Exception e) {
                final String message = e.getMessage() == null ? e.toString() : e.getMessage();
                main.post(() -> target.onError(message));
            }
        }, "K4LVideoTrimmer").start();
    }

    /** Copies the audio and video samples between the two times (from the key frame before startUs) into output. */
    private static void cut(Context context, Uri input, File output, long startUs, long endUs) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(context, input, null);
            muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int[] tracks = new int[extractor.getTrackCount()];
            int bufferSize = 1 << 20;
            boolean any = false;
            for (int i = 0; i < tracks.length; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    tracks[i] = muxer.addTrack(format);
                    any = true;
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                } else {
                    tracks[i] = -1;
                }
            }
            if (!any) {
                throw new IllegalArgumentException("No video in " + input);
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, input);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                if (rotation != null) {
                    muxer.setOrientationHint(Integer.parseInt(rotation));
                }
            } finally {
                retriever.release();
            }
            muxer.start();
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            long base = Math.max(0, extractor.getSampleTime());
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (true) {
                int size = extractor.readSampleData(buffer, 0);
                long time = extractor.getSampleTime();
                if (size < 0 || time > endUs) {
                    break;
                }
                int track = extractor.getSampleTrackIndex();
                if (time >= base && track >= 0 && tracks[track] >= 0) {
                    info.set(0, size, time - base,
                            (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    muxer.writeSampleData(tracks[track], buffer, info);
                }
                extractor.advance();
            }
            muxer.stop();
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            extractor.release();
        }
    }
}
