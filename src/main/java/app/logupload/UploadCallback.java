/*
 * Receives one upload outcome: a code, a message and, on failure, an optional cause.
 */
package app.logupload;

public interface UploadCallback {
    void onFailure(int code, String msg, Throwable t);

    void onSuccess(int code, String msg);
}
