/*
 * Gathers log files under a root, groups them into zip archives of roughly 2 MiB each, and hands
 * each archive to a shared uploader. uploadFile collects matching files with collectFiles and
 * computes break indexes from running sizes. It then either stages everything into one "_all"
 * directory or lets packBatches walk the list recursively, staging and posting each batch as
 * "_indexN". Every archive goes through postFile, which zips a staging directory under the
 * external "fastDfs_tmp" folder, deletes the staging copy, and then either posts the zip or
 * reports a failure code. uploadFileRecorded posts a file that already exists without building an
 * archive.
 */
package app.logupload;

import android.content.Context;
import android.text.TextUtils;

import app.core.init.SingleInitComponent;
import app.device2.AppHelper;
import app.log.LogFacade;
import app.upload.UploadRecordManager;
import dfs.TokenManager;
import app.module.AppContext;
import app.util.ProcessNameProvider;
import util.FileOps;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;
import app.util.LogFileUtils;
import app.core.telephony.NetworkUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.regex.Pattern;

import sg.bigo.framework.service.tmpuploadfile.manage.UploadItem;

/**
 * Upload service for application logs.
 */
public final class LogUploader extends SingleInitComponent implements UploadService {

    /**
     * Log tag used by every message from this class.
     */
    private static final String TAG = "UploadFileService";

    public LogUploader(Context context) {
        super(context);
    }

    /**
     * Builds the base archive name from trigger time and channel, so trigger time 20 and channel 3
     * give appLog_ver20_3.zip, and every batch name is derived by replacing its ".zip" suffix.
     */
    @Override
    public final void uploadFile(File root, FileFilter fileFilter, int channel, int retryTime, String nameSuffix, String namePattern, long triggerTime, String token, String extraInfo, UploadCallback callback) {
        String uploadName = "appLog" + "_ver" + triggerTime + "_" + channel + ".zip";
        LogFacade.debug(TAG, "file：" + root.getName() + ",uploadName:" + uploadName);

        String url = AppHelper.uploadUrl;
        // A null or empty configured URL falls back to the fixed endpoint with the configured
        // bucket appended.
        if (TextUtils.isEmpty(url)) {
            LogFacade.warn(TAG, "the upload url is empty, use default one");
            url = "https://files-hk.upload.example/file/new?bucket=" + AppHelper.uploadBucket;
        }
        // Shared working folder for every staging directory and zip built during this upload.
        File tempSources = new File(AppContext.getContext().getExternalFilesDir(null) + File.separator + "fastDfs_tmp");

        if (!tempSources.exists() || !tempSources.isDirectory()) {
            tempSources.mkdir();
        }

        if(!uploadName.endsWith(".zip")) {
            uploadName += ".zip";
        }

        String desSource = tempSources.getAbsolutePath() + File.separator;

        ArrayList<File> fileList = new ArrayList<>();
        collectFiles(fileList, root, nameSuffix, fileFilter, namePattern);

        // When nothing matched, failure code 21 is reported with size "0", and no archive is built
        // and the callback is not called.
        if (fileList.isEmpty()) {
            LogFacade.warn(TAG, "file filter and the result empty, not upload");
            UploadReporter.getInstance().reportFailure(channel, 21, "file filter is empty", triggerTime, "0", retryTime, extraInfo);
            return;
        } else {
            for(File file : fileList) {
                LogFacade.debug(TAG, "the file filter result is " + file.getAbsolutePath());
            }
        }

        // split the files into batches of about 2 MB each
        ArrayList<Integer> breakList = new ArrayList<>();
        long tmpCountData = 0;
        long length;
        for (int i = 0; i < fileList.size(); i++) {
            length = fileList.get(i).length();
            tmpCountData += length;
            // The total is rounded down to whole MiB, and anything under 1 MiB counts as 1, so a
            // break is recorded only once the running total reaches 2 MiB. With sizes 1.5, 0.8 and
            // 3 MiB the totals are 1.5 (1), then 2.3 (2, break at index 1, reset), then 3 (3,
            // break at index 2), giving breakList [1, 2].
            long mbData = (tmpCountData < 1024 * 1024) ? 1 : tmpCountData / 1024 / 1024;
            if (mbData >= 2) {
                // Resetting here makes the next batch count only the files after index i, while
                // the file that crossed the limit stays in the batch it closes.
                tmpCountData = 0;
                breakList.add(Integer.valueOf(i));
            }
        }

        // With no break, for example a single 3 MB file or files totalling under 2 MB, everything
        // goes into one "_all" archive, such as appLog_ver20_3_all.zip for trigger time 20 and channel 3.
        if (fileList.size() == 1 || breakList.isEmpty()) {
            File indexFileZip = new File(desSource, uploadName.replace(".zip", "_all" + ".zip"));
            File indexSource = new File(desSource, "indexAll" + File.separator);
            if (!indexSource.exists()) {
                indexSource.mkdir();
            }

            for (File file : fileList) {
                // Overwrite is true, so a file already present in the staging directory is
                // replaced rather than making the copy fail.
                FilesKt.copyTo(file, new File(indexSource, file.getName()), true, ConstantsKt.DEFAULT_BUFFER_SIZE);
            }

            // postFile zips indexAll into the "_all" zip and then deletes indexAll.
            postFile(indexSource.getAbsolutePath(), indexFileZip.getAbsolutePath(), channel, retryTime, url, triggerTime, token, extraInfo, callback);
        } else {
            ArrayList<String> needZip = new ArrayList<>();
            // packBatches posts a zip at each break index and returns the next unused batch
            // number, and any files after the last break are left in needZip.
            int batchIndex = packBatches(0, 0, fileList, needZip, breakList, uploadName, desSource, channel, retryTime, url, triggerTime, token, extraInfo, callback);
            // With four files of 1.5, 0.8, 3 and 0.5 MiB, breakList is [1, 2], packBatches returns
            // 2, and the last file is posted here as "_index2".
            if (!needZip.isEmpty()) {
                // some files left to be zipped
                File leftoverZip = new File(desSource, uploadName.replace(".zip", "_index" + batchIndex + ".zip"));
                ArrayList<String> leftoverFiles = new ArrayList<>(needZip);
                File leftoverSource = new File(desSource, "index" + batchIndex + File.separator);
                if (!leftoverSource.exists()) {
                    leftoverSource.mkdir();
                }
                for (int j = 0; j < leftoverFiles.size(); j++) {
                    File leftoverFile = new File(leftoverFiles.get(j));
                    FilesKt.copyTo(leftoverFile, new File(leftoverSource, leftoverFile.getName()), true, ConstantsKt.DEFAULT_BUFFER_SIZE);
                }
                postFile(leftoverSource.getAbsolutePath(), leftoverZip.getAbsolutePath(), channel, retryTime, url, triggerTime, token, extraInfo, callback);
                needZip.clear();
            }
        }
    }

