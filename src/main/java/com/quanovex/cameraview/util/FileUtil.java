/*
 * Copies a video into the shared gallery by inserting a MediaStore video row and writing the
 * file's bytes through the URI it returns.
 */
package com.quanovex.cameraview.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Puts a copy of the video into the gallery (DCIM/Camera), so that the gallery lists it.
     */
    public static void saveVideoToAlbum(Context context, String path) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        // From API 29 the MediaStore places the file using RELATIVE_PATH. Below that, the absolute
        // target path goes into DATA, and DCIM/Camera is created first.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera");
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
            dir.mkdirs();
            values.put(MediaStore.Video.Media.DATA, new File(dir, file.getName()).getPath());
        }
        Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        // A null URI means no row was inserted, and nothing is copied.
        if (uri == null) {
            return;
        }
        // Both streams are closed by try-with-resources. An IOException is printed, and the
        // inserted row is kept with whatever was written.
        try (InputStream in = new FileInputStream(file); OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int n;
            // Stops when read returns -1 at the end of the file.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
