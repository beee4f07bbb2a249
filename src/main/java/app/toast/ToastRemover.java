/*
 * Runnable that removes a toast's current view from the given WindowManager.
 */
package app.toast;

import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

public final class ToastRemover implements Runnable {

    public final WindowManager windowManager;
    public final Toast toast;

    public ToastRemover(WindowManager windowManager, Toast toast) {
        this.windowManager = windowManager;
        this.toast = toast;
    }

    @Override
    public final void run() {
        View nextView = this.toast.getView();
        // getView is read at run time, so the view removed is the one the toast holds then;
        // removeView throws IllegalArgumentException if that view is not attached to this manager.
        this.windowManager.removeView(nextView);
    }
}
