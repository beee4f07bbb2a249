/*
 * Fetches an image over HTTP with OkHttp, decodes it through one ImageStore and saves it to
 * another under a name built from the URL, and rounds bitmap corners on a Canvas. All three steps
 * read their settings from the shared ImageParams. downloadBitmap blocks on the network, so it
 * runs in the mode 0 background phase of ImageLoadTask.
 */
package app.imageloader;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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

import kotlin.text.StringsKt;

import java.io.InputStream;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class SimpleImageLoader {
    public final ImageStore decoder;
    public final ImageStore diskCache;
    public final ImageParams params;

    public SimpleImageLoader(ImageParams imageParams) {
        Intrinsics.checkNotNullParameter(imageParams, "params");
        this.params = imageParams;
        this.diskCache = new ImageStore();
        this.decoder = new ImageStore();
    }

    // Cache file name from the last two path segments of the URL
    public final String getFileName() {
        List parts = StringsKt.split(this.params.imageURL, new String[]{"/"}, false, 0);
        String name = this.params.imageURL;
        int size = parts.size();
        if (size >= 2) {
            name = ((String) parts.get(size - 2)) + "_" + ((String) parts.get(size - 1));
        }
        return name;
    }

    public final Bitmap downloadBitmap(ImageView imageView) {
        Request request = new SafeRequestBuilder().url(this.params.imageURL).build();
        OkHttpClient client = ComponentRegistry.get(HttpSender.class).getFastClient();
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            // execute() runs the call synchronously on the calling thread.
            Response response = client.newCall(request).execute();
            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    inputStream = responseBody.byteStream();
                } else {
                    inputStream = null;
                }
                if (inputStream != null) {
                    bitmap = this.decoder.decode(inputStream, imageView);
                }
                // The save happens before the caller rounds the bitmap, so the stored copy keeps
                // square corners; bitmap is still null here if the body was missing or decoding
                // produced nothing.
                this.diskCache.save(bitmap, getFileName());
                return bitmap;
            }
            // A non-success status is logged with the response message and yields null, which
            // makes the show phase leave the view untouched.
            LogFacade.error("SimpleImageLoader", "getNetImg error msg: " + response.message());
            response.close();
            return null;
        } catch (Exception e) {
            Log.e("SimpleImageLoader", "getNetImg -->", e);
        } finally {
            // Runs on every exit, including both early returns, and closes the body stream when
            // one was opened.
            LogFileUtils.closeQuietly(inputStream);
        }
        // Reached only after an exception; returns the decoded bitmap when the failure came after
        // decoding, for example during the save, and otherwise null.
        return bitmap;
    }

    public final Bitmap roundBitmap(Bitmap bitmap) {
        float roundPx = this.params.roundPx;
        // A radius of 0 or a null bitmap returns the input unchanged; any exception while drawing
        // also falls through to return the original.
        if (roundPx != 0.0f && bitmap != null) {
            try {
                Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(rounded);
                Paint paint = new Paint();
                Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                RectF rectF = new RectF(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()));
                paint.setAntiAlias(true);
                canvas.drawARGB(0, 0, 0, 0);
                // Only the mask's alpha matters under SRC_IN.
                paint.setColor(Color.BLACK);
                // Draws an anti-aliased rounded rectangle as the mask, with roundPx as both the x
                // and y radius; for a 100x100 bitmap and roundPx 10, each corner is cut to a
                // quarter circle of radius 10.
                canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
                // SRC_IN keeps source pixels only where the mask is opaque, so the bitmap drawn
                // next fills the rounded shape and the corners stay transparent.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);
                return rounded;
            } catch (Exception unused) {
            }
        }
        return bitmap;
    }
}
