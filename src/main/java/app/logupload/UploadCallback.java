package app.logupload;

/**
 * For HTTP failures the throwable is null. For transport failures it is the IOException.
 */
public interface UploadCallback {
    void onFailure(int i9, String str, Throwable th);

    void onSuccess(int i9, String str);
}
