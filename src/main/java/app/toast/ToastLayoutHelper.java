package app.toast;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import app.module.AppContext;

public final class ToastLayoutHelper {
    /**
     * Reset to -1 by the tracker below whenever every activity has stopped.
     */
    public static int toastAllowedState = -1;
    public static boolean windowToastFailed;

    static {
        // Runs once, when this class is first loaded.
        AppContext.registerActivityCallbacks(new ActivityLifecycleTracker() {
            @Override
            public final void onAllActivitiesStopped() {
                ToastLayoutHelper.toastAllowedState = -1;
            }
        });
    }

    public static void applyLayoutParams(Context context, Toast toast, WindowManager.LayoutParams outParams) {
        // -2 is WRAP_CONTENT for both dimensions. -3 is PixelFormat.TRANSLUCENT.
        outParams.height = -2;
        outParams.width = -2;
        outParams.format = -3;
        int anim = context.getResources().getIdentifier("Animation_Toast", "style", "android");
        // getIdentifier returns 0 when the style is not found, leaving the existing
        // windowAnimations.
        if (anim > 0) {
            outParams.windowAnimations = anim;
        }
        // Not focusable, not touchable, keep screen on.
        outParams.flags = 152;
        outParams.horizontalMargin = toast.getHorizontalMargin();
        outParams.verticalMargin = toast.getVerticalMargin();
        Configuration configuration = context.getResources().getConfiguration();
        // Resolves START/END against the layout direction, so the FILL checks below see absolute
        // bits.
        outParams.gravity = Gravity.getAbsoluteGravity(toast.getGravity(), configuration.getLayoutDirection());
        // 7 and 112 are FILL_HORIZONTAL and FILL_VERTICAL. A full fill stretches the window along
        // that axis.
        if ((outParams.gravity & 7) == 7) {
            outParams.horizontalWeight = 1.0f;
        }
        if ((outParams.gravity & 112) == 112) {
            outParams.verticalWeight = 1.0f;
        }
        outParams.x = toast.getXOffset();
        outParams.y = toast.getYOffset();
    }
}
