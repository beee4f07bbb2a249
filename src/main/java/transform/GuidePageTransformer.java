/*
 * Scales each page by its distance from the centre position.
 */
package transform;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Shrinks the pages beside the current one, down to 90 % one page away.
 */
public final class GuidePageTransformer implements ViewPager2.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        // Example: position 0.5 gives 1 − 0.05 = 0.95; the distance is capped at 1, so pages
        // further away stay at 0.9.
        float scale = 1.0f - 0.1f * Math.min(1.0f, Math.abs(position));
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
