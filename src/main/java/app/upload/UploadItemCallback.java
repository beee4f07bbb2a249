/*
 * Upload callback for an item started from the database list. Success deletes the item's stored
 * row by source path. Failure either deletes the row or writes back a copy with one fewer retry
 * and appends that copy to the manager's in-memory queue.
 */
package app.upload;

import app.upload.UploadScheduler.UploadCallback;
import sg.bigo.framework.service.tmpuploadfile.manage.UploadItem;

public final class UploadItemCallback implements UploadCallback {

    public final UploadRecordManager manager;
    public final UploadItem uploadItem;

    public UploadItemCallback(UploadRecordManager manager, UploadItem uploadItem) {
        this.manager = manager;
        this.uploadItem = uploadItem;
    }

    @Override
    public void onSuccess() {
        String sourcePath = this.uploadItem.getSourceFilePath();
        UploadRecordManager.removeRecord(this.manager, sourcePath);
    }

    @Override
    public void onFailure(int errorCode, String errorMsg) {
        int nextRetry = -1;
        // Remaining retries step down from 3 to 2 and from 2 to 1; a count of 1, 0 or any other
        // value leaves nextRetry at -1, so the record is removed. Example: 3 left and error 7 give
        // a stored copy with 2.
        switch (this.uploadItem.getRestRetryTime()) {
            case 2:
                nextRetry = 1;
                break;
            case 3:
                nextRetry = 2;
                break;
        }

        // Error 15 removes the record whatever retries remain; ZipUploadTask uses this code for a
        // missing file.
        if (nextRetry == -1 || errorCode == 15) {
            UploadRecordManager.removeRecord(this.manager, this.uploadItem.getSourceFilePath());
        } else {
            UploadItem newItem = new UploadItem();
            newItem.setRestRetryTime(nextRetry);
            newItem.setSourceFilePath(this.uploadItem.getSourceFilePath());
            newItem.setChannel(this.uploadItem.getChannel());
            newItem.setUploadTriggerTime(this.uploadItem.getUploadTriggerTime());
            UploadRecordManager.updateRecord(this.manager, newItem);

            synchronized (this.manager) {
                this.manager.uploadList.add(newItem);
            }
        }
    }
}
