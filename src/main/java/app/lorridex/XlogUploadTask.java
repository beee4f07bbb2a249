/*
 * Gathers the app's xlog files into one zip and posts it for one upload type. run flushes every
 * log printer, checks the external xlog directory, and writes the extra log, if any, next to the
 * xlog files. It then zips the files chosen by the file filter and the date-digit pattern into the
 * xlog_tmp directory, builds the request URL and calls LogUploader.sendLogFile. A
 * RetryUploadListener carries this task and the temporary directory to UploadResultHandler, which
 * can rebuild the task with another type or clean up. All fields are fixed at construction.
 */
package app.lorridex;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.crash.CrashPlugin;
import app.guide.PathBuilder;
import app.log.GlobalLogger;
import app.log.LogPrinter;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import app.util.LogFileUtils;

/**
 * A one-shot Xlog upload task.
 * <p>
 * It zips the matching Xlog files and uploads the archive to the server by the given type.
 * <p>
 * 一次性的 Xlog 上传任务。
 * <p>
 * 负责按指定类型压缩相关 Xlog 文件并上传到服务端。
 */
public final class XlogUploadTask implements Runnable {

    private static final String TAG = "crash_log_uploader";

    public final Context context;
    /**
     * Outer callback for the final result. It must be an UploadResultHandler or null, since it is
     * cast before use.
     */
    public final LogUploader.UploadCallback listener;
    public final String extraLog;
    public final int logId;
    public final int uploadType;
    public final String appVersion;
    public final String userId;
    public final FileFilter logFileFilter;
    /**
     * Encoded into the cookie query parameter; null sends the literal text cookie=null.
     */
    public final byte[] cookieBytes;
    public final int appId;

    @Override
    public final void run() {
        // Flush out buffered log entries in log file.
        // 把内存缓冲中的日志写到日志文件
        for (LogPrinter printer : (List<LogPrinter>) GlobalLogger.printers.value) {
            // Flushing first makes buffered entries reach the files before they are zipped.
            printer.flush();
        }
        GlobalLogger.xlogPrinter.flush();

        File filesXlogDir = new File(PathBuilder.join(
                new StringBuilder().append(context.getExternalFilesDir(null)),
                File.separator, "xlog"));
        // Upload will fail if this dir does not exist.
        // 如果目录不存在，则上传失败
        if (!filesXlogDir.exists() || filesXlogDir.isFile()) {
            // This failure goes straight to the outer listener, bypassing the per-task retry and
            // fallback chain.
            if (this.listener != null) {
                ((UploadResultHandler) listener).handleFailure(
                        -1,
                        "xlog dir not exists",
                        null);
            }
            return;
        }

        // Write buffered extra log entries to the `extra_<id>_xlog` file.
        // 把缓存的扩展日志条目写到 `extra_<id>_xlog` 文件。
        if (!TextUtils.isEmpty(this.extraLog)) {
            File extraLogFile = new File(filesXlogDir, "extra_" + logId + "_xlog");
            if (extraLogFile.exists()) {
                // Any earlier file for this log id is deleted before the new text is written.
                extraLogFile.delete();
            }
            FilesKt.writeText(extraLogFile, this.extraLog, Charsets.UTF_8);
        }

        // Create the `xlog_tmp` directory that holds the zip to upload.
        // 创建 `xlog_tmp` 目录，用于存放待上传的压缩包。
        File filesXlogTmpDir = new File(
                context.getExternalFilesDir(null) + File.separator + "xlog_tmp");
        if (!filesXlogTmpDir.exists() || !filesXlogTmpDir.isDirectory()) {
            // Ignore if mkdir failed
            // 忽略失败的目录创建操作
            filesXlogTmpDir.mkdir();
        }
        String xlogTmpDirPath = filesXlogTmpDir.getAbsolutePath() + File.separator;

        // Pattern selecting which xlog files go into the zip, by upload type.
        // 按上传类型选择需要压缩的 xlog 文件的匹配模式。
        String xlogDateSuffixPattern = LogUploader.buildDateSuffixPattern(this.uploadType);

        // The upload uses a single zip file name built from version, user id, log id and time.
        // 上传使用由版本、用户 ID、日志编号和时间组成的单个压缩文件名。
        int versionCode = LogFileUtils.getVersionCode();
        DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.ENGLISH);
        String dateSuffix = dateFormat.format(new Date());
        // E.g. appVersion "1.2", versionCode 12, userId "0" and logId 8 give
        // "appLog_ver1.2_12_0_8_", then the 12-digit yyMMddHHmmss stamp and ".zip". Names from
        // separate runs differ unless both runs start in the same second.
        String logFilePrefix = "appLog_ver" + appVersion + '_'
                + versionCode + '_' + userId + '_' + logId + '_' + dateSuffix;
        String logFileExtension = ".zip";
        String zippedFileName = logFilePrefix + logFileExtension;
        String zippedFilePath = xlogTmpDirPath + zippedFileName;

