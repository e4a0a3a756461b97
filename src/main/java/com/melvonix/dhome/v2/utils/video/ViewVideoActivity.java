/*
 * Shows a video passed by URL in the intent: a Glide thumbnail covers the view while storage
 * permissions are requested, and only after both are granted is the video downloaded in the
 * background to a local file, or an existing file reused. The local file then goes to the video
 * view, whose prepared listener hides the spinner, shows the controller and starts playback.
 * onCreate must read the extras before createVideoFile, and videoFile must be set before the
 * permission callback uses it.
 */
package com.melvonix.dhome.v2.utils.video;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.melvonix.dhome.DHomeBaseActivity;
import com.melvonix.dhome.R;
import com.arasthel.asyncjob.AsyncJob;
import com.bumptech.glide.Glide;
import com.jaeger.library.StatusBarUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

public class ViewVideoActivity extends DHomeBaseActivity {

    /**
     * Links the permission request in onCreate to the check in onRequestPermissionsResult; both
     * must use the same value.
     */
    private static final int GALLERY_REQUEST = 10;

    private ViewVideoView videoView;
    private ViewVideoMediaController videoController;

    /**
     * Both the download target and the playback source; the existence check in the permission
     * callback relies on it too.
     */
    private File videoFile;
    private String videoUrl;
    private String videoUuid;
    /**
     * Compared case-insensitively with "true" to pick the Upload folder instead of the Video
     * folder.
     */
    private String clear;

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_viewvideo);
        StatusBarUtil.setTransparent(this);

        videoUrl = getIntent().getStringExtra("getVideoUrl");
        videoUuid = getIntent().getStringExtra("getVideoUUID");
        clear = getIntent().getStringExtra("getClear");

        // With a random UUID the file name is new, so the existence check finds nothing and the
        // video is downloaded again.
        if (videoUuid.isEmpty()) {
            videoUuid = UUID.randomUUID().toString();
        }

        // Must follow the extras above, since the file name uses videoUuid and the folder choice
        // uses clear.
        createVideoFile();

        videoView = findViewById(R.id.videoView);
        final FrameLayout progressLayout = findViewById(R.id.progressBarFrameLayout);
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        final FrameLayout controllerAnchor = findViewById(R.id.controllerAnchor);
        final ImageView videoThumbnail = findViewById(R.id.videoThumbnail);
        ImageView leftIcon = findViewById(io.dhome.android.R.id.leftIcon);
        TextView backTextView = findViewById(io.dhome.android.R.id.backTextView);
        changeIconColor(this, leftIcon, R.color.whiteColor);

        leftIcon.setOnClickListener(view -> {
            onBackPressed();
        });
        backTextView.setOnClickListener(view -> {
            onBackPressed();
        });

        // Loaded from the video URL and left visible until the play listener hides it on the first
        // onPlay.
        Glide.with(this)
                .load(videoUrl)
                .into(videoThumbnail);
        videoController = new ViewVideoMediaController(this, controllerAnchor);

        // Fires only after setVideoURI in the permission callback has the player ready.
        videoView.setOnPreparedListener(mp -> {
            progressBar.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            controllerAnchor.setVisibility(View.VISIBLE);
            videoController.setAnchorView(controllerAnchor);
            videoView.start();
        });

        videoView.setPlayPauseListener(new ViewVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                videoThumbnail.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPause() {
            }
        });

        // A click listener makes the overlay consume taps, so views under it can't be used while
        // loading.
        progressLayout.setOnClickListener(view -> {
            // do nothing on progress layout clicked
        });

        // Loading starts only from the permission result; without an answer nothing is downloaded
        // or played.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, GALLERY_REQUEST);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == GALLERY_REQUEST) {
            // Checks the current permission state, not grantResults, and needs both read and write
            // granted.
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                new AsyncJob.AsyncJobBuilder<Boolean>().doInBackground(new AsyncJob.AsyncAction<Boolean>() {
                    @Override
                    public Boolean doAsync() {
                        // A file already at this path skips the download, so opening the same
                        // fixed UUID again plays from disk.
                        if (videoFile.exists()) {
                            return true;
                        }

                        boolean result = downloadFile(videoUrl);

                        try {
                            // Waits one second before reporting the result; an interrupt is only
                            // logged and the result kept.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        return result;
                    }
                }).doWhenFinished((AsyncJob.AsyncResultAction<Boolean>) isDownloaded -> {
                    try {
                        if (isDownloaded) {
                            videoView.setMediaController(videoController);
                            videoView.setVideoURI(Uri.fromFile(videoFile));
                            videoView.requestFocus();
                        } else {
                            onBackPressed();
                        }
                    } catch (Exception e) {

                    }
                }).create().start();
            } else {
                showToastMessage("Permission is Denied");
                onBackPressed();
            }
        }
    }

    /**
     * Builds <external storage>/<app name>/Video or Upload/<uuid>.mp4; each mkdir makes one level,
     * and an existing folder is fine.
     */
    private void createVideoFile() {
        File dirPath;
        String rootPath = Environment.getExternalStorageDirectory().toString();
        File videoPath = new File(rootPath, getResources().getString(R.string.app_name));
        videoPath.mkdir();
        dirPath = new File(videoPath, "Video");
        if (clear.equalsIgnoreCase("true")) {
            dirPath = new File(videoPath, "Upload");
        }
        dirPath.mkdir();
        videoFile = new File(dirPath, videoUuid + ".mp4");
    }

    /**
     * Reads the whole response into memory, then writes it to videoFile; true only if both steps
     * finish without an IOException.
     */
    private boolean downloadFile(String strUrl) {
        DataInputStream stream = null;
        DataOutputStream fos = null;
        try {
            URL url = new URL(strUrl);
            URLConnection connection = url.openConnection();
            // Returns -1 when the server gives no length, which selects the chunked loop below.
            int length = connection.getContentLength();

            stream = new DataInputStream(url.openStream());

            byte[] buffer;
            // For a known length, readFully needs exactly that many bytes and throws EOFException
            // if the stream ends early. Otherwise bytes are copied 8192 at a time until read
            // returns -1.
            if (length >= 0) {
                buffer = new byte[length];
                stream.readFully(buffer);
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = stream.read(chunk)) != -1) {
                    bytes.write(chunk, 0, read);
                }
                buffer = bytes.toByteArray();
            }
            stream.close();

            fos = new DataOutputStream(new FileOutputStream(videoFile));
            fos.write(buffer);
            fos.flush();
            fos.close();
            return true;
        } catch (IOException e) {
            // Once the output file exists, a failed write deletes it so a partial file is not
            // later taken as complete by the existence check.
            if (fos != null) {
                closeQuietly(fos);
                videoFile.delete();
            }
            return false;
        } finally {
            // Repeats the close for every exit path; closing an already closed stream here is
            // ignored.
            closeQuietly(stream);
            closeQuietly(fos);
        }
    }

    /**
     * Closes without throwing and does nothing for null, so callers need no checks of their own.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
