/*
 * Reports free bytes on external storage and on the internal data partition using StatFs, and
 * whether external storage is mounted. Each size is block size times available blocks, read
 * through the long getters from API 18 and the int getters before that.
 */
package app.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import app.module.AppContext;

public final class StorageUtils {
    
    public static long getExternalAvailableSize() {
        try {
            StatFs stat;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the app's own external files directory is measured, not the shared
                // storage root. If getExternalFilesDir returns null, the resulting exception is
                // caught and -1 is returned.
                stat = new StatFs(AppContext.getContext().getExternalFilesDir(null).getAbsolutePath());
            } else {
                //noinspection deprecation
                stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
            }
            long blockSize;
            long availableBlocks;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            } else {
                //noinspection deprecation
                blockSize = stat.getBlockSize();
                //noinspection deprecation
                availableBlocks = stat.getAvailableBlocks();
            }
            // Example: 4096-byte blocks with 500000 available give 2048000000 bytes. Both operands
            // are long, so the product cannot wrap at the int limit.
            return blockSize * availableBlocks;
        } catch (Exception e) {
            e.printStackTrace();
            // -1 marks any failure, so callers can tell it apart from a real zero.
            return -1;
        }
    }
    
    public static long getDataAvailableSize() {
        // Unlike the external variant, nothing here is caught, so a StatFs failure reaches the
        // caller.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // The pre-18 branch casts to long before multiplying. 4096 * 1000000 is 4096000000, above
        // Integer.MAX_VALUE, and would wrap if multiplied as int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } else {
            //noinspection deprecation
            return (long) stat.getBlockSize() * stat.getAvailableBlocks();
        }
    }
    
    public static boolean isExternalStorageMounted() {
        try {
            String state = Environment.getExternalStorageState();
            // Only the mounted state counts; read-only and every other state yield false, as does
            // an exception.
            return state.equalsIgnoreCase(Environment.MEDIA_MOUNTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
}
