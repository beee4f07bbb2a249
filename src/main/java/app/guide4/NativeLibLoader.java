package app.guide4;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import app.module.AppContext;
import app.compat.ContextRecovery;
import app.config.NativeLoader;
import runtime.ParamChecks;

import java.lang.ref.Reference;
import java.util.NoSuchElementException;

/**
 * Loads native libraries by name, trying the application context first and the current activity
 * second.
 */
public final class NativeLibLoader implements sg.bigo.sdk.exchangekey.a_2.a_3 {
    @Override
    public final Context a() {
        // Throws instead of handing callers a null context.
        Context context = AppContext.getContext();
        ParamChecks.checkNotNull("getContext()", context);
        return context;
    }

    @Override
    public final void c() {
    }

    @Override
    public final void b(String[] names) {
        int index = 0;
        while (index < names.length) {
            String name;
            try {
                name = names[index++];
            } catch (ArrayIndexOutOfBoundsException unused) {
                throw new NoSuchElementException(unused.getMessage());
            }
            // Null or empty names are skipped without loading anything.
            if (TextUtils.isEmpty(name)) continue;
            UnsatisfiedLinkError throwable = null;
            try {
                Context context = AppContext.getContext();
                try {
                    NativeLoader.load(context, name);
                } catch (UnsatisfiedLinkError e) {
                    // One recovery attempt per context; a second failure falls through to the
                    // activity path.
                    ContextRecovery.recover(context);
                    NativeLoader.load(context, name);
                }
            } catch (UnsatisfiedLinkError t1) {
                // Retry with the current activity when loading with the application context failed
                try {
                    // The activity is held weakly and may already be gone; with none, the first
                    // error is kept.
                    Reference weakRef = AppContext.currentActivity;
                    Activity activity = weakRef != null ? (Activity) weakRef.get() : null;
                    if (activity != null) {
                        try {
                            NativeLoader.load(activity, name);
                        } catch (UnsatisfiedLinkError e3) {
                            ContextRecovery.recover(activity);
                            NativeLoader.load(activity, name);
                        }
                    } else {
                        throwable = t1;
                    }
                } catch (UnsatisfiedLinkError t3) {
                    throwable = t3;
                }
            }
            // Any unrecovered failure stops the remaining names, wrapped as an unchecked
            // exception.
            if (throwable != null) {
                throw new RuntimeException(throwable);
            }
        }
    }
}
