/*
 * Fills WindowManager layout parameters so a toast's view can be shown as its own window with the
 * toast's size, gravity, margins and offsets. It also keeps a static toastAllowedState that a
 * lifecycle tracker resets whenever every activity has stopped.
 */
package app.toast;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import app.module.AppContext;

public final class ToastLayoutHelper {
    /**
     * Starts at -1, and the tracker registered below sets it back to -1 when all activities stop.
     */
    public static int toastAllowedState = -1;
    public static boolean windowToastFailed;

    static {
        // Registered once, when the class is first initialised; the anonymous subclass overrides
        // onAllActivitiesStopped.
        AppContext.registerActivityCallbacks(new ActivityLifecycleTracker() {
            @Override
            public final void onAllActivitiesStopped() {
                ToastLayoutHelper.toastAllowedState = -1;
            }
        });
    }

    public static void applyLayoutParams(Context context, Toast toast, WindowManager.LayoutParams outParams) {
        outParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        outParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        outParams.format = PixelFormat.TRANSLUCENT;
        // getIdentifier returns 0 when the platform style is absent, and windowAnimations is then
        // left as it was.
        int anim = context.getResources().getIdentifier("Animation_Toast", "style", "android");
        if (anim > 0) {
            outParams.windowAnimations = anim;
        }
        // The window takes neither touches nor focus, so input keeps going to the window below
        // while the toast shows.
        outParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        outParams.horizontalMargin = toast.getHorizontalMargin();
        outParams.verticalMargin = toast.getVerticalMargin();
        Configuration configuration = context.getResources().getConfiguration();
        // Converts relative START and END gravity to LEFT and RIGHT for the current layout
        // direction, so the masks below see absolute bits.
        outParams.gravity = Gravity.getAbsoluteGravity(toast.getGravity(), configuration.getLayoutDirection());
        // A full fill stretches the window along that axis.
        if ((outParams.gravity & Gravity.FILL_HORIZONTAL) == Gravity.FILL_HORIZONTAL) {
            outParams.horizontalWeight = 1.0f;
        }
        // The test needs every FILL_VERTICAL bit, so TOP, BOTTOM or CENTER_VERTICAL alone leaves
        // verticalWeight unset.
        if ((outParams.gravity & Gravity.FILL_VERTICAL) == Gravity.FILL_VERTICAL) {
            outParams.verticalWeight = 1.0f;
        }
        outParams.x = toast.getXOffset();
        outParams.y = toast.getYOffset();
    }
}
