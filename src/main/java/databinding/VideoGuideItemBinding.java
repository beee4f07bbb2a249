/*
 * Plain holder of views that are already inflated and passed in; it does no inflating or lookups
 * itself.
 */
package databinding;

import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;

/**
 * Views of video_guide_item_layout. contentView is the loaded cover (img), errorView the
 * placeholder shown when the cover fails to load (imgCover).
 */
public final class VideoGuideItemBinding {
    public final FrameLayout root;
    public final CardView card;
    public final ImageView img;
    public final ImageView imgCover;
    public final ImageView imgPause;
    public final TextureView textureView;
    public final ImageView contentView;
    public final ImageView errorView;

    public VideoGuideItemBinding(FrameLayout root, CardView card, ImageView img, ImageView imgCover, ImageView imgPause, TextureView textureView) {
        this.root = root;
        this.card = card;
        this.img = img;
        this.imgCover = imgCover;
        this.imgPause = imgPause;
        this.textureView = textureView;
        // These are aliases, not extra views: contentView is img and errorView is imgCover, so any
        // change through one name shows through the other.
        this.contentView = img;
        this.errorView = imgCover;
    }
}
