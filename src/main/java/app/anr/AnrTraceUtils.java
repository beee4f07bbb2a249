/*
 * Helpers that turn parsed ANR text into report values. parseThreadTrace reads the main-thread
 * block of a thread dump and yields its raw stack plus short tags built from up to five Java and
 * up to five native frames. parseCpuLoad reads the load and CPU usage lines of the ANR message
 * into a CpuLoadInfo, whose toMap gives string keys for the report. gzipBase64 shrinks large
 * sections into Base64 text. All methods are static and keep no shared state.
 */
package app.anr;

import android.text.TextUtils;
import android.util.Base64;

import app.util.ProcessNameProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

/**
 * 处理 Anr Cpu 数据解析
 */

public final class AnrTraceUtils {

    /**
     * Plain result holder filled by parseThreadTrace; every field is set, possibly to an empty
     * string.
     */
    public static final class ThreadTrace {
        public String anrStack;
        public String threadState;
        public String javaTag;
        public String nativeTag;
    }

    /**
     * Parse anr to thread track
     */
    public static ThreadTrace parseThreadTrace(String logInfo) {
        // An empty input yields one empty line, no main header is found, and all four results are
        // empty strings.
        String[] lines = logInfo.split("\n");
        //Frames kept for the tags, at most five of each kind
        ArrayList<String> deepJavas = new ArrayList<String>();
        // The size checks below allow five entries per list, since adding happens while size is
        // four or less.
        ArrayList<String> deepNatives = new ArrayList<String>();
        ArrayList<String> lineList = new ArrayList<String>();
        //mark whether java frames have started
        boolean isJava = false;

        String threadState = "";

        // Lines before the header are skipped; once inside the main block, collection runs until
        // the first blank line.
        int startThread = 0; // 0:before "main", 1:inside "main"
        for (String line : lines) {
            if (startThread == 0) {
                if (line.startsWith("\"main\"")) {
                    startThread = 1;
                    // For a header such as "main" prio=5 tid=1 Native, this takes " Native" after
                    // the last space, later trimmed and lowercased to "native".
                    threadState = line.substring(line.lastIndexOf(" "));
                }
                continue;
            }
            if (startThread == 1) {
                // A blank or whitespace-only line ends the main block, so later threads are never
                // read.
                if (TextUtils.isEmpty(line.trim())) {
                    break;
                } else {
                    lineList.add(line);
                    if (isJava) {
                        // Once Java frames have started, lines beginning with "-", such as lock
                        // notes, are kept in the stack but not in the tag.
                        if (!line.trim().startsWith("-")) {
                            if (deepJavas.size() <= 4) {
                                deepJavas.add(line);
                            }
                        }
                    } else {
                        // Native frames are recognised only before the first Java frame; after
                        // that every non-dash line is treated as Java.
                        if (line.trim().contains("#") && line.trim().contains(" pc ") && deepNatives.size() <= 4) {
                            deepNatives.add(line);
                        } else if (line.trim().startsWith("at")) {
                            // The first "at" frame is added without a size check; the Java list is
                            // still empty at that point, so the limit of five holds.
                            isJava = true;
                            deepJavas.add(line);
                        }
                    }
                }
            }
        }

        //Data processing
        StringBuilder javaBuilder = new StringBuilder(64);
        for (String deepJava : deepJavas) {
            // For "at android.os.MessageQueue.nativePollOnce(Native Method)", cutting at "(" and
            // then after the last "." gives "nativePollOnce", appended as "nativePollOnce$" and
            // lowercased later.
            String call = deepJava.substring(0, deepJava.indexOf("("));
            call = call.substring(call.lastIndexOf(".") + 1);
            javaBuilder.append(call).append("$");
        }

        StringBuilder anrStackBuilder = new StringBuilder(64);
        for (String line : lineList) {
            anrStackBuilder.append(line).append("\n");
        }

        ThreadTrace threadTrace = new ThreadTrace();
        // The Java tag and state are lowercased, while the native tag below keeps its original
        // case.
        threadTrace.threadState = threadState.trim().toLowerCase();
        threadTrace.javaTag = javaBuilder.toString().toLowerCase();

        StringBuilder nativeBuilder = new StringBuilder(64);
        for (String deepNative : deepNatives) {
            try {
                String call;
                // For a frame ending in "(android::Looper::pollOnce(int, int*)+144)", the text
                // between the first "(" and the last "+" is "android::Looper::pollOnce(int,
                // int*)"; cutting the arguments and everything up to the last "::" leaves
                // "pollOnce".
                int plusIndex = deepNative.lastIndexOf("+");
                if (plusIndex == -1) {
                    call = deepNative.substring(deepNative.indexOf('(') + 1, deepNative.indexOf(')'));
                } else {
                    call = deepNative.substring(deepNative.indexOf("(") + 1, plusIndex);
                    if (call.indexOf("(") > 0) {
                        // cut attach arguments
                        call = call.substring(0, call.indexOf("("));
                    }
                    int colonIndex = call.lastIndexOf("::");
                    call = call.substring(colonIndex < 0 ? 0 : colonIndex + 2);
                }
                nativeBuilder.append(call).append("$");
            } catch (Exception e) {
                e.printStackTrace();
                // A frame that cannot be cut still adds an empty segment, so the tag keeps one "$"
                // per collected native frame.
                nativeBuilder.append("").append("$");
            }
        }

        threadTrace.nativeTag = nativeBuilder.toString();
        threadTrace.anrStack = anrStackBuilder.toString();
        return threadTrace;
    }

