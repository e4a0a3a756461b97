/*
 * Stand-in for ImagePicker 2.x (com.esafirm.android:image-picker), which no registry reachable
 * here serves. It hands the pick to the device's own picker (ACTION_GET_CONTENT, images and,
 * with includeVideo, videos; several when multi() and a limit above one) and hands the picked
 * items back as Images whose path is a readable file: file: Uris as they are, content: Uris
 * copied into the app's cache. Result code and Intent work as in the library: a caller checks
 * shouldHandle(requestCode, resultCode, data) in onActivityResult and reads getImages(data).
 * Settings that only style the library's own screens (folder mode, toolbar titles and colour,
 * camera tile, directory, theme, logging) are taken and ignored. Only the members that the app
 * calls are here.
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {
    /** The request code of the picker, as in the library. */
    public static final int RC_IMAGE_PICKER = 553;
    /** The library's result extra: a list of Images. Read first when present. */
    public static final String EXTRA_SELECTED_IMAGES = "selectedImages";

    private static Context appContext;
    private static int lastLimit = Integer.MAX_VALUE;

    private final Activity activity;
    private boolean multi;
    private int limit = Integer.MAX_VALUE;
    private boolean includeVideo;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        appContext = activity.getApplicationContext();
        return new ImagePicker(activity);
    }

    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker toolbarFolderTitle(String title) {
        return this;
    }

    public ImagePicker toolbarImageTitle(String title) {
        return this;
    }

    public ImagePicker toolbarArrowColor(int color) {
        return this;
    }

    public ImagePicker multi() {
        multi = true;
        return this;
    }

    public ImagePicker limit(int count) {
        limit = count;
        return this;
    }

    public ImagePicker showCamera(boolean show) {
        return this;
    }

    public ImagePicker imageDirectory(String directory) {
        return this;
    }

    public ImagePicker theme(int theme) {
        return this;
    }

    public ImagePicker enableLog(boolean enable) {
        return this;
    }

    public ImagePicker includeVideo(boolean include) {
        includeVideo = include;
        return this;
    }

    public void start() {
        lastLimit = multi ? limit : 1;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (includeVideo) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        } else {
            intent.setType("image/*");
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, lastLimit > 1);
        activity.startActivityForResult(intent, RC_IMAGE_PICKER);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    /** The picked items, at most the limit; null without a result. */
    public static List<Image> getImages(Intent data) {
        if (data == null) {
            return null;
        }
        ArrayList<Image> given = data.getParcelableArrayListExtra(EXTRA_SELECTED_IMAGES);
        if (given != null) {
            return given;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        List<Image> images = new ArrayList<>();
        for (int i = 0; i < uris.size() && images.size() < lastLimit; i++) {
            Image image = toImage(uris.get(i), i);
            if (image != null) {
                images.add(image);
            }
        }
        return images;
    }

    private static Image toImage(Uri uri, int index) {
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            return new Image(index, file.getName(), file.getAbsolutePath());
        }
        if (appContext == null) {
            return null;
        }
        String name = displayName(uri);
        if (name == null) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(appContext.getContentResolver().getType(uri));
            name = "picked" + (extension == null ? "" : "." + extension);
        }
        File file = new File(new File(appContext.getCacheDir(), "imagepicker"), System.currentTimeMillis() + "_" + index + "_" + name);
        file.getParentFile().mkdirs();
        try (InputStream in = appContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            file.delete();
            return null;
        }
        return new Image(index, name, file.getAbsolutePath());
    }

    private static String displayName(Uri uri) {
        try (Cursor cursor = appContext.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return new File(cursor.getString(0)).getName();
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
