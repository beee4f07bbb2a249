/*
 * Schedules the upload of recent xlog files. The shared sendTask either zips and posts them
 * through an XlogUploadTask on the async executor, or hands the recent-file filter and a two-day
 * suffix pattern to the extras when the deferred config supplies them. Both paths use the single
 * recentFileFilter of the holder-created instance. isReportFromToday separately checks a report's
 * crash_time against today's date.
 */
package app.lorridex;

import android.content.Context;

import java.util.Date;
import java.util.Map;

import app.async.AsyncExecutors;
import com.google.gson.Gson;
import app.crash.CrashConfig;
import app.crash.CrashPlugin;
import app.crash.DeferConfigProvider;
import app.device2.AppHelper;
import app.httpstat.StatUtils;
import app.log.GlobalLogger;
import app.module.AppContext;
import app.util.CalendarUtils;
import app.util.LogFileUtils;

/**
 * Crash log sender coordinator.
 * <p>
 * It is responsible for scheduling and triggering of the Xlog upload task.
 * <p>
 * It also checks whether a crash report was created today.
 * <p>
 * 崩溃日志发送协调器。
 * <p>
 * 负责 Xlog 上传任务的调度与触发。
 * <p>
 * 也提供方法检测崩溃报告是否为今天产生。
 */
public final class CrashLogSender {

    private static final String TAG = "CrashLogSender";

    public Gson gson = DefaultGsonHolder.gson;

    public long lastSendTime = 0;

    /**
     * File filter that matches xlog log files that were modified within 24h.
     * <p>
     * 用于匹配最近 24 小时内修改过的 xlog 日志文件的过滤器。
     */
    public final RecentFileFilter recentFileFilter = new RecentFileFilter();

    /**
     * Check if the report is created today.
     * 检查是否是今天产生的报告。
     *
     * @param report crash report / 崩溃报告
     * @return true if the report is generated today, otherwise false / 是今天则返回 true，否则返回 false
     */
    public static boolean isReportFromToday(Map<String, String> report) {
        // Only the part of crash_time before the first underscore is compared, so it must start
        // with today's date in yyMMdd form. A report without the key counts as not from today.
        return report.containsKey("crash_time") &&
                CalendarUtils.formatDate(new Date(), "yyMMdd")
                        .equals(report.get("crash_time").split("_")[0]);
    }

    /**
     * Sends recent Xlog log files to the crash data server, or hands them to the
     * configured extras when present.
     * <p>
     * 把最近的 Xlog 日志文件发送到 crash 数据服务端；若配置了扩展，则交给扩展处理。
     */
    public final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            CrashConfig config = CrashPlugin.CrashPluginAccess.getConfig();
            AppHelper extras = null;
            if (config != null) {
                extras = config.deferConfigProvider.getExtras();
            }

            // Extras take over the whole upload; the standard path below runs only when the config
            // is missing or provides none.
            if (extras == null) {
                // Standard Xlog log upload behavior
                // 传统的、普通的 xlog 日志上传流程。
                int appId = 0;
                long uid = 0;
                byte[] cookieBytes = null;
                // The config is read again here. Without it, uid and appId stay 0 and cookieBytes
                // stays null, which later gives a literal cookie=null in the request URL.
                config = CrashPlugin.CrashPluginAccess.getConfig();
                if (config != null) {
                    DeferConfigProvider provider = config.deferConfigProvider;
                    uid = provider.getUid();
                    provider.onRelease();
                    cookieBytes = AppHelper.EMPTY_BYTES;
                    appId = config.appId;
                }

                int maxEntries = 0;
                CrashPlugin crashPlugin = CrashPlugin.CrashPluginAccess.getInstanceOrNull();
                if (crashPlugin != null) {
                    maxEntries = crashPlugin.config.maxEntries;
                }

                // Radix 10 gives the decimal form, e.g. uid 12345 becomes "12345", which ends up
                // in the zip file name.
                String userId = Long.toString(uid, 10);
                GlobalLogger.debug(TAG, "sSendXlogTask uid:" + uid + ",appId" + appId);
                Context context = AppContext.getContext();
                String appVersion = LogFileUtils.getVersionName();
                // Log id 8 and upload type 2 (today's and the previous day's digit) start the
                // chain. extraLog and the outer listener are null, so no extra log file is written
                // and no outer callback is told the result.
                AsyncExecutors.executor.execute(new XlogUploadTask(8,
                        2,
                        appId,
                        context,
                        CrashLogSender.this.recentFileFilter,
                        null,
                        appVersion,
                        userId,
                        null, cookieBytes));
                return;
            }

            // Customized Xlog log upload behavior
            // 定制的 xlog 日志上传流程。
            int uploadType = 2;
            // Type 2 yields a pattern matching xlog names that end in today's or the previous
            // day's last date digit.
            String xlogDateSuffixPattern = LogUploader.buildDateSuffixPattern(uploadType);
            extras.setupXlog(
                    CrashLogSender.this.recentFileFilter,
                    xlogDateSuffixPattern,
                    new StatUtils());
        }
    };

    /**
     * Holder idiom: the JVM creates INSTANCE when InstanceHolder is first touched, which gives one
     * lazily built sender.
     */
    public static final class InstanceHolder {
        public static final CrashLogSender INSTANCE = new CrashLogSender();
    }
}
