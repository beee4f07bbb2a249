/*
 * Static helpers for file copying, text writing and recursive deletion.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File copy, write and delete.
 */
public final class FileOps {

    private FileOps() {
    }

    /** Copies from over to (created or replaced); true when every byte was copied. */
    public static boolean copy(File from, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null) {
            // Missing parent directories are created first; if mkdirs fails, the FileOutputStream
            // below throws instead.
            parent.mkdirs();
        }
        long copied = 0;
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                copied += n;
            }
        }
        // Compares with the source's length after copying, so a source that changed size meanwhile
        // gives false; an empty source gives 0 == 0, which is true.
        return copied == from.length();
    }

    public static void writeFile(File file, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // Replaces any existing content; the text is always written as UTF-8, whatever the
            // platform default.
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Deletes the file, or the directory with everything in it. */
    public static boolean delete(File file) {
        // listFiles returns null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first because File.delete fails on a non-empty directory; their
                // results are ignored, and the last delete reports the outcome.
                delete(child);
            }
        }
        return file.delete();
    }
}
