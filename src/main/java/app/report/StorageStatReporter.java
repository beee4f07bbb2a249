/*
 * Gathers a one-off snapshot of the app's storage footprint and device hardware and sends it as a
 * single report event. A package-size query calls back through SizeListener, and
 * StorageInfoCallback then does all the work in one pass: it records the day of the report,
 * measures the app's directories, and reads free space on internal and external storage. It also
 * reads the CPU model, the core count and the highest CPU frequency, plus total memory, and puts
 * every value on the reporter before calling report(). The directory size helpers recurse over the
 * file tree. CachedSizeMeter lets several directory trees share one path-to-bytes cache during a
 * report.
 */
package app.report;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import app.log.GlobalLogger;
import app.prefs.AppPrefs;
import app.module.AppContext;
import app.util.CalendarUtils;
import util.CpuUtils;
import app.util.LogFileUtils;
import app.util.StorageUtils;
import v4.FeatureFlags;
import video.like.commonlib.stat.LikeBaseReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public final class StorageStatReporter extends LikeBaseReporter {
    public final String eventId = "0501010";
    private static final String TAG = "StorageStatReporter";
    public boolean reportingEnabled;

    /**
     * Sums the byte lengths of every file below a directory. listFiles() returns null for a plain
     * file or an unreadable directory, so both give 0. A directory whose canonical path differs
     * from its absolute path, such as a symlink, is skipped. So is any path containing
     * "splitcompat". Each subdirectory passes these checks again through the recursion. Example:
     * two files of 100 and 200 bytes plus a subdirectory holding 50 bytes gives 350.
     */
    public static long calcDirSize(File file) {
        long length = 0;
        final File[] files = file.listFiles();
        if (files == null) return 0;
        if (file.isDirectory()) {
            // skip directories whose canonical path differs from the absolute one (e.g. links)
            boolean isLink = false;
            try {
                // If resolving the canonical path throws, isLink stays false and the directory is
                // counted normally.
                isLink = !file.getCanonicalFile().equals(file.getAbsoluteFile());
            } catch (IOException e) {
                // treated as a regular directory
            }
            if (isLink) return 0;
            if (file.getAbsolutePath().contains("splitcompat")) return 0;
        }
        for (File subFile : files)
            length += subFile.isDirectory() ? calcDirSize(subFile) : subFile.length();
        return length;
    }

    public interface SizeListener {
        void onSizeComputed(long length);
    }

    /**
     * Builds a FileNode tree for dir and scans it through the shared meter. It stores the tree's
     * JSON in dest under "trees_" plus the field name, for example "trees_in_files_size", and
     * returns the node's size.
     */
    public static double recordTreeSize(StorageStatReporter r, String fieldName, File dir, HashMap<String, String> dest, CachedSizeMeter meter) throws JSONException {
        final FileNode node = new FileNode(fieldName, dir, 2, 10, true);
        node.scan(meter);
        dest.put("trees_".concat(fieldName), node.toJson().toString());
        return node.size;
    }

    @Override
    public final String getEventId() {
        return eventId;
    }

    /**
     * Receives the package size and then builds and sends the whole report in one call.
     */
    public static final class StorageInfoCallback implements SizeListener {
        private final StorageStatReporter reporter;

        public StorageInfoCallback(StorageStatReporter reporter) {
            this.reporter = reporter;
        }

        @Override
        public void onSizeComputed(long packageSizeInByte) {
            AppPrefs prefs = AppPrefs.instance;
            int today = CalendarUtils.getCurrentYearDay();
            // Stores today's day of the year first, so the date of the last storage report is
            // saved even if the measuring below fails.
            AppPrefs.lastStorageReportedPref.setValue(prefs, AppPrefs.properties[1], today);
            StorageStatReporter r = reporter;
            double packageSize = bytesToMb(packageSizeInByte);
            // -1 marks "not measured". The data directory plus the external files directory gives
            // the bytes the app occupies on disk; any throwable resets the value to -1.
            long usedStorageByte = -1;
            Context appContext = AppContext.getContext();
            if (appContext != null) {
                try {
                    String packageName = appContext.getPackageName();
                    if (!TextUtils.isEmpty(packageName)) {
                        File dataDir = new File("/data/data/" + packageName);
                        if (dataDir.exists()) {
                            long dataSize = calcDirSize(dataDir);
                            File extFilesDir = appContext.getExternalFilesDir(null);
                            usedStorageByte = dataSize + (extFilesDir != null && extFilesDir.exists() ? calcDirSize(extFilesDir) : 0);
                        }
                    }
                } catch (Throwable error) {
                    usedStorageByte = -1;
                }
            }
            // Negative results are reported as 0 bytes, unlike the size fields below, which keep
            // -1 when unavailable.
            if (usedStorageByte < 0) usedStorageByte = 0;
            // Each size below stays -1 (in MB) when external storage is not mounted or when an
            // exception stops collection partway.
            double sdCardSize = -1;
            double sdAvailableSize = -1;
            double internalUsableSize = -1;
            double internalFilesSize = -1;
            double internalCachesSize = -1;
            double externalFilesSize = -1;
            double externalCachesSize = -1;
            try {
                HashMap<String, String> fileSizesRecord = new HashMap<>();
                boolean externalStorageExist;
                try {
                    externalStorageExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                } catch (Throwable e) {
                    GlobalLogger.error(TAG, "externalStorageExist fail " + e);
                    externalStorageExist = false;
                }
                if (externalStorageExist) {
                    long sdCardSizeLong;
                    try {
                        int sdkInt = Build.VERSION.SDK_INT;
                        // From Android Q on, the app's own external files directory is measured
                        // instead of the storage root.
                        StatFs statFs = new StatFs(sdkInt >= Build.VERSION_CODES.Q ? AppContext.getContext().getExternalFilesDir(null).getAbsolutePath() : Environment.getExternalStorageDirectory().getPath());
                        long blockSize;
                        long blockCount;
                        // The long getters exist only from JELLY_BEAN_MR2; older versions use the
                        // int variants.
                        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            blockSize = statFs.getBlockSizeLong();
                            blockCount = statFs.getBlockCountLong();
                        } else {
                            blockSize = statFs.getBlockSize();
                            blockCount = statFs.getBlockCount();
                        }
                        // Capacity is block count times block size; a failure leaves -1, which
                        // bytesToMb turns into -1.0.
                        sdCardSizeLong = blockCount * blockSize;
                    } catch (Exception e) {
                        e.printStackTrace();
                        sdCardSizeLong = -1;
                    }
                    sdCardSize = bytesToMb(sdCardSizeLong);
                    sdAvailableSize = bytesToMb(StorageUtils.getExternalAvailableSize());
                }
                internalUsableSize = bytesToMb(StorageUtils.getDataAvailableSize());
                //获取内部存储相关文件夹大小总和
                Context context = AppContext.getContext();
                // One meter, and so one size cache, serves all four trees, so a path measured for
                // one tree is not walked again for another.
                CachedSizeMeter meter = new CachedSizeMeter(r, new HashMap<>());
                internalFilesSize = recordTreeSize(r, "in_files_size", context.getFilesDir(), fileSizesRecord, meter);
                internalCachesSize = recordTreeSize(r, "in_caches_size", context.getCacheDir(), fileSizesRecord, meter);

                //获取外部存储相关文件夹大小总和
                File extFileDir = context.getExternalFilesDir(null);
                if (extFileDir != null) {
                    externalFilesSize = recordTreeSize(r, "ex_files_size", extFileDir, fileSizesRecord, meter);
                }
                File extCacheDir = context.getExternalCacheDir();
                if (extCacheDir != null) {
                    externalCachesSize = recordTreeSize(r, "ex_caches_size", extCacheDir, fileSizesRecord, meter);
                }
            } catch (Exception e) {
                GlobalLogger.error(TAG, "reportStorageInfo()", e);
            }
            // The debug summary is written only when storageLogEnabled is false.
            if (!FeatureFlags.storageLogEnabled) {
                double usedStorageSize = bytesToMb(usedStorageByte);
                GlobalLogger.debug(TAG, "sdCardSize = " + sdCardSize + "MB,sdAvailableSize = " + sdAvailableSize + "MB,packageSize = " + packageSize + "MB,usedStorageSize = " + usedStorageSize + "MB,internalUsableSize = " + internalUsableSize + "MB,extranlFilesSize = " + externalFilesSize + "MB,extranlCachesSize = " + externalCachesSize + "MB,intranlFilesSize = " + internalFilesSize + "MB,intranlCachesSize = " + internalCachesSize + "MB");
            }
            r.with("package_size", packageSize);
            r.with("user_used_disk_size", usedStorageByte);
            r.with("internal_free_space", internalUsableSize);
            r.with("ex_card_capacity", sdCardSize);
            r.with("ex_card_free_space", sdAvailableSize);
            r.with("ex_files_size", externalFilesSize);
            r.with("ex_caches_size", externalCachesSize);
            r.with("in_files_size", internalFilesSize);
            r.with("in_caches_size", internalCachesSize);
            r.with("background", AppContext.isBackground);
            String cpuModel = Build.BRAND;
            String manufacturer = cpuModel != null ? cpuModel.toLowerCase() : null;
            // For huawei or honor brands (matched in lower case) Build.HARDWARE is used directly.
            // Other brands read /proc/cpuinfo.
            if (!TextUtils.isEmpty(manufacturer)
                    && ("huawei".equals(manufacturer) || "honor".equals(manufacturer))) {
                cpuModel = Build.HARDWARE;
            } else {
                // read the "Hardware" line of /proc/cpuinfo
                FileReader reader = null;
                BufferedReader bufferedReader = null;
                String hardware = null;
                try {
                    reader = new FileReader("/proc/cpuinfo");
                    bufferedReader = new BufferedReader(reader);
                    String line;
                    do {
                        line = bufferedReader.readLine();
                        // readLine() returns null at end of file. TextUtils.isEmpty treats null as
                        // empty, and the loop condition then ends the loop. Only the first
                        // "Hardware" line is used.
                        if (!TextUtils.isEmpty(line) && line.contains("Hardware")) {
                            String[] parts = line.split(" ");
                            if (parts != null && parts.length > 0) {
                                // Takes the last space-separated token in upper case: "Hardware :
                                // Qualcomm sm8150" gives "SM8150".
                                hardware = parts[parts.length - 1].trim().toUpperCase();
                            }
                            break;
                        }
                    } while (line != null);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    LogFileUtils.closeQuietly(bufferedReader);
                    LogFileUtils.closeQuietly(reader);
                }
                // If no Hardware line was found or it was empty, the board name is reported
                // instead.
                cpuModel = TextUtils.isEmpty(hardware) ? Build.BOARD : hardware;
            }
            r.with("cpu_mod", cpuModel);
            r.with("cpu_core", CpuUtils.coreCount());
            // The maximum frequency is kept in static CpuUtils fields, so the files are read only
            // once per process.
            if (!CpuUtils.maxFreqLoaded) {
                try {
                    for (int core = 0; core < CpuUtils.coreCount(); core++) {
                        File freqFile = new File("/sys/devices/system/cpu/cpu" + core + "/cpufreq/cpuinfo_max_freq");
                        if (freqFile.exists()) {
                            byte[] buffer = new byte[128];
                            FileInputStream stream = new FileInputStream(freqFile);
                            try {
                                stream.read(buffer);
                                int end;
                                // Counts the leading digits so that a trailing newline does not
                                // reach parseInt.
                                for (end = 0; Character.isDigit(buffer[end]) && end < 128; end++) {}
                                // value is in kHz
                                Integer freq = Integer.parseInt(new String(buffer, 0, end));
                                // Values are in kHz, so dividing by 1000 gives MHz: "2841600"
                                // gives 2841. The largest value across all cores is kept.
                                if (freq.intValue() / 1000 > CpuUtils.maxFreqMHz) {
                                    CpuUtils.maxFreqMHz = freq.intValue() / 1000;
                                }
                            } catch (NumberFormatException e) {
                                // unreadable value, skip this core
                            } finally {
                                stream.close();
                            }
                        }
                    }
                    // Still -1 means no per-core file gave a value, so the first 1024 bytes of
                    // /proc/cpuinfo are searched instead.
                    if (CpuUtils.maxFreqMHz == -1) {
                        // fall back to the "cpu MHz" entry of /proc/cpuinfo
                        FileInputStream stream = new FileInputStream("/proc/cpuinfo");
                        try {
                            byte[] buffer = new byte[1024];
                            int mhz = -1;
                            try {
                                int read = stream.read(buffer);
                                search:
                                for (int i = 0; i < read; i++) {
                                    byte b = buffer[i];
                                    // A line start is either the first byte of the buffer or the
                                    // byte after a newline. The inner loop matches "cpu MHz"
                                    // character by character from there.
                                    if (b == '\n' || i == 0) {
                                        if (b == '\n') {
                                            i++;
                                        }
                                        for (int j = i; j < read; j++) {
                                            int offset = j - i;
                                            if (buffer[j] != "cpu MHz".charAt(offset)) {
                                                break;
                                            }
                                            // Offset 6 means all seven characters of "cpu MHz"
                                            // matched. The number is then read starting at the
                                            // last matched byte.
                                            if (offset == 6) {
                                                mhz = CpuUtils.parseNumberAt(j, buffer);
                                                break search;
                                            }
                                        }
                                    }
                                }
                            } catch (IOException | NumberFormatException e) {
                                // keep -1
                            }
                            int khz = mhz * 1000;
                            if (khz > CpuUtils.maxFreqMHz) {
                                CpuUtils.maxFreqMHz = khz / 1000;
                            }
                        } finally {
                            stream.close();
                        }
                    }
                } catch (IOException e) {
                    // frequency stays unknown
                }
                // Set even when nothing could be read, so a failed lookup is not repeated on later
                // reports.
                CpuUtils.maxFreqLoaded = true;
            }
            r.with("cpu_max_fq", CpuUtils.maxFreqMHz);
            int totalMem;
            if (CpuUtils.totalMemLoaded) {
                totalMem = CpuUtils.totalMemMB;
            } else {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                ((ActivityManager) AppContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
                // totalMem is in bytes and is reported in whole MB: 3,917,000,000 bytes gives
                // 3735. The value is cached in CpuUtils like the frequency.
                totalMem = (int) (info.totalMem / 1024L / 1024L);
                CpuUtils.totalMemMB = totalMem;
                CpuUtils.totalMemLoaded = true;
            }
            r.with("total_mem", totalMem);
            // Sent only after every field has been set above.
            r.report();
        }
    }

    public StorageStatReporter() {
    }

    /**
     * Returns the total byte length of a file or directory tree. A null or missing path, an empty
     * directory, or an unlistable directory each give 0. Children that are neither file nor
     * directory count 0. Unlike calcDirSize, it does not skip links or "splitcompat" paths.
     */
    public static long sumFileLength(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        File[] list = file.listFiles();
        if (list == null || list.length == 0) {
            return 0;
        }
        long total = 0;
        for (File child : list) {
            long fileSize = child.isDirectory() ? sumFileLength(child) : child.isFile() ? child.length() : 0;
            total += fileSize;
        }
        return total;
    }

    /**
     * The result keeps the scale 0 of bytes, so it is whole megabytes rounded down: 1,572,864
     * bytes gives 1.0, and -1 gives -1.0.
     */
    public static double bytesToMb(long bytes) {
        return BigDecimal.valueOf(bytes).divide(BigDecimal.valueOf(1048576), RoundingMode.FLOOR).doubleValue();
    }

    /**
     * Measures directories for the FileNode trees, caching raw byte totals by absolute path.
     * Repeat queries for the same path return the cached bytes instead of walking the tree again.
     */
    public static final class CachedSizeMeter {
        private final StorageStatReporter reporter;
        private final Map<String, Long> sizeCache;

        public CachedSizeMeter(StorageStatReporter reporter, HashMap<String, Long> sizeCache) {
            this.reporter = reporter;
            this.sizeCache = sizeCache;
        }

        /**
         * The cache holds bytes, and each call converts them to whole MB through bytesToMb.
         */
        public double sizeInMb(File path) {
            Map<String, Long> sizeCache = this.sizeCache;
            String key = path.getAbsolutePath();
            Long cached = sizeCache.get(key);
            long length;
            if (cached != null) {
                length = cached;
            } else {
                length = sumFileLength(path);
                sizeCache.put(key, length);
            }
            return bytesToMb(length);
        }
    }
}
