/*
 * Turns stack frames into text and into a short tag, using two static buffers that each call
 * clears and refills. The returned strings are snapshots of those buffers.
 */
package app.lorridex;

/**
 * Tiny utility to format stack traces for crash reports.
 * <p>
 * 一个微型工具，为崩溃报告格式化栈追踪。
 */
public final class StackTraceFormatter {

    public static final StringBuilder stackBuffer = new StringBuilder(1024);
    public static final StringBuilder hashBuffer = new StringBuilder(128);

    /**
     * Format the stack trace into human-readable text.
     * <p>
     * 将栈追踪格式化为人类可读的文本。
     *
     * @param stackTrace the stack trace to parse / 需要转换解析的栈追踪
     */
    public static String formatStackTrace(StackTraceElement[] stackTrace) {
        stackBuffer.setLength(0);

        int length;
        if (stackTrace != null) {
            length = stackTrace.length;

            for (int i = 0; i < length; i++) {
                StackTraceElement ste = stackTrace[i];
                if (ste == null) {
                    continue;
                }

                // Each frame becomes one line such as "a.B.run(B.java:12)" ending in CRLF. Null
                // frames are skipped, and a null array yields an empty string.
                stackBuffer.append(ste.getClassName())
                        .append('.')
                        .append(ste.getMethodName());
                if (ste.isNativeMethod()) {
                    stackBuffer.append("(Native Method)");
                } else {
                    String fileName = ste.getFileName();
                    if (fileName != null) {
                        int lineNumber = ste.getLineNumber();
                        stackBuffer.append('(').append(fileName);
                        // A negative line number, which marks an unknown line, leaves just
                        // "(B.java)".
                        if (lineNumber >= 0) {
                            stackBuffer.append(':').append(lineNumber);
                        }
                        stackBuffer.append(')');
                    } else {
                        stackBuffer.append("(Unknown Source)");
                    }
                }
                stackBuffer.append("\r\n");
            }
        }

        return stackBuffer.toString();
    }

    /**
     * Build a stack hash tag from the method names of the first 4 frames.
     * <p>
     * 用前 4 个栈帧的方法名创建栈追踪哈希标签。
     *
     * @param stackTrace the stack trace / 栈追踪
     * @return a string of hash tag / 标签哈希字符串
     */
    public static String buildStackHash(StackTraceElement[] stackTrace) {
        // Returns before clearing hashBuffer, so an empty input leaves the buffer untouched.
        if (stackTrace == null || stackTrace.length == 0) {
            return "";
        }

        hashBuffer.setLength(0);

        // Takes the method names of the frames at indexes 0 to 3, each followed by "$"; e.g. run,
        // call, main gives "run$call$main$". Null frames among them are skipped, not replaced.
        for (int i = 0; i < 4 && i < stackTrace.length; i++) {
            StackTraceElement ste = stackTrace[i];
            if (ste != null) {
                hashBuffer.append(ste.getMethodName())
                        .append("$");
            }
        }

        return hashBuffer.toString();
    }
}
