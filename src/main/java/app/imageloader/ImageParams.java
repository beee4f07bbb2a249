/*
 * Holds the options for one image load (corner radius, two placeholder ids, URL and callback),
 * with value-style equals, hashCode and toString over all five fields. Only imageURL and callback
 * can change after construction.
 */
package app.imageloader;

import kotlin.jvm.internal.Intrinsics;

public final class ImageParams {
    public final int emptyPlaceHolderId;
    public final int placeHolder;
    /**
     * Corner radius in pixels; 0 makes roundBitmap return the bitmap unchanged.
     */
    public final float roundPx;
    public String imageURL;
    public ImageCallback callback;

    public int hashCode() {
        // Combines the fields with the 31 multiplier in the order roundPx, emptyPlaceHolderId,
        // placeHolder, imageURL, callback; a null callback adds 0, and imageURL must be non-null
        // here. Because both mutable fields feed the hash, changing them while an instance is in a
        // hashed collection makes it unreachable there.
        return (((((((Float.floatToIntBits(this.roundPx) * 31) + this.emptyPlaceHolderId) * 31) + this.placeHolder) * 31) + this.imageURL.hashCode()) * 31) + (this.callback == null ? 0 : this.callback.hashCode());
    }

    public String toString() {
        return "ImageParams(roundPx=" + this.roundPx + ", emptyPlaceHolderId=" + this.emptyPlaceHolderId + ", placeHolder=" + this.placeHolder + ", imageURL=" + this.imageURL + ", callback=" + this.callback + ')';
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ImageParams)) {
            return false;
        }
        ImageParams imageParams = (ImageParams) obj;
        // Float.compare treats NaN as equal to NaN and 0.0f as different from -0.0f, which keeps
        // equals consistent with floatToIntBits in hashCode.
        if (Float.compare(this.roundPx, imageParams.roundPx) != 0) {
            return false;
        }
        if (this.emptyPlaceHolderId != imageParams.emptyPlaceHolderId) {
            return false;
        }
        if (this.placeHolder != imageParams.placeHolder) {
            return false;
        }
        if (!Intrinsics.areEqual(this.imageURL, imageParams.imageURL)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.callback, imageParams.callback)) {
            return false;
        }
        return true;
    }

    public ImageParams() {
        this(0);
    }

    /**
     * The int argument is ignored; every instance starts with radius 0, both placeholders at -1,
     * an empty URL and no callback.
     */
    public ImageParams(int unused) {
        this.roundPx = 0.0f;
        this.emptyPlaceHolderId = -1;
        this.placeHolder = -1;
        this.imageURL = "";
        this.callback = null;
    }
}
