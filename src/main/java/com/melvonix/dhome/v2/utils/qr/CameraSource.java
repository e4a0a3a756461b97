/*
 * Opens the camera whose facing matches the builder's setting and picks the supported preview size
 * and fps range closest to the requested ones. It turns the preview to the screen's rotation and
 * wraps each NV21 preview buffer into a Frame for the detector. The Builder writes straight into
 * one instance. start() configures the camera through createCamera(), which also fills previewSize
 * and rotation for the frame callback. stop() frees the camera so start() can run again, and
 * release() also frees the detector.
 */
package com.melvonix.dhome.v2.utils.qr;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs the legacy camera for QRScanActivity: shows its preview on a surface and hands every
 * preview frame to the barcode detector. The camera is held in a Camera field, which
 * QRScanActivity finds by reflection to set the focus area.
 */
public class CameraSource {

    private final Context context;
    private final Detector<?> detector;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    /**
     * Frames per second; createCamera() multiplies this by 1000 to compare it with the camera's
     * fps ranges.
     */
    private float requestedFps = 30.0f;
    /**
     * Null leaves the camera's own mode. A mode the camera does not list is ignored without error.
     */
    private String flashMode;
    private String focusMode;

    private Camera camera;
    /**
     * Both are written by createCamera() and read by the preview callback. previewSize is the size
     * the camera accepted, and rotation is a quarter-turn count from 0 to 3.
     */
    private Camera.Size previewSize;
    private int rotation;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    public static class Builder {
        /**
         * build() makes no copy, so setters called after build() still change the returned source.
         */
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            if (context == null || detector == null) {
                throw new IllegalArgumentException("No context or detector supplied.");
            }
            cameraSource = new CameraSource(context, detector);
        }

        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        public Builder setFlashMode(String mode) {
            cameraSource.flashMode = mode;
            return this;
        }

        public Builder setFocusMode(String mode) {
            cameraSource.focusMode = mode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    /**
     * Opens the camera, starts its preview on the holder's surface and the frame feed to the
     * detector. Does nothing when the camera is already running.
     */
    public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        // A second start while running keeps the existing camera and its surface, and the new
        // holder is ignored.
        if (camera != null) {
            return this;
        }
        camera = createCamera();
        camera.setPreviewDisplay(surfaceHolder);
        camera.setPreviewCallback((data, cam) -> {
            // The Frame's width and height must match the buffer for the NV21 data to be read
            // correctly.
            if (data == null || previewSize == null) {
                return;
            }
            // ByteBuffer.wrap shares the camera's array instead of copying it. The rotation tells
            // the detector how to turn the image.
            Frame frame = new Frame.Builder()
                    .setImageData(ByteBuffer.wrap(data), previewSize.width, previewSize.height, ImageFormat.NV21)
                    .setRotation(rotation)
                    .build();
            detector.receiveFrame(frame);
        });
        camera.startPreview();
        return this;
    }

    /** Stops the preview and frees the camera; the source can be started again. */
    public synchronized void stop() {
        // The callback is cleared once the preview has stopped, so no frame comes from a camera
        // being released. A failed surface detach is only logged, so the camera is still released.
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            try {
                camera.setPreviewDisplay(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera.release();
            camera = null;
        }
    }

    /** Stops the camera and frees the detector. */
    public void release() {
        // The camera is freed before the detector, so the preview callback cannot hand a frame to
        // a released detector.
        stop();
        detector.release();
    }

    private Camera createCamera() throws IOException {
        // Takes the first camera whose facing matches. A value of -1 means none was found, and
        // that is thrown as an IOException from start().
        int cameraId = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera newCamera = Camera.open(cameraId);
        Camera.Parameters parameters = newCamera.getParameters();

        // The supported size closest to the requested one is used.
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null && !sizes.isEmpty()) {
            Camera.Size best = sizes.get(0);
            int bestDiff = Integer.MAX_VALUE;
            for (Camera.Size size : sizes) {
                // The score is the sum of the width and height gaps, and ties keep the earlier
                // size. For a 1024x768 request, 1280x720 scores 256+48=304 and beats 800x600,
                // which scores 224+168=392.
                int diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
            parameters.setPreviewSize(best.width, best.height);
        }

        // The supported fps range closest to the requested rate is used.
        int fps = (int) (requestedFps * 1000.0f);
        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges != null && !ranges.isEmpty()) {
            int[] best = ranges.get(0);
            int bestDiff = Integer.MAX_VALUE;
            for (int[] range : ranges) {
                int diff = Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) + Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < bestDiff) {
                    best = range;
                    bestDiff = diff;
                }
            }
            parameters.setPreviewFpsRange(best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);

        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusMode != null && focusModes != null && focusModes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashMode != null && flashModes != null && flashModes.contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }

        // Turn the preview and the frames to match the screen's rotation.
        int degrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: break;
        }
        int angle;
        int displayAngle;
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras mirror the preview, so the display takes the opposite turn. For
            // example, orientation 270 on an upright screen gives angle 270 and display angle 90.
            angle = (cameraInfo.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            // Back camera example: orientation 90 with the screen at ROTATION_90 gives
            // (90-90+360)%360 = 0, so frames need no turn. Adding 360 keeps the result
            // non-negative.
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        rotation = angle / 90;
        newCamera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);

        newCamera.setParameters(parameters);
        // The size is read back after setParameters so the frame size matches what the camera
        // actually uses.
        previewSize = newCamera.getParameters().getPreviewSize();
        return newCamera;
    }
}
