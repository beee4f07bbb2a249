/*
 * Static helpers that read the package name and PackageInfo from the app context on every call,
 * with no caching. They also wrap closing, hashing and zipping so that failures are absorbed
 * instead of thrown.
 */
package app.util;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.module.AppContext;
import sg.bigo.sdk.stat.util.MD5Utils;

/**
 * Package facts and file helpers for the log and crash files.
 */
public final class LogFileUtils {

    private LogFileUtils() {
    }

    public static String getPackageName() {
        return AppContext.getContext().getPackageName();
    }

    /** Prefix of the log file names: the package name. */
    public static String getFilePrefix() {
        return getPackageName();
    }

    public static String getVersionName() {
        PackageInfo info = packageInfo();
        // Returns an empty string when the package info cannot be read or has no version name.
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode() {
        PackageInfo info = packageInfo();
        // Returns 0 on failure; versionCode is the int field that has been deprecated since API
        // 28.
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo packageInfo() {
        try {
            return AppContext.getContext().getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static String md5(String text) {
        return MD5Utils.md5(text);
    }

    /**
     * Null is ignored and a failing close is absorbed, so this can be called from finally blocks.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Zips the files of srcDir that the filter accepts (null: all) and whose names match nameRegex
     * (null or empty: all) into zipPath, each under entryPrefix/ (empty: at the top).
     */
    public static void zipDirectory(String srcDir, String zipPath, String entryPrefix, FileFilter filter, String nameRegex) {
        File[] files = new File(srcDir).listFiles();
        // null when srcDir is missing, is not a directory or cannot be listed; no zip is created
        // in that case.
        if (files == null) {
            return;
        }
        File zip = new File(zipPath);
        File parent = zip.getParentFile();
        if (parent != null) {
            // The result is ignored; if the directory cannot be created, opening the stream below
            // fails and is caught.
            parent.mkdirs();
        }
        // For example, a prefix of logs and a file named a.txt give the entry logs/a.txt, while a
        // null or empty prefix gives a.txt.
        String prefix = TextUtils.isEmpty(entryPrefix) ? "" : entryPrefix + "/";
        byte[] buffer = new byte[8192];
        // try-with-resources closes the archive even when a file fails, and any existing file at
        // zipPath is overwritten.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                // Subdirectories are skipped rather than walked, and the regex has to match the
                // whole file name, as String.matches requires.
                if (!file.isFile() || (filter != null && !filter.accept(file))
                        || (!TextUtils.isEmpty(nameRegex) && !file.getName().matches(nameRegex))) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                try (FileInputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
        } catch (Exception e) {
            // Any failure ends the zipping and is only printed; the method returns normally either
            // way and may leave a partial archive behind.
            e.printStackTrace();
        }
    }
}