    /**
     * Values not found in the message keep their defaults: false, zero or null.
     */
    public static final class CpuLoadInfo {

        /**
         * 1.系统平均负载值超过本机 CPU核数*0.7 阈值，则表示出现系统超负荷
         */
        public boolean isSuperLoad = false;
        public float loadAvg1;
        public int coreCount;
        public String loadInfo;
        /**
         * if cpu exceed 80% considering exceed threshold
         * 默认80%阈值
         */
        public boolean exceedThreshold;
        public String usageInfo;
        public float usageRatio;
        /**
         * cpu top 1 is this app
         */
        public boolean top1IsSelf;

        /**
         * The two raw-line entries hold null when no matching line was found; the report task
         * drops such null values.
         */
        public final HashMap<String, String> toMap() {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("cpu_is_super_load", String.valueOf(isSuperLoad));// 系统超负荷
            map.put("cpu_load_avg_1", String.valueOf(loadAvg1));//系统负载值：一分钟内的平均值
            map.put("cpu_core_count", String.valueOf(coreCount));//核数
            map.put("cpu_load_info", loadInfo);//系统负载值原始信息
            map.put("cpu_usage_ratio", String.valueOf(usageRatio));//cpu使用率：总系统中cpu使用率，0-1之间，取决于核数
            map.put("cpu_usage_info", usageInfo);//cpu使用率原始信息
            map.put("cpu_top_1_is_self", String.valueOf(top1IsSelf));//cpu使用率top1是否为本应用
            map.put("cpu_exceed_threshold", String.valueOf(exceedThreshold));//cpu利用率如果是否超过阈值80%，表示cpu也繁忙
            return map;
        }
    }

    /**
     * parse cpu usage
     */
    public static CpuLoadInfo parseCpuLoad(String errorInfo) {
        CpuLoadInfo info = new CpuLoadInfo();
        try {
            String[] lines = errorInfo.split("\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (line.startsWith("Load:") && line.length() > 5) {
                    // For "Load: 7.5 / 6.9 / 6.4" the last character is cut off, leaving " 7.5 /
                    // 6.9 / 6."; the part before the first "/" gives 7.5, the one-minute average.
                    String load = line.substring(5, line.length() - 1);
                    load = load.split("/")[0].trim();//load in 1min
                    info.loadAvg1 = Float.parseFloat(load);
                    int cores = info.coreCount = Runtime.getRuntime().availableProcessors();
                    // With 8 cores the limit is 5.6, so a load of 7.5 marks the system as
                    // overloaded.
                    info.isSuperLoad = (info.loadAvg1 > cores * 0.7D);
                    info.loadInfo = line;
                }
                if (line.contains("TOTAL")) {
                    info.usageInfo = line;
                    // For "45% TOTAL: 30% user + 15% kernel" the first token is "45%", giving
                    // ratio 0.45, which stays below the 0.8 threshold.
                    String usage = line.split(" ")[0].trim();
                    // A token of two characters or fewer, such as "5%", or an empty token when the
                    // line starts with a space, is skipped and leaves ratio and threshold at their
                    // defaults.
                    if (usage.length() > 2) {
                        usage = usage.substring(0, usage.length() - 1);//subing %
                        int percent = Integer.parseInt(usage);
                        info.usageRatio = percent / 100.0f;
                        info.exceedThreshold = (info.usageRatio > 0.8);
                        int next = i + 1;
                        // Only the line directly after TOTAL is checked; with no next line or no
                        // known process name, top1IsSelf stays false.
                        if (next < lines.length && ProcessNameProvider.getProcessName() != null) {
                            // The line after TOTAL holds the top process. It counts as this app
                            // when it contains this process name.
                            info.top1IsSelf = lines[next].contains(ProcessNameProvider.getProcessName());
                            break;
                        }
                    }
                    // Parsing stops at the first TOTAL line in every case, so a Load line
                    // appearing after it is never read.
                    break;
                }
            }
        } catch (Exception e) {
            // A null message, a load that is not a number or a usage that is not an integer ends
            // parsing here, returning the values set so far.
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Do GZIP and Base64
     */
    public static String gzipBase64(String plainText) throws IOException {
        // Null or empty input returns null instead of compressed text, which the report task
        // drops.
        if (plainText == null || plainText.length() == 0) {
            return null;
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            OutputStream gzip = new GZIPOutputStream(out);
            gzip.write(plainText.getBytes(StandardCharsets.UTF_8));
            gzip.flush();
            gzip.close();
            // Android's DEFAULT flag wraps the Base64 text across lines, so the result contains
            // line breaks.
            return new String(Base64.encode(out.toByteArray(), Base64.DEFAULT));
        }
    }


}
