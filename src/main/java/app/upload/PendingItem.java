/*
 * Pairs a stored row id with its upload item; UploadCacheChecker treats a null item as invalid and
 * deletes that row.
 */
package app.upload;

import sg.bigo.framework.service.tmpuploadfile.manage.UploadItem;

public final class PendingItem {

    public int rowId;
    public final UploadItem uploadItem;

    public PendingItem(int rowId, UploadItem uploadItem) {
        this.rowId = rowId;
        this.uploadItem = uploadItem;
    }
}
