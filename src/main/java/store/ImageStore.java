/*
 * Turns a stream into a Bitmap, and writes bitmaps as PNG files in the app's cache directory,
 * found through the static App.context.
 */
package store;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.util.LogFileUtils;
import video.like.wallpaper.App;

/**
 * Decodes downloaded images and keeps them as files in the cache directory.
 */
public final class ImageStore {

    public Bitmap decode(InputStream input, ImageView imageView) {
        // The ImageView takes no part in decoding; decodeStream returns null for data it cannot
        // decode.
        return BitmapFactory.decodeStream(input);
    }

    /** A null bitmap is not saved. */
    public void save(Bitmap bitmap, String fileName) {
        // Also returns while App.context is still null, that is, before attachBaseContext has run.
        if (bitmap == null || App.context == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(App.context.getCacheDir(), fileName));
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs even when opening the file failed, so out may be null here.
            LogFileUtils.closeQuietly(out);
        }
    }
}
