package app.imageloader;

import a1.g;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.widget.ImageView;

import app.core.init.ComponentRegistry;
import app.log.LogFacade;

import store.ImageStore;

import app.util.LogFileUtils;

import http.client.HttpSender;
import http.client.SafeRequestBuilder;

import text.ranges.h_2;

import java.io.InputStream;
import java.util.List;

import m1.d0_2;
import m1.f0_2;
import m1.w_2;
import m1.y_2;
import m1.z_2;

/**
 * Loads params.imageURL from the cache directory or the network, and optionally rounds the
 * corners.
 */
public final class SimpleImageLoader {
    public final ImageStore decoder;
    public final ImageStore diskCache;
    public final ImageParams params;

    public SimpleImageLoader(ImageParams imageParams) {
        g.f("params", imageParams);
        this.params = imageParams;
        this.diskCache = new ImageStore();
        this.decoder = new ImageStore();
    }

    // Cache file name from the last two path segments of the URL
    public final String getFileName() {
        List list = h_2.J0(this.params.imageURL, new String[]{"/"});
        String str = this.params.imageURL;
        int size = list.size();
        // For the list ["https:", "", "host", "a", "b.png"] this gives "a_b.png". With fewer than
        // two parts the whole URL is the name.
        if (size >= 2) {
            str = ((String) list.get(size - 2)) + "_" + ((String) list.get(size - 1));
        }
        return str;
    }

    /**
     * Returns null on a non-success status. An exception is logged, and the bitmap decoded so far,
     * or null, is returned.
     */
    public final Bitmap downloadBitmap(ImageView imageView) {
        z_2 request = new SafeRequestBuilder().url(this.params.imageURL).build();
        w_2 build = ((HttpSender) ComponentRegistry.get(HttpSender.class)).getFastClient();
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            d0_2 execute = y_2.d(build, request, false).b();
            if (execute.m()) {
                f0_2 responseBody = execute.h;
                if (responseBody != null) {
                    inputStream = responseBody.n().v();
                } else {
                    inputStream = null;
                }
                if (inputStream != null) {
                    bitmap = this.decoder.decode(inputStream, imageView);
                }
                // This is also reached with a null bitmap when the body or stream is missing.
                this.diskCache.save(bitmap, getFileName());
                return bitmap;
            }
            LogFacade.error("SimpleImageLoader", "getNetImg error msg: " + execute.e);
            return null;
        } catch (Exception e) {
            Log.e("SimpleImageLoader", "getNetImg -->", e);
        } finally {
            // The stream is closed on every path, including the early return on an error status.
            LogFileUtils.closeQuietly(inputStream);
        }
        return bitmap;
    }

    /**
     * Returns the input unchanged when roundPx is 0, the bitmap is null, or drawing throws.
     */
    public final Bitmap roundBitmap(Bitmap bitmap) {
        float roundPx = this.params.roundPx;
        if (((double) roundPx) != 0.0d && bitmap != null) {
            try {
                Bitmap createBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(createBitmap);
                Paint paint = new Paint();
                Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
                paint.setAntiAlias(true);
                // Starts from a fully transparent canvas so the corners outside the mask stay
                // clear.
                canvas.drawARGB(0, 0, 0, 0);
                // Opaque black (0xFF000000). Only the mask's alpha matters under SRC_IN.
                paint.setColor(-16777216);
                canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
                // SRC_IN keeps the image only where the rounded rect was drawn, so the mask must
                // be drawn before the image.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);
                return createBitmap;
            } catch (Exception unused) {
            }
        }
        return bitmap;
    }
}
