/*
 * Acts as the sign SDK callback, providing the application context and loading native libraries
 * through SplitInstallHelper. loadLibraries walks the names and skips empty ones. For each name it
 * tries the application context and then the current activity, and at each step it refreshes app
 * info and retries once. A failure that survives both attempts is wrapped in a RuntimeException,
 * which stops the loop before any later names load.
 */
package app.guide4;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.module.AppContext;
import com.google.android.play.core.splitinstall.SplitInstallHelper;
import runtime.ParamChecks;

import java.lang.ref.Reference;
import java.util.NoSuchElementException;

import sg.bigo.sdk.exchangekey.SignCallbackHolder;

public final class NativeLibLoader implements SignCallbackHolder.SignCallback {
    @Override
    public final Context getContext() {
        Context context = AppContext.getContext();
        ParamChecks.checkNotNull("getContext()", context);
        return context;
    }

    @Override
    public final void initNative() {
    }

    @Override
    public final void loadLibraries(String[] names) {
        int index = 0;
        while (index < names.length) {
            String name;
            try {
                // The while test keeps the index in range, so this catch only maps an out-of-range
                // read to NoSuchElementException.
                name = names[index++];
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new NoSuchElementException(e.getMessage());
            }
            if (TextUtils.isEmpty(name)) continue;
            UnsatisfiedLinkError throwable = null;
            try {
                Context context = AppContext.getContext();
                try {
                    SplitInstallHelper.loadLibrary(context, name);
                } catch (UnsatisfiedLinkError e) {
                    // Refreshing app info lets libraries from newly installed splits be found on
                    // the second attempt.
                    SplitInstallHelper.updateAppInfo(context);
                    SplitInstallHelper.loadLibrary(context, name);
                }
            } catch (UnsatisfiedLinkError appContextError) {
                // Retry with the current activity when loading with the application context failed
                try {
                    Reference weakRef = AppContext.currentActivity;
                    // currentActivity is a reference that may be null or cleared, and either case
                    // counts as having no activity.
                    Activity activity = weakRef != null ? (Activity) weakRef.get() : null;
                    if (activity != null) {
                        try {
                            SplitInstallHelper.loadLibrary(activity, name);
                        } catch (UnsatisfiedLinkError e) {
                            SplitInstallHelper.updateAppInfo(activity);
                            SplitInstallHelper.loadLibrary(activity, name);
                        }
                    } else {
                        // With no live activity, the original application-context error is the one
                        // rethrown.
                        throwable = appContextError;
                    }
                } catch (UnsatisfiedLinkError activityError) {
                    throwable = activityError;
                }
            }
            if (throwable != null) {
                throw new RuntimeException(throwable);
            }
        }
    }
}
