/*
 * Supplies the shared external storage root path with a trailing separator, for use in a Kotlin
 * lazy.
 */
package app.storage;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import android.os.Environment;

import java.io.File;


public final class ExternalStorageDirProvider
        extends Lambda
        implements Function0 {

    @Override
    public final Object invoke() {
        // Concatenation turns the File into its path string.
        return Environment.getExternalStorageDirectory() + File.separator;
    }

    public static final ExternalStorageDirProvider INSTANCE = new ExternalStorageDirProvider();

    public ExternalStorageDirProvider() {
        // Arity zero, matching Function0.
        super(0);
    }
}
