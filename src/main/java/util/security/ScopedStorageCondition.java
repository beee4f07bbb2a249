/*
 * Reports whether scoped storage applies: true only on Android 10 or later when the app is not
 * running with legacy external storage.
 */
package util.security;

import android.os.Build;
import android.os.Environment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ScopedStorageCondition extends Lambda<Boolean> implements Function0<Boolean> {

    public static final ScopedStorageCondition INSTANCE = new ScopedStorageCondition();

    public ScopedStorageCondition() {
        super(0);
    }

    @Override
    public final Boolean invoke() {
        // The SDK check short-circuits first, so isExternalStorageLegacy, added in API 29, is
        // never called on older releases.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy());
    }
}
