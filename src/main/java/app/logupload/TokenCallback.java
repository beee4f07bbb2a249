/*
 * Neither method carries data; the outcome is told only by which method is called.
 */
package app.logupload;

/**
 * Outcome of an upload token request.
 */
public interface TokenCallback {
    void onSuccess();

    void onFailure();
}
