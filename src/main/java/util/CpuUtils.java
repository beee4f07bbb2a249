/*
 * Static store for CPU and memory facts. coreCount counts the cpu entries once and caches the
 * number, and parseNumberAt pulls an integer out of a byte buffer.
 */
package util;

import java.io.File;
import java.util.regex.Pattern;

/**
 * CPU facts kept for the storage report: core count, max frequency and total memory (the last two
 * are filled and flagged by the reporter).
 */
public final class CpuUtils {
    public static boolean maxFreqLoaded;
    /**
     * Starts at −1 until the reporter sets it.
     */
    public static int maxFreqMHz = -1;
    public static boolean totalMemLoaded;
    public static int totalMemMB;

    /**
     * Cached result; 0 means it has not been computed yet.
     */
    private static int coreCount;

    private CpuUtils() {
    }

    /** Number of cpuN entries in /sys/devices/system/cpu, else the JVM's processor count. */
    public static int coreCount() {
        if (coreCount <= 0) {
            final Pattern pattern = Pattern.compile("cpu[0-9]+");
            // list returns null when the directory cannot be read, for example on a non-Linux JVM.
            String[] names = new File("/sys/devices/system/cpu/").list((dir, name) -> pattern.matcher(name).matches());
            // Entries such as cpufreq or cpuidle fail the pattern, so only cpu0, cpu1 and so on
            // are counted.
            coreCount = names != null && names.length > 0 ? names.length : Runtime.getRuntime().availableProcessors();
        }
        return coreCount;
    }

    /** The number that starts at the first digit after index in buf; 0 when there is none. */
    public static int parseNumberAt(int index, byte[] buf) {
        int i = index;
        // Skips non-digits first. Example: for the bytes "MemTotal: 3921 kB" from index 0, it
        // skips to '3' and reads 3921.
        while (i < buf.length && !Character.isDigit(buf[i])) {
            i++;
        }
        int start = i;
        while (i < buf.length && Character.isDigit(buf[i])) {
            i++;
        }
        // A digit run too long for an int makes Integer.parseInt throw NumberFormatException.
        return i > start ? Integer.parseInt(new String(buf, start, i - start)) : 0;
    }
}
