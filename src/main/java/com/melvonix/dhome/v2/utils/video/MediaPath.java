package com.melvonix.dhome.v2.utils.video;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Turns a picked media Uri into a file path that can be uploaded.
 */
public class MediaPath {

    /**
     * A file Uri gives its own path; a content Uri gives the path the media store holds for it.
     * Throws when no path can be found, so callers can fall back to getFilePathFromURI.
     */
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                if (path != null) {
                    return path;
                }
            }
        }
        throw new IllegalArgumentException("No path for " + uri);
    }

    /**
     * Copies the content behind the Uri into the app's cache folder and returns the copy's path,
     * or null when the content cannot be copied in full.
     */
    public static String getFilePathFromURI(Context context, Uri uri) {
        File copy = new File(context.getCacheDir(), UUID.randomUUID().toString() + ".mp4");
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             OutputStream output = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } catch (Exception e) {
            e.printStackTrace();
            copy.delete();
            return null;
        }
        return copy.getAbsolutePath();
    }
}
