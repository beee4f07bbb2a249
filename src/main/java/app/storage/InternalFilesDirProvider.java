package app.storage;

import a1.h_2;

import android.content.Context;

import app.module.AppContext;

import java.io.File;

import func.a_2;

public final class InternalFilesDirProvider
        extends h_2
        implements a_2 {

    @Override
    public final Object a() {
        Context context = AppContext.getContext();
        // App-private files directory plus a trailing separator, so a file name can be appended
        // directly.
        return context.getFilesDir() + File.separator;
    }

    public static final InternalFilesDirProvider INSTANCE = new InternalFilesDirProvider();

    public InternalFilesDirProvider() {
    }
}