    /**
     * Handles one file per call and recurses to the next, so stack depth grows with the file
     * count. currentIndex must be a valid index into fileList, and breakList must hold ascending
     * indexes as built by uploadFile, because only breakList.get(batchIndex) is compared. When the
     * current file closes a batch, the paths in needZip are copied into "index<batchIndex>",
     * posted as "_index<batchIndex>", and needZip is cleared. Returns the batch number after the
     * last one posted.
     */
    public static int packBatches(int currentIndex, int batchIndex, ArrayList<File> fileList, ArrayList<String> needZip,
                    ArrayList<Integer> breakList, String nameTemplate, String desSource,
                    int channel, int retryTime, String url, long triggerTime, String token, String extraInfo, UploadCallback callback) {

        needZip.add(fileList.get(currentIndex).getAbsolutePath());
        // Once every break has been used, the bounds check stops further comparisons, so later
        // files only accumulate in needZip.
        if (batchIndex < breakList.size() && currentIndex == breakList.get(batchIndex)) {
            File zipFile = new File(desSource, nameTemplate.replace(".zip", "_index" + batchIndex + ".zip"));

            ArrayList<String> copiedFiles = new ArrayList<>(needZip);
            File zipSource = new File(desSource, "index" + batchIndex + File.separator);
            if (!zipSource.exists()) {
                zipSource.mkdir();
            }

            for (int i = 0; i < copiedFiles.size(); i++) {
                File currentFile = new File(copiedFiles.get(i));
                FilesKt.copyTo(currentFile, new File(zipSource, currentFile.getName()), true, ConstantsKt.DEFAULT_BUFFER_SIZE);
            }

            postFile(zipSource.getAbsolutePath(), zipFile.getAbsolutePath(), channel, retryTime, url, triggerTime, token,
                    extraInfo, callback);

            needZip.clear();
            batchIndex = batchIndex + 1;
        }

        currentIndex++;
        return currentIndex < fileList.size()
                ? packBatches(currentIndex, batchIndex, fileList, needZip, breakList, nameTemplate, desSource, channel,
                        retryTime, url, triggerTime, token, extraInfo, callback)
                : batchIndex;
    }

