/*
 * Works out the name once and caches it in a volatile field. Concurrent first calls may each
 * compute it, but they get the same value and the last write wins.
 */
package app.util;

import android.app.Application;
import android.os.Build;

import java.io.FileInputStream;

import app.module.AppContext;

/**
 * The current process's name (package name, with ":suffix" for a secondary process).
 */
public final class ProcessNameProvider {

    private static volatile String processName;

    private ProcessNameProvider() {
    }

    public static String getProcessName() {
        String name = processName;
        if (name == null) {
            // Application.getProcessName exists from API 28; older versions read this process's
            // kernel command line instead.
            name = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : readCmdline();
            if (name == null || name.isEmpty()) {
                // Falls back to the package name, so the result is never null or empty.
                name = AppContext.getContext().getPackageName();
            }
            processName = name;
        }
        return name;
    }

    public static boolean isMainProcess(String name) {
        // A secondary process named package:suffix does not equal the package name, so it is not
        // treated as main.
        return name != null && name.equals(AppContext.getContext().getPackageName());
    }

    private static String readCmdline() {
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buffer = new byte[256];
            int length = in.read(buffer);
            int end = 0;
            // cmdline holds NUL-separated arguments and the name is the bytes up to the first NUL.
            // A read of -1 leaves end at 0 and gives an empty string, and names longer than 256
            // bytes are cut at 256.
            while (end < length && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, end).trim();
        } catch (Exception e) {
            return null;
        }
    }
}
