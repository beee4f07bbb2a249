/*
 * Builds text from stack traces: a short key made of the method names of the top frames, and a
 * full readable listing of every frame. Both methods write into reusable StringBuilders that they
 * clear at the start of each call, then return a new String.
 */
package app.trace;

import android.text.TextUtils;

public final class StackTraces {

    public static final TraceHelper helper = new TraceHelper();

    /**
     * Reused by buildStackString across calls and cleared at the start of each one.
     */
    public static final transient StringBuilder builder = new StringBuilder(1024);

    /**
     * Builds a key from the top frame's class and method name, which choose how many frames to
     * use. Example: a trace starting with java.lang.Object.wait uses up to 13 frames, so frames
     * wait, join, run give "wait$join$run$". A null or empty array, or a null first frame, gives
     * "".
     */
    public static final String buildCallKey(StackTraceElement[] stackTraceElements) {
        if (!(stackTraceElements == null || (stackTraceElements.length == 0))) {
            StackTraceElement first = stackTraceElements[0];
            if (first != null) {
                String className = first.getClassName();
                String methodName = first.getMethodName();
                String name = className + '.' + methodName;
                // The number of frames in the key depends on the kind of the top frame
                int maxDepth;
                if (!TextUtils.isEmpty(name)) {
                    if (name.contains("nativeLoad") || name.contains("loadLibrary0")
                            || name.contains("Runtime.doLoad")) {
                        maxDepth = 9;
                    } else if (name.contains("android.os.BinderProxy.transactNative")) {
                        maxDepth = 5;
                    } else if (name.contains("Xlog.logWrite2")) {
                        maxDepth = 7;
                    } else if (name.contains("java.lang.Object.wait")) {
                        maxDepth = 13;
                    } else if (name.contains("libcore.io.Posix.") && !name.contains("libcore.io.Posix.fsync")) {
                        maxDepth = 6;
                    } else if (name.contains("AssetManager.openXmlBlockAsset")) {
                        maxDepth = 10;
                    } else if (name.contains("libcore.io.Posix.fsync")) {
                        maxDepth = 11;
                    } else {
                        maxDepth = 4;
                    }
                } else {
                    maxDepth = 4;
                }
                StringBuilder keyBuilder = helper.hashBuilder;
                keyBuilder.setLength(0);
                // Stops at the array length when the trace is shorter than maxDepth. Null frames
                // add nothing but still use up a slot.
                for (int index = 0; index < maxDepth && index < stackTraceElements.length; index++) {
                    StackTraceElement element = stackTraceElements[index];
                    if (element != null) {
                        keyBuilder.append(element.getMethodName());
                        keyBuilder.append('$');
                    }
                }
                return keyBuilder.toString();
            }
        }
        return "";
    }

    /**
     * Lists each non-null frame as class.method followed by "(Native Method)", "(file:line)",
     * "(file)" when the line is negative, or "(Unknown Source)" when there is no file name. Each
     * line ends in "\r\n". Example: Foo.bar in Foo.java at 12 gives "Foo.bar(Foo.java:12)\r\n".
     * Both a null array and an empty array give "".
     */
    public static final String buildStackString(StackTraceElement[] stackTraceElements) {
        if (stackTraceElements != null) {
            StringBuilder builder = StackTraces.builder;
            builder.setLength(0);
            for (StackTraceElement element : stackTraceElements) {
                if (element != null) {
                    builder.append(element.getClassName());
                    builder.append('.');
                    builder.append(element.getMethodName());
                    if (element.isNativeMethod()) {
                        builder.append("(Native Method)");
                    } else {
                        String fileName = element.getFileName();
                        if (fileName != null) {
                            int lineNumber = element.getLineNumber();
                            builder.append('(');
                            builder.append(fileName);
                            if (lineNumber >= 0) {
                                builder.append(':');
                                builder.append(lineNumber);
                            }
                            builder.append(')');
                        } else {
                            builder.append("(Unknown Source)");
                        }
                    }
                    builder.append("\r\n");
                }
            }
            return builder.toString();
        }
        return "";
    }
}
