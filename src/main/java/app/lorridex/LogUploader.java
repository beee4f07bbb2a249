/*
 * Posts one log file to a URL with OkHttp, and provides helpers used around that upload.
 * sendLogFile wraps the retry parameters in an UploadResultHandler, builds a multipart request and
 * enqueues it, leaving the outcome to LogUploadCallback. The HTTP client is created once, on first
 * use, and reused by every later call. buildDateSuffixPattern gives the regex that picks xlog
 * files by date digit, and deleteRecursively removes the temporary upload directory.
 */
package app.lorridex;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.crash.CrashPlugin;
import app.crash.DeferConfigProvider;
import app.guide.PathBuilder;
import app.log.GlobalLogger;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * OkHttp3 based log uploader.
 * <p>
 * 基于 OkHttp3 的日志上传器。
 */
public final class LogUploader {

    private static final String TAG = "crash_log_uploader";

    /**
     * Null until the first sendLogFile call, which takes the client from the deferred config
     * provider or builds a default one.
     */
    public static OkHttpClient httpClient;

    /**
     * The MIME type of plain text file.
     * <p>
     * 纯文本文件的 MIME 类型。
     */
    public static final MediaType textPlainType = MediaType.parse("text/plain; charset=utf-8");

    /**
     * Every parameter is copied into the result handler so that a failure can resend the same file
     * with retryCount - 1.
     */
    public static void sendLogFile(int retryCount, int uploadType, String url, String uploadDir,
                                   String logDir, String logFileName, UploadListener listener) {
        UploadResultHandler resultHandler = new UploadResultHandler(uploadType, retryCount, url,
                uploadDir,
                logDir,
                logFileName,
                listener);

        if (LogUploader.httpClient == null) {
            OkHttpClient providedClient = null;
            CrashPlugin crashPlugin = CrashPlugin.CrashPluginAccess.getInstanceOrNull();
            DeferConfigProvider configProvider;
            if (crashPlugin != null && (configProvider = crashPlugin.config.deferConfigProvider) != null) {
                providedClient = configProvider.getHttpClient();
            }
            LogUploader.httpClient = providedClient;

            // Fall back to a client with 20s timeouts
            // 未提供时使用超时为 20 秒的默认客户端
            if (providedClient == null) {
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                clientBuilder.connectTimeout(20000, TimeUnit.MILLISECONDS);
                clientBuilder.readTimeout(20000, TimeUnit.MILLISECONDS);
                clientBuilder.writeTimeout(20000, TimeUnit.MILLISECONDS);
                LogUploader.httpClient = clientBuilder.build();
            }
        }

        CrashPlugin crashPlugin = CrashPlugin.CrashPluginAccess.getInstanceOrNull();
        // With no plugin instance, the User-Agent header is sent empty.
        String userAgent = crashPlugin == null ? "" : crashPlugin.config.userAgent;

        File logFile = new File(PathBuilder.join(
                (new StringBuilder()).append(logDir), File.separator, logFileName));

        GlobalLogger.debug(TAG, "sendLogFile:" + logFile.getName() + ",url:"
                + String.valueOf(url).replaceAll("cookie=[^&]*", "cookie=***"));

        // The body is a `multipart/mixed` body with a single `file` part.
        // 请求体是只含一个 `file` 部件的 `multipart/mixed`。
        UUID boundary = UUID.randomUUID();
        String partName = "file";
        String fileName = logFile.getName();
        RequestBody fileBody = RequestBody.create(textPlainType, logFile);
        // Each request gets a fresh UUID boundary. The single part is form data named "file",
        // carrying the log file's own name and a text/plain body read from disk.
        MultipartBody body = new MultipartBody.Builder(boundary.toString())
                .setType(MultipartBody.MIXED)
                .addFormDataPart(partName, fileName, fileBody)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", userAgent)
                .post(body).build();

        OkHttpClient client = LogUploader.httpClient;
        // enqueue returns at once. The response arrives on an OkHttp thread in LogUploadCallback,
        // which gets the logical file name so a failed file keeps that name.
        client.newCall(request).enqueue(
                new LogUploadCallback(
                        logFile,
                        uploadDir,
                        logFileName,
                        resultHandler
                )
        );
    }

    /**
     * Build a suffix matching pattern by matching the last digit of today's date.
     * <p>
     * 根据今天日期的最后一位数字来构建后缀匹配模式。
     *
     * @param uploadType type of upload process
     *      <p> 1 – match files for today's digit
     *       2 – match files for today's and the previous day's digit
     *       other – no pattern
     *      <p>上传过程的类型
     *       1 – 匹配今天的数字
     *       2 – 匹配今天和前一天的数字
     *       其它 – 无匹配模式
     * @return suffix matching pattern
     *      <p>后缀匹配模式
     */
    public static String buildDateSuffixPattern(int uploadType) {
        long now = System.currentTimeMillis();
        Date date = new Date(now);

        String digit = "[0-9]";
        String pattern = "";
        String formattedDate = new SimpleDateFormat("yyyyMMdd").format(date);
        // Only the last character of yyyyMMdd is used, which is the units digit of the day, so
        // days 5, 15 and 25 all give "5".
        String dayOfMonth = formattedDate.substring(formattedDate.length() - 1);

        if (!Pattern.compile(digit).matcher(dayOfMonth).matches()) {
            return pattern;
        }

        int day = Integer.decode(dayOfMonth);
        if (uploadType == 1) {
            // Type 1 matches names ending in any digit, then today's digit, then .xlog, e.g.
            // ".*\d[5]\.xlog$".
            pattern = ".*\\d[" + day + "]\\.xlog$";
        } else if (uploadType == 2) {
            // Day 0 wraps the previous digit to 9. With type 2, a date ending in 0 gives
            // ".*\d[0,9]\.xlog$" and a date ending in 5 gives ".*\d[5,4]\.xlog$".
            int lastDay = day == 0 ? 10 : day;
            lastDay--;
            pattern = ".*\\d[" + day + "," + lastDay + "]\\.xlog$";
        }

        return pattern;
    }

    /**
     * Delete the file recursively.
     * <p>
     * 递归删除文件和目录。
     *
     * @param file the file to delete / 要删除的文件
     * @return `true` if file deletion succeeded, `false` otherwise
     *      <p> 若文件删除成功则为 `true`，否则为 `false`
     */
    public static boolean deleteRecursively(File file) {
        // A null or missing file counts as deleted, so cleaning up an absent directory reports
        // success.
        if (file == null || !file.exists()) {
            GlobalLogger.debug(TAG, "deleteLogFile failure reason: file not exists");
            return true;
        }

        boolean result = true;
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles == null) {
                return true;
            }

            for (File childFile : listFiles) {
                // The non-short-circuit & keeps deleting the remaining children after one fails.
                // The result is true only if every delete succeeded.
                result &= deleteRecursively(childFile);
            }
            return result & file.delete();
        }

        result = file.delete();
        return result;
    }

    /**
     * Marker interface with no methods; holders cast implementations to UploadResultHandler.
     */
    public interface UploadCallback {
    }

    /**
     * Marker interface with no methods; UploadResultHandler casts it to
     * XlogUploadTask.RetryUploadListener.
     */
    public interface UploadListener {
    }
}
