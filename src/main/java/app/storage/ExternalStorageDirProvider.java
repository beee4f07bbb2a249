package app.storage;

import a1.h_2;

import android.os.Environment;

import java.io.File;

import func.a_2;

public final class ExternalStorageDirProvider
        extends h_2
        implements a_2 {

    @Override
    public final Object a() {
        // Shared external storage root with a trailing separator; callers append relative names as
        // they are.
        return Environment.getExternalStorageDirectory() + File.separator;
    }

    public static final ExternalStorageDirProvider INSTANCE = new ExternalStorageDirProvider();

    public ExternalStorageDirProvider() {
    }
}
