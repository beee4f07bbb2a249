/*
 * Holds one pending upload: a channel, a source file path, the time the upload was triggered and
 * the retries left, all mutable through setters. The static factory fills every field through
 * those setters and applies no checks. Equality and hashing both use trigger time, retries left
 * and path but never channel, so items that differ only in channel count as the same key in a
 * HashSet or HashMap.
 */
package sg.bigo.framework.service.tmpuploadfile.manage;

public class UploadItem {
    private int channel;
    private int restRetryTime;
    private String sourceFilePath;
    private long uploadTriggerTime;

    public UploadItem() {
    }

    /**
     * Any path is accepted here, including null, which only fails later once equals or hashCode
     * runs.
     */
    public static UploadItem createUploadItem(int channel, String sourceFilePath, long uploadTriggerTime, int restRetryTime) {
        UploadItem newItem = new UploadItem();
        newItem.setUploadTriggerTime(uploadTriggerTime);
        newItem.setChannel(channel);
        newItem.setSourceFilePath(sourceFilePath);
        newItem.setRestRetryTime(restRetryTime);
        return newItem;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UploadItem that = (UploadItem) o;
        // Channel is not compared, matching hashCode, so equal items always land in the same hash
        // bucket.
        if (this.uploadTriggerTime != that.uploadTriggerTime || this.restRetryTime != that.restRetryTime || !this.sourceFilePath.equals(that.sourceFilePath)) {
            return false;
        }
        return true;
    }

    /**
     * Built from the same fields as equals. Example: trigger time 2, retries 3 gives
     * (2*31+3)*31 = 2015, plus the path hash; a null path fails here too.
     */
    @Override
    public int hashCode() {
        return (((Long.hashCode(this.uploadTriggerTime) * 31) + this.restRetryTime) * 31) + this.sourceFilePath.hashCode();
    }

    public int getChannel() {
        return this.channel;
    }

    public int getRestRetryTime() {
        return this.restRetryTime;
    }

    public String getSourceFilePath() {
        return this.sourceFilePath;
    }

    public long getUploadTriggerTime() {
        return this.uploadTriggerTime;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setRestRetryTime(int restRetryTime) {
        this.restRetryTime = restRetryTime;
    }

    public void setSourceFilePath(String sourceFilePath) {
        this.sourceFilePath = sourceFilePath;
    }

    public void setUploadTriggerTime(long uploadTriggerTime) {
        this.uploadTriggerTime = uploadTriggerTime;
    }
}
