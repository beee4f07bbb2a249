package app.lorridex;

import android.text.TextUtils;

import app.module.AppContext;

import java.io.File;
import java.util.HashSet;
import java.util.regex.Pattern;

public final class NativeLibResolver {
    public static final transient StringBuilder logBuilder;
    public static final transient StringBuilder nameBuilder;
    public static HashSet nativeLibNames;

    static {
        logBuilder = new StringBuilder(512);
        nameBuilder = new StringBuilder(64);
    }

    public static String pickNativeLib(boolean fromStart, final String text) {
        try {
            if (TextUtils.isEmpty((CharSequence) text)) {
                return "";
            }
            final String[] lines = text.split("\n");
            if (lines.length == 0) {
                return "";
            }

            if (fromStart) {
                int i = 0;
                for (; i < lines.length; i++) {
                    String s = extractSoName(lines[i]);
                    if ("libc++_shared.so".equals(s)) {
                        continue;
                    }
                    if (isNativeLibPresent(s)) {
                        return s;
                    }
                }
            } else {
                int j = lines.length - 1;
                for (; j >= 0; j--) {
                    String s = extractSoName(lines[j]);
                    if ("libc++_shared.so".equals(s)) {
                        continue;
                    }
                    if (isNativeLibPresent(s)) {
                        return s;
                    }
                }
            }
            return "system";
        } catch (Exception ex) {
            return "";
        }
    }

    public static String extractSoName(String line) {
        if (TextUtils.isEmpty((CharSequence) line)) {
            return "";
        }
        String[] split = line.split(" ");
        if (split.length == 0) {
            return "";
        }
        for (String part : split) {
            if (part.endsWith(".so")) {
                return part.substring(part.lastIndexOf("/") + 1);
            }
        }
        return "";
    }

    public static String formatFrames(final String text) {
        if (TextUtils.isEmpty((CharSequence) text)) {
            return "";
        }
        final String[] split = text.split(" ");
        if (split.length == 0) {
            return "";
        }
        final StringBuilder nameBuilder = NativeLibResolver.nameBuilder;
        int i = 0;
        nameBuilder.setLength(0);
        String s = "";
        while (i < split.length) {
            final String element = split[i];
            String str;
            i++;
            // hex tokens are addresses, written before the next bundled library name
            if (element.matches("^[A-Fa-f0-9]+$")) {
                s = element;
                continue;
            }
            if (!element.endsWith(".so") && !element.endsWith(".oat")) {
                if (!element.startsWith("(") || !element.endsWith(")")) {
                    continue;
                }
                str = Pattern.compile("[\\d]").matcher((CharSequence) element).replaceAll("").replace("+", "");
            } else {
                str = element.substring(element.lastIndexOf("/") + 1);
                if (isNativeLibPresent(str) && !TextUtils.isEmpty(s)) {
                    nameBuilder.append(s).append(" ");
                }
            }
            nameBuilder.append(str);
        }
        if (nameBuilder.length() > 0) {
            nameBuilder.append("$");
        }
        return nameBuilder.toString();
    }

    public static boolean isNativeLibPresent(final String s) {
        final boolean b = false;
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        if (NativeLibResolver.nativeLibNames == null) {
            String[] list;
            if ((list = new File(AppContext.getContext().getApplicationInfo().nativeLibraryDir).list()) == null) {
                return b;
            }
            NativeLibResolver.nativeLibNames = new HashSet();
            for (final String s2 : list) {
                if (s2 != null) {
                    NativeLibResolver.nativeLibNames.add(s2);
                }
            }
        }
        final boolean b2 = NativeLibResolver.nativeLibNames.contains(s);
        return b2;
    }
}
