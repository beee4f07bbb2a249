package app.storage;

import a1.h_2;

import app.module.AppContext;

import java.io.File;

import func.a_2;

public final class ExternalFilesDirProvider
        extends h_2
        implements a_2 {

    @Override
    public final Object a() {
        // Ends with a separator, so callers append file names directly without adding a slash.
        return AppContext.getContext().getExternalFilesDir(null) + File.separator;
    }

    public static final ExternalFilesDirProvider INSTANCE = new ExternalFilesDirProvider();

    public ExternalFilesDirProvider() {
    }
}
