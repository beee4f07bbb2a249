/*
 * Stand-in for Mars xlog's appender (com.tencent.mars.xlog.Xlog), whose native library cannot be had
 * here: writes each line as plain text to <logDir>/<namePrefix>_<yyyyMMdd>.xlog, the files the app's
 * log upload collects. Levels: 0 verbose, 1 debug, 2 info, 3 warning, 4 error, 5 fatal.
 */
package com.tencent.mars.xlog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog implements Log.LogImp {

    private static final String LEVELS = "VDIWEF";

    private static int level;
    private static String logDir;
    private static String namePrefix;
    private static boolean console;

    /**
     * Mars xlog's native appender uses mode for sync or async writing and cacheDir and cacheDays
     * for its log cache; this stub ignores all three and keeps only the level, folder and prefix.
     */
    public static synchronized void appenderOpen(int level, int mode, String cacheDir, String logDir,
                                                 String namePrefix, int cacheDays) {
        Xlog.level = level;
        Xlog.logDir = logDir;
        Xlog.namePrefix = namePrefix;
        new File(logDir).mkdirs();
    }

    public static synchronized void setConsoleLogOpen(boolean open) {
        console = open;
    }

    private static synchronized void write(int lineLevel, String tag, String msg) {
        if (logDir == null || lineLevel < level) {
            return;
        }
        Date now = new Date();
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now) + " "
                + LEVELS.charAt(lineLevel) + "/" + tag + ": " + msg + "\n";
        if (console) {
            System.out.print(line);
        }
        File file = new File(logDir, namePrefix + "_" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".xlog");
        try (OutputStream out = new FileOutputStream(file, true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void logV(String tag, String msg) {
        write(0, tag, msg);
    }

    @Override
    public void logD(String tag, String msg) {
        write(1, tag, msg);
    }

    @Override
    public void logI(String tag, String msg) {
        write(2, tag, msg);
    }

    @Override
    public void logW(String tag, String msg) {
        write(3, tag, msg);
    }

    @Override
    public void logE(String tag, String msg) {
        write(4, tag, msg);
    }

    @Override
    public void logF(String tag, String msg) {
        write(5, tag, msg);
    }

    @Override
    public void appenderFlush(boolean isSync) {
        // every line is written through at once
    }
}
