/*
 * Runnable that dismisses a dialog only when the activity holding it can still show windows,
 * logging any failure instead of throwing.
 */
package app.toast;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

public final class DialogToastDismisser implements Runnable {

    public final Activity activity;
    public final Dialog dialog;

    public DialogToastDismisser(Activity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        Activity activity = this.activity;
        // Starts true and is cleared only when all three checks pass; the null test comes first so
        // the later calls never run on a null activity.
        boolean windowGone = true;
        // Only dismiss while the activity window is still alive.
        if (!(activity == null || this.activity.isFinishing() || this.activity.getWindow().getDecorView().getWindowToken() == null)) {
            windowGone = false;
        }
        if (!windowGone) {
            try {
                // Any exception from dismiss is logged under the ToastCompatV2 tag and the
                // runnable returns normally.
                this.dialog.dismiss();
            } catch (Exception e) {
                Log.e("ToastCompatV2", "dialog toast dismiss failed", e);
            }
        }
    }
}
