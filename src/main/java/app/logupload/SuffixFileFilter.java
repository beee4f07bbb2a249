/*
 * Filters directory entries by name: directories always pass, and other entries pass only when the
 * name ends with suffix, the optional FileFilter accepts the file and the optional pattern
 * matches.
 */
package app.logupload;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public final class SuffixFileFilter implements FilenameFilter {
    public final FileFilter filter;
    public final Pattern pattern;
    public final String suffix;

    public SuffixFileFilter(String suffix, FileFilter fileFilter, Pattern pattern) {
        this.suffix = suffix;
        this.filter = fileFilter;
        this.pattern = pattern;
    }

    @Override
    public final boolean accept(File dir, String name) {
        File candidate = new File(dir, name);
        if (candidate.isDirectory()) {
            return true;
        } else if (name.endsWith(this.suffix)) {
            FileFilter fileFilter = this.filter;
            if (fileFilter == null || fileFilter.accept(candidate)) {
                Pattern pattern = this.pattern;
                // matches() needs the whole name to fit, so pattern "app_.*" accepts "app_1.log"
                // but rejects "old_app_1.log"; a null pattern skips the test.
                if (pattern == null || pattern.matcher(name).matches()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
