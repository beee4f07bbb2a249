/*
 * Loads a bitmap for an ImageView in two phases that share one Ref.ObjectRef. A mode 0 task reads
 * the cached file or downloads the image, rounds the result, then posts a mode 1 task through
 * ThreadUtils.post that reports success and sets the image. The ObjectRef is the only state passed
 * between the phases, so both tasks must be built with the same instance. Errors in the first
 * phase are logged and posted as a GuideDispatchTask, and the second phase is posted anyway.
 */
package app.imageloader;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import app.guide3.GuideDispatchTask;
import app.util.ThreadUtils;

import java.io.File;

import video.like.wallpaper.App;

public final class ImageLoadTask implements Runnable {

    // 0 loads the bitmap in the background, any other value shows it
    public final int mode;

    /**
     * Holder shared by both phases; if it is still null after loading, nothing is shown and no
     * callback fires.
     */
    public final Ref.ObjectRef bitmapRef;

    public final SimpleImageLoader loader;

    public final ImageView imageView;

    public ImageLoadTask(Ref.ObjectRef bitmapRef, SimpleImageLoader loader, ImageView imageView, int mode) {
        this.mode = mode;
        this.bitmapRef = bitmapRef;
        this.loader = loader;
        this.imageView = imageView;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        ImageView imageView = this.imageView;
        SimpleImageLoader loader = this.loader;
        Ref.ObjectRef bitmapRef = this.bitmapRef;
        switch (mode) {
            case 0:
                Intrinsics.checkNotNullParameter(bitmapRef, "$bitmap");
                Intrinsics.checkNotNullParameter(loader, "this$0");
                Intrinsics.checkNotNullParameter(imageView, "$imageView");
                try {
                    String fileName = loader.getFileName();
                    Intrinsics.checkNotNullParameter(fileName, "name");
                    Context context = App.context;
                    Bitmap bitmap = null;
                    if (context != null) {
                        File file = new File(context.getCacheDir(), fileName);
                        // File.length() also returns 0 for a file that does not exist, so both a
                        // missing and an empty cache file fall through to the download.
                        if (file.length() > 0) {
                            bitmap = BitmapFactory.decodeFile(file.getPath());
                        }
                        // BitmapFactory.decodeFile returns null when the file cannot be decoded,
                        // which also sends this path to the download below.
                        bitmapRef.element = bitmap;
                        if (bitmapRef.element == null) {
                            bitmapRef.element = loader.downloadBitmap(imageView);
                        }
                        Object value = bitmapRef.element;
                        if (value != null) {
                            // Rounding runs on every load, cache hits included, because
                            // downloadBitmap saves the bitmap before this step.
                            bitmapRef.element = loader.roundBitmap((Bitmap) value);
                        }
                    } else {
                        // The Kotlin helper throws UninitializedPropertyAccessException, a
                        // RuntimeException, so the catch below logs it and posts it like any other
                        // load failure.
                        Intrinsics.throwUninitializedPropertyAccessException("context");
                        throw null;
                    }
                } catch (Exception e) {
                    Log.e("SimpleImageLoader", "Load image error", e);
                    // The error is posted separately, and the show phase below still runs with
                    // whatever bitmapRef.element holds.
                    ThreadUtils.post(new GuideDispatchTask(loader, e, 1));
                }
                // This is posted even after a failure, because the show phase does nothing when
                // bitmapRef.element is null.
                ThreadUtils.post(new ImageLoadTask(bitmapRef, loader, imageView, 1));
                return;
            default:
                Intrinsics.checkNotNullParameter(bitmapRef, "$bitmap");
                Intrinsics.checkNotNullParameter(loader, "this$0");
                Intrinsics.checkNotNullParameter(imageView, "$imageView");
                // onSuccess runs before setImageBitmap, so the callback fires while the view still
                // holds its previous content.
                if (bitmapRef.element != null) {
                    ImageCallback imageCallback = loader.params.callback;
                    if (imageCallback != null) {
                        imageCallback.onSuccess();
                    }
                    imageView.setImageBitmap((Bitmap) bitmapRef.element);
                }
                return;
        }
    }
}
