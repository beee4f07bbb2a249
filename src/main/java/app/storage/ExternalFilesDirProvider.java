/*
 * Supplies the app's external files directory path with a trailing separator, for use in a Kotlin
 * lazy.
 */
package app.storage;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.module.AppContext;

import java.io.File;


public final class ExternalFilesDirProvider
        extends Lambda
        implements Function0 {

    @Override
    public final Object invoke() {
        // getExternalFilesDir can return null when storage is unavailable, and concatenation then
        // yields "null/".
        return AppContext.getContext().getExternalFilesDir(null) + File.separator;
    }

    public static final ExternalFilesDirProvider INSTANCE = new ExternalFilesDirProvider();

    public ExternalFilesDirProvider() {
        // Arity zero, matching Function0.
        super(0);
    }
}
