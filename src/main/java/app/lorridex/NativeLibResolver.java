/*
 * Finds which libraries bundled in the app's native library directory appear in stack-trace style
 * text. pickNativeLib picks one library name from a block of lines and formatFrames compacts one
 * line; both check names through isNativeLibPresent, which caches the directory listing in a
 * static set on first success.
 */
package app.lorridex;

import android.text.TextUtils;

import app.module.AppContext;

import java.io.File;
import java.util.HashSet;
import java.util.regex.Pattern;

public final class NativeLibResolver {
    public static final transient StringBuilder tagBuilder;
    /**
     * Output buffer shared by all formatFrames calls.
     */
    public static final transient StringBuilder nameBuilder;
    /**
     * Directory entries cached by isNativeLibPresent; null until a listing succeeds.
     */
    public static HashSet nativeLibNames;

    static {
        tagBuilder = new StringBuilder(512);
        nameBuilder = new StringBuilder(64);
    }

    /**
     * Scans from the first line when fromStart is true, else from the last, and returns the first
     * bundled library; "system" if none, "" for empty text or any exception. Example: lines "pc 01
     * /data/lib/libfoo.so" and "pc 02 /lib/libc.so" give "libfoo.so" either way when only
     * libfoo.so is bundled.
     */
    public static String pickNativeLib(boolean fromStart, final String text) {
        try {
            if (TextUtils.isEmpty(text)) {
                return "";
            }
            final String[] lines = text.split("\n");
            if (lines.length == 0) {
                return "";
            }

            if (fromStart) {
                int i = 0;
                for (; i < lines.length; i++) {
                    String soName = extractSoName(lines[i]);
                    // The shared C++ runtime is never returned, even if bundled.
                    if ("libc++_shared.so".equals(soName)) {
                        continue;
                    }
                    if (isNativeLibPresent(soName)) {
                        return soName;
                    }
                }
            } else {
                int j = lines.length - 1;
                for (; j >= 0; j--) {
                    String soName = extractSoName(lines[j]);
                    if ("libc++_shared.so".equals(soName)) {
                        continue;
                    }
                    if (isNativeLibPresent(soName)) {
                        return soName;
                    }
                }
            }
            return "system";
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns the first token ending in ".so" minus its directory part; with no '/', lastIndexOf
     * gives -1 and the whole token stays.
     */
    public static String extractSoName(String line) {
        if (TextUtils.isEmpty(line)) {
            return "";
        }
        String[] tokens = line.split(" ");
        if (tokens.length == 0) {
            return "";
        }
        for (String part : tokens) {
            if (part.endsWith(".so")) {
                return part.substring(part.lastIndexOf("/") + 1);
            }
        }
        return "";
    }

    /**
     * Concatenates library and .oat file names and parenthesised symbols stripped of digits and
     * '+', adding "$" if anything was kept. The last hex token goes before each later bundled
     * library, since it is never cleared. Example: "00ab12 /lib/libfoo.so (Foo+12)" gives "00ab12
     * libfoo.so(Foo)$" when libfoo.so is bundled.
     */
    public static String formatFrames(final String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        final String[] tokens = text.split(" ");
        if (tokens.length == 0) {
            return "";
        }
        final StringBuilder nameBuilder = NativeLibResolver.nameBuilder;
        int i = 0;
        nameBuilder.setLength(0);
        String address = "";
        while (i < tokens.length) {
            final String element = tokens[i];
            String name;
            i++;
            // hex tokens are addresses, written before the next bundled library name
            if (element.matches("^[A-Fa-f0-9]+$")) {
                address = element;
                continue;
            }
            if (!element.endsWith(".so") && !element.endsWith(".oat")) {
                if (!element.startsWith("(") || !element.endsWith(")")) {
                    continue;
                }
                name = Pattern.compile("[\\d]").matcher(element).replaceAll("").replace("+", "");
            } else {
                name = element.substring(element.lastIndexOf("/") + 1);
                if (isNativeLibPresent(name) && !TextUtils.isEmpty(address)) {
                    nameBuilder.append(address).append(" ");
                }
            }
            nameBuilder.append(name);
        }
        if (nameBuilder.length() > 0) {
            nameBuilder.append("$");
        }
        return nameBuilder.toString();
    }

    /**
     * If the directory can't be listed the cache stays null, false is returned, and the next call
     * lists it again.
     */
    public static boolean isNativeLibPresent(final String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        if (NativeLibResolver.nativeLibNames == null) {
            String[] list;
            if ((list = new File(AppContext.getContext().getApplicationInfo().nativeLibraryDir).list()) == null) {
                return false;
            }
            NativeLibResolver.nativeLibNames = new HashSet();
            for (final String fileName : list) {
                if (fileName != null) {
                    NativeLibResolver.nativeLibNames.add(fileName);
                }
            }
        }
        return NativeLibResolver.nativeLibNames.contains(name);
    }
}
