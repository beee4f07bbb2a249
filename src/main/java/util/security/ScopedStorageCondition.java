package util.security;

import a1.h_2;

import android.os.Build;
import android.os.Environment;

import func.a_2;

public final class ScopedStorageCondition extends h_2 implements a_2 {

    public static final ScopedStorageCondition INSTANCE = new ScopedStorageCondition();

    @Override
    public final Object a() {
        return (Build.VERSION.SDK_INT >= 29 && !Environment.isExternalStorageLegacy());
    }
}
