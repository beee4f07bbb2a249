/*
 * Layout helpers: a shared full-size params object with zero margins, and a recursive check for a
 * running layout transition anywhere in a view tree.
 */
package app.view;

import android.animation.LayoutTransition;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils {
    /**
     * Shared instance: any change a caller makes affects every user.
     */
    public static final ViewGroup.MarginLayoutParams ZERO_MARGIN_PARAMS = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    static {
        ZERO_MARGIN_PARAMS.setMargins(0, 0, 0, 0);
    }

    /**
     * Depth-first walk that returns true at the first ViewGroup, the given one or any descendant,
     * whose LayoutTransition is mid-change. Plain views, and trees with no active transition, give
     * false.
     */
    public static boolean isLayoutChanging(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            LayoutTransition layoutTransition = viewGroup.getLayoutTransition();
            if (layoutTransition != null && layoutTransition.isChangingLayout()) {
                return true;
            }
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (isLayoutChanging(viewGroup.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
