/*
 * Callbacks that report a download's start, known size, progress, finished file or failure code.
 */
package download;

import java.io.File;

public interface DownloadListener {
    void onFailure(int errorCode);

    void onFileSizeKnown();              // 知道文件大小后回调

    void onProgressChanged();            // 进度变化时回调

    void onStart();                      // 开始下载时回调

    void onSuccess(File file);
}
