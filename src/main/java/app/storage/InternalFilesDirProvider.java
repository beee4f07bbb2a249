/*
 * Supplies the app's internal files directory path with a trailing separator, for use in a Kotlin
 * lazy.
 */
package app.storage;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import android.content.Context;

import app.module.AppContext;

import java.io.File;


public final class InternalFilesDirProvider
        extends Lambda
        implements Function0 {

    @Override
    public final Object invoke() {
        // AppContext must already be set up when the lazy is first read, or this call fails.
        Context context = AppContext.getContext();
        return context.getFilesDir() + File.separator;
    }

    public static final InternalFilesDirProvider INSTANCE = new InternalFilesDirProvider();

    public InternalFilesDirProvider() {
        // Arity zero, matching Function0.
        super(0);
    }
}
