/*
 * Runnable that uploads either one given path or the app's xlog directory through the registered
 * UploadService. A missing source is reported to UploadReporter and to the callback instead of
 * being uploaded. For the directory case it first flushes every log printer and may write an
 * extra_<channel>_xlog file holding the extra info. Service results are forwarded to the optional
 * UploadCallback, and nothing here retries.
 */
package app.upload;

import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

import app.core.init.ComponentRegistry;
import app.log.LogFacade;
import app.log.LogPrinter;
import app.logupload.UploadReporter;
import app.logupload.UploadService;
import app.upload.UploadScheduler.UploadCallback;
import app.module.AppContext;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class XlogUploadTask implements Runnable {

    public final String filePath;
    public final int channel;
    public final long triggerTime;
    public final int retryTime;
    /**
     * Written to a file in the directory case, and passed to reporting and to the service in both
     * cases.
     */
    public final String extraInfo;
    public final UploadCallback callback;
    public final FileFilter fileFilter;
    public final String nameSuffix;
    public final String namePattern;
    public final String token;

    public XlogUploadTask(String filePath, int channel, long triggerTime, int retryTime, String extraInfo,
                          UploadCallback callback, FileFilter fileFilter, String nameSuffix, String namePattern, String token) {
        this.filePath = filePath;
        this.channel = channel;
        this.triggerTime = triggerTime;
        this.retryTime = retryTime;
        this.extraInfo = extraInfo;
        this.callback = callback;
        this.fileFilter = fileFilter;
        this.nameSuffix = nameSuffix;
        this.namePattern = namePattern;
        this.token = token;
    }

    @Override
    public final void run() {
        UploadCallback cb = this.callback;
        String sourcePath = this.filePath;
        File sourceFile;

        // A non-empty path takes the single-file branch, and so does channel 11 even without one;
        // channel 11 with a null path therefore fails as a missing source.
        if (sourcePath != null && !sourcePath.isEmpty() || this.channel == 11) {
            // a specific path was given (or zip channel)
            sourceFile = sourcePath != null ? new File(sourcePath) : null;
            if (sourceFile == null || !sourceFile.exists()) {
                UploadReporter.getInstance().getClass();
                // The reporter receives code 15 while the callback receives -1, so callbacks that
                // special-case 15 do not see it here.
                UploadReporter.reportFailure(this.channel, 15, "sourceFile not exists", this.triggerTime, "0", this.retryTime, this.extraInfo);
                if (cb != null) {
                    cb.onFailure(-1, "sourceFile not exists");
                }
                return;
            }
        } else {
            // no path specified - use the xlog directory
            for (LogPrinter printer : (ArrayList<LogPrinter>) LogFacade.printers.value) {
                printer.flush();
            }
            File dir = new File(AppContext.getContext().getExternalFilesDir(null) + File.separator + "xlog");
            // Either a missing path or a regular file named xlog is reported as a missing
            // directory.
            if (!dir.exists() || dir.isFile()) {
                UploadReporter.getInstance().getClass();
                UploadReporter.reportFailure(this.channel, 15, "xlog dir not exists", this.triggerTime, "0", this.retryTime, this.extraInfo);
                if (cb != null) {
                    cb.onFailure(-1, "xlog dir not exists");
                }
                return;
            }
            String extra = this.extraInfo;
            if (!TextUtils.isEmpty(extra)) {
                // Any earlier extra file for this channel is deleted and rewritten in UTF-8, so it
                // holds only this call's text; a null or empty extraInfo leaves an existing file
                // untouched.
                File extraFile = new File(dir, "extra_" + this.channel + "_xlog");
                if (extraFile.exists()) {
                    extraFile.delete();
                }
                FilesKt.writeText(extraFile, extra, Charsets.UTF_8);
            }
            sourceFile = dir;
        }

        UploadService service = ComponentRegistry.get(UploadService.class);
        final UploadCallback innerCb = this.callback;

        // The service callback is adapted to the simpler UploadCallback, which drops the success
        // code and message and the failure throwable.
        service.uploadFile(sourceFile, this.fileFilter, this.channel, this.retryTime,
                this.nameSuffix, this.namePattern, this.triggerTime, this.token, this.extraInfo,
                new app.logupload.UploadCallback() {
                    @Override
                    public void onSuccess(int code, String msg) {
                        LogFacade.info("log_uploader", "uploadSuccess, and trigger time is :" + XlogUploadTask.this.triggerTime);
                        if (innerCb != null) {
                            innerCb.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg, Throwable t) {
                        LogFacade.info("log_uploader", " upload onFailure");
                        if (innerCb != null) {
                            innerCb.onFailure(code, msg);
                        }
                    }
                });
    }
}