    /**
     * Walks entry depth first and appends each regular file it reaches to resultList. An entry
     * that is itself a file is added without going through the suffix, filter or pattern, so a
     * root that is a file is always collected.
     */
    public static void collectFiles(ArrayList<File> resultList, File entry, String suffix, FileFilter fileFilter,
                                     String namePattern) {
        if (entry.isFile()) {
            resultList.add(entry);
            return;
        }

        // A null or empty namePattern means no pattern. Otherwise it is compiled as a regular
        // expression.
        Pattern pattern = namePattern == null || TextUtils.isEmpty(namePattern) ? null : Pattern.compile(namePattern);
        SuffixFileFilter filter = new SuffixFileFilter(suffix, fileFilter, pattern);
        // listFiles returns null when entry is not a directory or cannot be read, and that case is
        // logged and adds nothing.
        File[] listFiles = entry.listFiles(filter);
        if (listFiles == null) {
            LogFacade.warn(TAG, entry + " listFiles is null ");
        } else {
            for (File file : listFiles) {
                // Each accepted child is recursed into: files end at the isFile branch, and
                // directories are listed again with the same filter.
                collectFiles(resultList, file, suffix, fileFilter, namePattern);
            }
        }
    }

    /**
     * Posts an existing file directly, skipping the zipping and the process, network, SDK and
     * token checks that postFile applies. The caller's callback is wrapped in a
     * DeleteOnFailureCallback that holds the retry count and the file.
     */
    @Override
    public final void uploadFileRecorded(File file, int channel, int retryTime, long triggerTime, String token, String extraInfo, UploadCallback callback) {
        String url = AppHelper.uploadUrl;
        if (TextUtils.isEmpty(url)) {
            LogFacade.warn(TAG, "the upload url is empty, use default one");
            url = "https://files-hk.upload.example/file/new?bucket=" + AppHelper.uploadBucket;
        }

        FileUploader.getInstance().postFile(channel, url, file, token, triggerTime, retryTime, true, extraInfo,
                new DeleteOnFailureCallback(callback, retryTime, file));
    }

    /**
     * sourceFileName is the staging directory and fileName the zip path to create. The checks run
     * in a fixed order and the first one that fails ends the call: non-main process, empty zip
     * (code 11), no network (17), SDK not initialized (19), then empty or invalid token (16). Only
     * the process check reports nothing, only the empty-zip case deletes the zip, and the
     * remaining cases keep the zip and add an upload record.
     */
    public static void postFile(String sourceFileName, String fileName, int channel, int retryTime, String url, long triggerTime, String token, String extraInfo, UploadCallback callback) {
        File fileSource = new File(fileName);
        LogFileUtils.zipDirectory(sourceFileName, fileName, "", null, null);
        // The staging directory is removed once zipped, on every path below.
        FileOps.delete(new File(sourceFileName));

        String currentProcessName = ProcessNameProvider.getProcessName();
        // Outside the main process the zip is recorded before its size is checked, so even an
        // empty zip is saved.
        if (!ProcessNameProvider.isMainProcess(currentProcessName)) {
            LogFacade.warn(TAG, "postFile fail for not in ui process, save it");
            UploadRecordManager.getInstance().addRecord(UploadItem.createUploadItem(channel, fileSource.getAbsolutePath(), triggerTime, retryTime));
            return;
        }

        // length() is 0 for a missing file as well as an empty one, so a zip that was never
        // written also ends here with code 11.
        if (fileSource.length() < 1) {
            fileSource.delete();
            UploadReporter.getInstance().reportFailure(channel, 11, "zip size = 0", triggerTime, "0", retryTime, extraInfo);
            return;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            LogFacade.warn(TAG, "postFile fail for network not available, save it");
            UploadRecordManager.getInstance().addRecord(UploadItem.createUploadItem(channel, fileSource.getAbsolutePath(), triggerTime, retryTime));
            UploadReporter.getInstance().reportFailure(channel, 17, "network unavailable", triggerTime, String.valueOf(fileSource.length()), retryTime, extraInfo);
            return;
        }

        if (!UploadRecordManager.isSdkInitialized()) {
            LogFacade.warn(TAG, "postFile fail for sdk not init, save it");
            UploadRecordManager.getInstance().addRecord(UploadItem.createUploadItem(channel, fileSource.getAbsolutePath(), triggerTime, retryTime));
            UploadReporter.getInstance().reportFailure(channel, 19, "sdk not init", triggerTime, String.valueOf(fileSource.length()), retryTime, extraInfo);
            return;
        }

        if (token.isEmpty() || !TokenManager.isTokenValid()) {
            LogFacade.warn(TAG, "postFile fail for token not valid, save it");
            UploadRecordManager.getInstance().addRecord(UploadItem.createUploadItem(channel, fileSource.getAbsolutePath(), triggerTime, retryTime));
            UploadReporter.getInstance().reportFailure(channel, 16, "token not valid", triggerTime, String.valueOf(fileSource.length()), retryTime, extraInfo);
            return;
        }

        // Only when every check passes is the zip posted, with UploadRecordCallback given the
        // caller's callback, retry count, channel, file and trigger time.
        FileUploader.getInstance().postFile(channel, url, fileSource, token, triggerTime, retryTime, true, extraInfo,
                new UploadRecordCallback(callback, retryTime, channel, fileSource, triggerTime));
    }
}
