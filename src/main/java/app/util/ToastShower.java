/*
 * Shows a toast of fixed text when run. How it is shown depends on whether the system is judged to
 * allow toasts, a result cached in ToastLayoutHelper.toastAllowedState. When toasts are allowed,
 * it shows a normal Toast, first patching its internal show callback by reflection on API 19 and
 * 25. When they are not allowed, it adds the toast's view to the WindowManager itself on older
 * APIs, or else shows that view in a non-cancelable Dialog over the current activity. Both of
 * these paths post a remover to the main handler after 2000 or 3500 ms.
 */
package app.util;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import app.module.AppContext;
import app.toast.DialogToastDismisser;
import app.toast.ToastCompat;
import app.toast.ToastLayoutHelper;
import app.toast.ToastRemover;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Toast.makeText needs a thread with a Looper, so this Runnable should run on such a thread, for
 * example through ThreadUtils.
 */
public final class ToastShower implements Runnable {
    public final CharSequence text;
    /**
     * The shown constructor always sets LENGTH_SHORT, so the removal delays below work out to 2000
     * ms.
     */
    public final int duration;

    @Override
    public final void run() {
        // toastAllowedState caches the check: 1 means system toasts are allowed and 0 means
        // blocked. Any other value triggers the check below, and this method never rechecks once
        // the value is 0 or 1.
        final int state = ToastLayoutHelper.toastAllowedState;
        boolean isToastSafe;
        if (state == 0) isToastSafe = false;
        else if (state != 1) {
            // update safety flag
            final Context context = AppContext.getContext();
            // From API 24 the answer comes straight from
            // NotificationManager.areNotificationsEnabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ToastLayoutHelper.toastAllowedState = ((NotificationManager) AppContext.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled() ? 1 : 0;
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                final ApplicationInfo appInfo = context.getApplicationInfo();
                final String pkg = context.getApplicationContext().getPackageName();
                final int uid = appInfo.uid;

                // Starts true, so any reflection failure caught below counts as allowed and the
                // cached state becomes 1.
                boolean isAppOpsGranted = true;
                try {
                    // checkOpNoThrow and OP_POST_NOTIFICATION are looked up reflectively. The op
                    // is read as a static field, so the argument passed to get is ignored.
                    final Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                    final Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow",
                            Integer.TYPE, Integer.TYPE, String.class);
                    final Integer op = (Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class);

                    final int value = (Integer) checkOpNoThrowMethod.invoke(appOps, op, uid, pkg);
                    isAppOpsGranted = (value == AppOpsManager.MODE_ALLOWED);
                } catch (final ClassNotFoundException
                        | NoSuchMethodException
                        | NoSuchFieldException
                        | InvocationTargetException
                        | IllegalAccessException
                        | RuntimeException ignored) {}

                ToastLayoutHelper.toastAllowedState = isAppOpsGranted ? 1 : 0;
            }
            else ToastLayoutHelper.toastAllowedState = 1;
            // Below API 19 the state was set to 1 with no check. On every path, the value just
            // cached decides which branch below runs.
            isToastSafe = ToastLayoutHelper.toastAllowedState == 1;
        }
        else isToastSafe = true;

        if (isToastSafe) {
            // basic toast
            final Toast toast = Toast.makeText(AppContext.getContext(), this.text, this.duration);

            // wrap toast callback
            if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) || (Build.VERSION_CODES.KITKAT == Build.VERSION.SDK_INT)) {
                // The toast's internal TN object is patched before show. First its mShow Runnable
                // is replaced with a RunnableWrapper, and only if that fails is the mCallback of
                // TN's Handler replaced with a HandlerCallbackWrapper.
                boolean isOk = false;
                try {
                    final Object mTN = ToastCompat.getFieldValue("mTN", toast);
                    if (mTN != null) {
                        final Object mShow = ToastCompat.getFieldValue("mShow", mTN);
                        if (mShow instanceof Runnable) {
                            isOk = ToastCompat.setFieldValue(mTN, "mShow", new ToastCompat.RunnableWrapper((Runnable) mShow));
                        }
                        if (!isOk) {
                            final Object mHandler = ToastCompat.getFieldValue("mHandler", mTN);
                            if (mHandler instanceof Handler) {
                                isOk = ToastCompat.setFieldValue(mHandler, "mCallback", new ToastCompat.HandlerCallbackWrapper((Handler) mHandler));
                            }
                        }
                        if (!isOk) Log.e("ToastCompat", "tryToHack error.");
                    }
                } catch (final Throwable t) {
                    // Any failure while patching is printed, and the toast is still shown
                    // unpatched.
                    t.printStackTrace();
                }
            }

            // show
            toast.show();
        }
        else {
            // basic toast
            final Toast toast = Toast.makeText(AppContext.getContext(), this.text, this.duration);
            // With no view there is nothing to place by hand, so the platform's own show is used
            // instead.
            if (toast.getView() == null) {
                toast.show();
                return;
            }
            final Context context = AppContext.getContext();

            // try to add the toast view to the window manager directly, except on MIUI
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1 && !ToastLayoutHelper.windowToastFailed) {
                // The ROM counts as matched if any one of the three properties is present, and a
                // match skips the window path.
                final Properties properties = RomUtils.Holder.INSTANCE.properties;
                final boolean isMiuiRom = properties.getProperty("ro.miui.ui.version.code", null) != null
                        || properties.getProperty("ro.miui.ui.version.name", null) != null
                        || properties.getProperty("ro.miui.internal.storage", null) != null;
                if (!isMiuiRom) {
                    final WindowManager windowManager = (WindowManager) AppContext.getSystemService(Context.WINDOW_SERVICE);
                    final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    ToastLayoutHelper.applyLayoutParams(context, toast, params);
                    // These fields are set after applyLayoutParams, so they override anything it
                    // wrote to type, title or package.
                    params.type = WindowManager.LayoutParams.TYPE_TOAST;
                    params.setTitle("Toast");
                    params.packageName = context.getPackageName();
                    try {
                        windowManager.addView(toast.getView(), params);
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                        // This latches windowToastFailed, so this and later toasts go to the dialog
                        // path instead.
                        ToastLayoutHelper.windowToastFailed = true;
                    }
                    // Reached only when addView succeeded, since a failure has just set the flag.
                    // The remover fires after 2000 ms for short toasts and 3500 ms for
                    // LENGTH_LONG.
                    if (!ToastLayoutHelper.windowToastFailed) {
                        ThreadUtils.postDelayed(
                                new ToastRemover(windowManager, toast),
                                toast.getDuration() != Toast.LENGTH_LONG ? 2000 : 3500
                        );
                        // Returning here keeps the dialog path below from showing the same toast a
                        // second time.
                        return;
                    }
                }
            }

            Log.d("ToastCompatV2", "show inner toast by dialog");
            final Activity activityContext = AppContext.currentActivity();
            // A Dialog needs the activity's window token. With a null or finishing activity, or a
            // decor view not yet attached, no toast is shown at all.
            final boolean isActivityUnavailable = (activityContext == null)
                    || activityContext.isFinishing()
                    || (activityContext.getWindow().getDecorView().getWindowToken() == null);
            if (isActivityUnavailable) {
                Log.e("ToastCompatV2", "activity is not valid");
                return;
            }
            final Dialog dialog = new Dialog(activityContext);
            dialog.setContentView(toast.getView());
            // It cannot be cancelled by touch or by back, so only the posted DialogToastDismisser
            // closes it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            // A transparent decor makes only the toast view visible, not a dialog frame.
            dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
            ToastLayoutHelper.applyLayoutParams(activityContext, toast, dialog.getWindow().getAttributes());
            try {
                dialog.show();
                // The dismisser is posted only after show returns. If show throws, the exception
                // is logged and no dismisser is queued.
                ThreadUtils.postDelayed(
                        new DialogToastDismisser(activityContext, dialog),
                        toast.getDuration() != Toast.LENGTH_LONG ? 2000 : 3500
                );
            } catch (Exception ignored) {
                Log.e("ToastCompatV2", "dialog toast show failed", ignored);
            }
        }
    }

    /**
     * Takes a String although the field is a CharSequence; the duration is always LENGTH_SHORT.
     */
    public ToastShower(String text) {
        this.text = text;
        this.duration = Toast.LENGTH_SHORT;
    }

}