        // Zip log files and the `extra_<id>_xlog` file into a single file
        // for upload.
        // 把日志文件和 `extra_<id>_xlog` 文件进行压缩、合并，变成一个单一文件以待上传
        LogFileUtils.zipDirectory(
                filesXlogDir.getAbsolutePath(),
                new File(zippedFilePath).getAbsolutePath(),
                "xlog",
                this.logFileFilter,
                xlogDateSuffixPattern
        );
        GlobalLogger.info(TAG, "logDir:" + filesXlogDir.getAbsolutePath()
                + " zipFile:" + zippedFilePath);

        // Compose upload URL
        // 拼合上传地址
        String defaultUrl = "https://crash-logs.example:8000/logs/upload_log.php?";
        int appId = this.appId;
        byte[] cookieBytes = this.cookieBytes;
        String configuredUrl = null;
        CrashPlugin crashPlugin = CrashPlugin.CrashPluginAccess.getInstanceOrNull();
        if (crashPlugin != null) {
            configuredUrl = crashPlugin.config.uploadUrlPrefix;
        }
        // A non-empty configured prefix is used in place of the default. The query parameters are
        // appended directly, so a prefix must already end with "?" or "&", as the default does.
        String baseUrl = !TextUtils.isEmpty(configuredUrl) ? configuredUrl : defaultUrl;
        String requestUrl;
        if (cookieBytes != null) {
            // The cookie is Base64-encoded without line breaks, then URI-encoded so '+', '/' and
            // '=' survive in the query.
            requestUrl = baseUrl + "cookie="
                    + Uri.encode(Base64.encodeToString(cookieBytes, Base64.NO_WRAP))
                    + "&appId=" + appId;
        } else {
            requestUrl = baseUrl
                    + "cookie=null&appId=" + appId;
        }
        // retryCount 1 gives one resend. The tmp directory serves as both the upload and the log
        // directory, so a failed zip is renamed in place and found again by the resend.
        LogUploader.sendLogFile(
                1,
                this.uploadType,
                requestUrl,
                xlogTmpDirPath,
                xlogTmpDirPath,
                zippedFileName,
                new RetryUploadListener(this, filesXlogTmpDir));
    }

    /**
     * Listener that carries the task and its temporary directory; the result handler
     * uses them to retry the upload or to clean up.
     * 携带上传任务及其临时目录的监听器，结果处理器据此重试上传或清理。
     */
    public static final class RetryUploadListener implements LogUploader.UploadListener {

        /**
         * The task to rebuild for a fallback type, and the tmp directory to delete once the chain
         * ends.
         */
        final XlogUploadTask task;
        final File tmpDir;

        RetryUploadListener(XlogUploadTask task, File tmpDir) {
            this.task = task;
            this.tmpDir = tmpDir;
        }
    }

    public XlogUploadTask(int logId, int uploadType, int appId, Context context, FileFilter logFileFilter,
                          String extraLog, String appVersion, String userId,
                          LogUploader.UploadCallback listener, byte[] cookieBytes) {
        this.context = context;
        this.listener = listener;
        this.extraLog = extraLog;
        this.logId = logId;
        this.uploadType = uploadType;
        this.appVersion = appVersion;
        this.userId = userId;
        this.logFileFilter = logFileFilter;
        this.cookieBytes = cookieBytes;
        this.appId = appId;
    }
}
