/*
 * Accepts files modified within one day either side of now.
 */
package app.lorridex;

import android.text.format.DateUtils;

import java.io.File;
import java.io.FileFilter;

/**
 * Only match files whose last modification time is within 24h of now.
 * <p>
 * 只匹配最后修改时间与当前时间相差不超过 24 小时的文件。
 */
public final class RecentFileFilter implements FileFilter {

    @Override
    public final boolean accept(File file) {
        long now = System.currentTimeMillis();
        // Math.abs also accepts timestamps up to a day in the future. A missing file reports 0 and
        // is rejected.
        return Math.abs(file.lastModified() - now) <= DateUtils.DAY_IN_MILLIS;
    }
}
