/*
 * Accepts file names that begin with tombstone_ and end with .native.xcrash, case-sensitively; for
 * example, tombstone_1.native.xcrash passes but tombstone_1.java.xcrash does not.
 */
package app.crash3;

import java.io.File;
import java.io.FilenameFilter;

import kotlin.text.StringsKt;

public final class TombstoneFilter implements FilenameFilter {

    public static final TombstoneFilter instance = new TombstoneFilter();

    @Override
    public final boolean accept(File file, String name) {
        return name != null
                && StringsKt.startsWith(name, "tombstone_", false)
                && StringsKt.endsWith(name, ".native.xcrash", false);
    }
}
