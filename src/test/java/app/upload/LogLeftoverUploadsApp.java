/*
 * Seeds the upload record store before the app starts. One zip is written an hour back into the
 * app's tmp upload dir, and a second path is only named. Both get records through the manager,
 * whose singleton is cleared before and after, so the app's own start must rebuild the uploads
 * from the stored records.
 */
package app.upload;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import sg.bigo.framework.service.tmpuploadfile.manage.UploadItem;
import video.like.wallpaper.ApmStandIns;
import video.like.wallpaper.App;

/**
 * The app started again after an earlier run left two uploads in its retry database: a zip still on disk and one
 * whose zip is gone. The records are written by the app's own manager, whose memory then ends with that run.
 */
public class LogLeftoverUploadsApp extends App {

    static File leftZip;
    static File goneZip;
    static long receivedBefore;

    @Override
    public void onCreate() {
        File dir = new File(getExternalFilesDir(null), "fastDfs_tmp");
        dir.mkdirs();
        // The two names differ by one millisecond in their time part, so the files and records
        // stay distinct.
        long earlier = System.currentTimeMillis() - 3600_000L;
        leftZip = new File(dir, "appLog_ver" + earlier + "_8_all.zip");
        goneZip = new File(dir, "appLog_ver" + (earlier - 1) + "_8_all.zip");
        try {
            Files.write(leftZip.toPath(), ("PK left from the earlier run " + earlier).getBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        UploadRecordManager.instance = null;
        UploadRecordManager.getInstance().addRecord(UploadItem.createUploadItem(8, leftZip.getAbsolutePath(), earlier, 2));
        UploadRecordManager.getInstance().addRecord(UploadItem.createUploadItem(8, goneZip.getAbsolutePath(), earlier - 1, 3));
        UploadRecordManager.instance = null;
        // The mark is taken before super.onCreate, so everything the starting app sends counts as
        // received after it.
        receivedBefore = ApmStandIns.mark();
        super.onCreate();
    }
}
