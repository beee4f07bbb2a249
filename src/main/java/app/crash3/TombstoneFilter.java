package app.crash3;

import java.io.File;
import java.io.FilenameFilter;

public final class TombstoneFilter implements FilenameFilter {

    public static final TombstoneFilter instance = new TombstoneFilter();

    @Override
    public final boolean accept(File file, String name) {
        // Null names are rejected before the name checks run.
        return name != null
                && i1.f_2.z0(name, "tombstone_")
                && i1.f_2.v0(name, ".native.xcrash");
    }
}
