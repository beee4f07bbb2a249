/*
 * Lazy singleton built with the holder idiom: INSTANCE is created when Holder is first used, and
 * the JVM runs that class initialization only once, even with concurrent callers.
 */
package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The system build properties (/system/build.prop), read once; empty when the file cannot be read.
 */
public final class RomUtils {

    public final Properties properties = new Properties();

    private RomUtils() {
        InputStream input = null;
        try {
            input = new FileInputStream(new File("/system/build.prop"));
            // Read and security errors are absorbed, which leaves whatever was loaded before the
            // error, possibly nothing.
            properties.load(input);
        } catch (IOException | SecurityException ignored) {
        } finally {
            LogFileUtils.closeQuietly(input);
        }
    }

    public static final class Holder {
        public static final RomUtils INSTANCE = new RomUtils();
    }
}
