/*
 * Downloads one video over HTTP into a temporary file beside the target, resuming from that file's
 * current length, and promotes it to the target path when complete. run builds the request,
 * executes it synchronously with the client from ComponentRegistry and passes the response to
 * processResponse, which checks free space or handles a 416, while saveBody streams the body to
 * disk. Each step yields a status from 0 to 4, with 2 as success, and reportResult turns it into
 * report fields, reporter events and one listener callback.
 */
package download;

import android.os.SystemClock;
import android.util.Log;

import app.guide3.VideoDownloadCallback;
import app.core.init.ComponentRegistry;
import app.log.LogFacade;
import app.report.VideoLoadReporter;

import util.FileOps;
import app.util.LogFileUtils;
import app.util.StorageUtils;

import http.client.HttpSender;
import http.client.SafeRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import kotlin.Pair;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class VideoDownloadTask extends BaseDownloadTask {

    private static final String TAG = "VideoDownloadTask";

    public final DownloadListener listener;

    public final String videoUrl;

    public final File targetFile;

    public final File directory;

    /**
     * Always the target's file name plus "_temp", in the same directory; a leftover file of this
     * name is what run resumes from.
     */
    public final String tempName;//临时文件名称

    /**
     * Report fields gathered during a run, such as res_code, storage, result, err_code and time.
     */
    public final HashMap params = new HashMap();
    /**
     * Set by an InterruptedIOException in processResponse and read after each written chunk and
     * when reporting; no method here resets it.
     */
    public boolean canceled = false;
    public long downloadedBytes; //已下载的字节大小，如果是新下载为 0，否则是已下载大小
    public boolean running;//是否正在下载
    public long startTime;
    /**
     * Stored under the task's lock in run before execute is called.
     */
    public Call call;

    public VideoDownloadTask(String videoUrl, String outFilePath, VideoDownloadCallback listener) {
        this.videoUrl = videoUrl;
        targetFile = new File(outFilePath);
        directory = targetFile.getParentFile();
        String name = targetFile.getName();
        if (!directory.exists()) {
            directory.mkdirs();
        }
        tempName = name + "_temp";
        this.listener = listener;
    }

    // 网络请求错误码
    // 深层次调用 报错 和 下载中取消下载
    public static String errorMessage(int code) {
        String message = "errCode " + code;
        switch (code) {
            case 0:
                message = "network error";
                break;
            case 1:
                message = "Insufficient storage space";
                break;
            case 2:
            default:
                break;
            case 3:
                message = "cancel";
                break;
            case 4:
                message = "io error";
                break;
        }
        return message;
    }

    // 通知： 文件大小获取成功
    public final void onFileSize(long fileSize) {
        // The size is only logged; the listener callback carries no value, and onProgress below
        // works the same way.
        Log.d(TAG, "fileSize: " + fileSize);
        listener.onFileSizeKnown();
    }

    // 通知： 下载进度
    public final void onProgress(int progress) {
        listener.onProgressChanged();
        Log.d(TAG, "progress ==>> " + progress);
    }

    // 处理响应
    public final int processResponse(final Response response) {
        // Returns 2 when the file is promoted, 1 when the body would not fit in free space, 0 for
        // other HTTP errors, 3 on an interrupted read and 4 on other I/O or promotion failures.
        try {
            Log.d(TAG, "down Time : " + this.startTime);
            HashMap map = this.params;
            int code = response.code();
            ResponseBody fileBody = response.body();
            map.put("res_code", String.valueOf(code));
            if (response.isSuccessful()) {
                // contentLength is -1 when unknown, which passes the space check below and goes
                // straight to saveBody.
                onFileSize(fileBody.contentLength());
                long fileSize = fileBody.contentLength();
                // 资源太大，剩余空间 不足的提示
                if (!(StorageUtils.isExternalStorageMounted() ? fileSize > StorageUtils.getExternalAvailableSize()
                        : fileSize > StorageUtils.getDataAvailableSize())) {
                    // Reached when the body length fits the free space of external storage if
                    // mounted, otherwise of the data partition; a resumed download compares only
                    // its remaining bytes.
                    return saveBody(response);
                }
                // Free space in whole MiB for the report, e.g. 5,767,168 bytes / 1,048,576 = 5.
                int remainSpace = (int) ((StorageUtils.isExternalStorageMounted() ? StorageUtils.getExternalAvailableSize()
                        : StorageUtils.getDataAvailableSize()) / 1048576L);
                LogFacade.debug(TAG, " remain space: " + remainSpace);
                map.put("storage", String.valueOf(remainSpace));
                return 1;
            }
            String msg = response.message();
            // An HTTP/2 answer (or a server that sends no reason phrase) is known by its code alone.
            if (code == 416) msg = "Range Not Satisfiable";
            // The code treats a range the server cannot satisfy as a temp file that is already
            // complete, and promotes it to the target without reading any body.
            if (msg != null && msg.toLowerCase().contains("range not satisfiable")) {
                Log.i(TAG, "full range");
                File tempFile = new File(this.directory, this.tempName);
                // The old target is deleted first; if renaming fails, FileOps.copy is tried and
                // its result decides success.
                new File(this.targetFile.getAbsolutePath()).delete();
                boolean promoted = false;
                try {
                    this.targetFile.createNewFile();
                    if (!tempFile.renameTo(this.targetFile)) {
                        promoted = FileOps.copy(tempFile, this.targetFile);
                    } else {
                        promoted = true;
                    }
                } catch (IOException e) {
                    new File(this.targetFile.getAbsolutePath()).delete();
                }
                if (promoted) {
                    return 2;
                } else {
                    LogFacade.debug(TAG, "rename error");
                    return 4;
                }
            }

            LogFacade.debug(TAG, "url: " + this.videoUrl + " err code: " + response.code());
            // Any other HTTP failure, e.g. 404 or 500, is reported as 0.
            return 0;
        } catch (InterruptedIOException e) {
            // Marks the task canceled, so reportResult skips the report fields and the listener
            // gets 3.
            this.canceled = true;
            LogFacade.debug(TAG, this.videoUrl + " down err " + e.toString());
            return 3;
        } catch (IOException e) {
            LogFacade.debug(TAG, this.videoUrl + " down err " + e.toString());
            return 4;
        } finally {
            // Closes the response on every path, including after saveBody has consumed the body.
            response.close();
        }
    }

    public final int saveBody(final Response response) throws IOException {
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = response.body().byteStream();
            // The expected total is the remaining body plus bytes already on disk, e.g. 700 + 300
            // = 1000.
            // A 200 answer carries the whole file (the range was not honoured): the temp file is
            // rewritten from the start.
            if (response.code() != HttpURLConnection.HTTP_PARTIAL) {
                this.downloadedBytes = 0;
            }
            long contentLength = response.body().contentLength();
            long sumDownloaded = contentLength + this.downloadedBytes;
            if (this.directory != null && !this.directory.exists()) {
                this.directory.mkdirs();
            }

            File partFile = new File(this.directory, this.tempName);
            boolean finished = true;
            // Appends only when resuming; otherwise any old temp file is truncated.
            fileOutputStream = new FileOutputStream(partFile, this.downloadedBytes > 0);

            // Counting starts at the bytes already on disk, so 850 written of 1,000 reports 85.
            long written = this.downloadedBytes;
            byte[] buffer = new byte[8192];

            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) break;
                fileOutputStream.write(buffer, 0, read);
                written += read;
                onProgress(contentLength < 0 ? 0 : (int) (100L * written / sumDownloaded));
                // A cancel returns 3 after the chunk is written, leaving the partial temp file for
                // the next run to resume.
                if (this.canceled) return 3;
            }

            // Closed before partFile.length() so the comparison sees every written byte.
            fileOutputStream.flush();
            fileOutputStream.close();
            Log.i(TAG, "write file rename log:total =" + sumDownloaded + ";file.length=" + partFile.length());
            // A short or overlong temp file is not promoted. It stays in place and the result is
            // 4.
            // Without a Content-Length (chunked) the whole body read counts as complete.
            if (contentLength < 0 || partFile.length() == sumDownloaded) {//判断文件先前下载的内容和影片一致
                new File(this.targetFile.getAbsolutePath()).delete();
                try {
                    this.targetFile.createNewFile();
                    // If the rename fails, FileOps.copy is tried and its result becomes the
                    // outcome.
                    if (!partFile.renameTo(this.targetFile)) {
                        finished = FileOps.copy(partFile, this.targetFile);
                    }
                } catch (IOException e) {
                    new File(this.targetFile.getAbsolutePath()).delete();
                    finished = false;
                }

                if (finished) {
                    return 2;
                }
            }
            return 4;//影片内容不一致
        } finally {
            LogFileUtils.closeQuietly(inputStream);
            LogFileUtils.closeQuietly(fileOutputStream);
        }
    }

    @Override
    public final void run() {
        LogFacade.debug(TAG, "run download: " + this.videoUrl);
        int status = 2;
        this.running = true;
        this.startTime = SystemClock.elapsedRealtime();
        // Wall-clock start kept per url for the load-duration report made in reportResult.
        VideoLoadReporter.loadTimes.put(this.videoUrl, new Pair<>(System.currentTimeMillis(), 0L));
        new VideoLoadReporter(11).with("post_id", this.videoUrl).report();
        listener.onStart();
        SafeRequestBuilder safeRequestBuilder = new SafeRequestBuilder();
        File tempFile = new File(this.directory, tempName);

        // A leftover temp file of, say, 300 bytes yields the header "bytes=300-", asking only for
        // the rest.
        long tempLen = !tempFile.exists() ? 0 : tempFile.length();
        this.downloadedBytes = tempLen;
        if (tempLen > 0) {
            Log.i(TAG, "append file, currentSize: " + this.downloadedBytes);
            String range = "bytes=" + this.downloadedBytes + "-";
            // 校验后设置 RANGE 头
            // The header name and value are validated before the header is added.
            safeRequestBuilder.addHeader("RANGE", range);
        }
        Request request = safeRequestBuilder.url(this.videoUrl).build();
        OkHttpClient client = ComponentRegistry.get(HttpSender.class).getClient();
        Call call = client.newCall(request);

        synchronized (this) {
            this.call = call;
        }
        try {
            // execute blocks this thread; an IOException from it, such as a failed connection,
            // becomes status 0, while processResponse handles its own read errors.
            status = processResponse(call.execute());
        } catch (IOException e) {
            status = 0;
        } finally {
            // Every outcome is reported, and running is cleared only after the listener callback
            // returns.
            reportResult(status);
            this.running = false;
        }
    }

    public final void reportResult(int status) {
        if (!this.canceled) {
            // result is "1" only for status 2, and errortype is 1 only for the storage shortage
            // status 1; time is milliseconds since run started.
            this.params.put("result", status == 2 ? "1" : "0");
            this.params.put("err_code", String.valueOf(status));
            this.params.put("error_info", errorMessage(status));
            this.params.put("time", String.valueOf(SystemClock.elapsedRealtime() - this.startTime));
            this.params.put("errortype", String.valueOf(status == 1 ? 1 : 0));

        }
        // Success reports event 12, failure event 13 with the raw status as fail_reason, each with
        // the load duration.
        if (status == 2) {
            LogFacade.debug(TAG, "success");
            VideoLoadReporter.recordLoadEnd(this.videoUrl);
            VideoLoadReporter reporter = new VideoLoadReporter(12);
            reporter.reportLoadDuration(this.videoUrl);
            reporter.with("post_id", this.videoUrl)
                    .report();
            this.listener.onSuccess(this.targetFile);
        } else {
            LogFacade.debug(TAG, errorMessage(status));
            VideoLoadReporter.recordLoadEnd(this.videoUrl);
            VideoLoadReporter reporter = new VideoLoadReporter(13);
            reporter.reportLoadDuration(this.videoUrl);
            reporter.with("post_id", this.videoUrl)
                    .with("fail_reason", status)
                    .report();
            LogFacade.error(TAG, "download, onFailure " + status);
            DownloadListener downloadListener = this.listener;
            // A canceled task always tells the listener 3, even when the raw status was 0 or 4.
            if (this.canceled) {
                status = 3;
            }
            downloadListener.onFailure(status);
        }
    }
}
