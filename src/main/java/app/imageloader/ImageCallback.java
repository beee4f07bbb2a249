package app.imageloader;

/**
 * Outcome hooks for one image load, read from ImageParams.callback.
 */
public interface ImageCallback {
    /** Before the load starts. */
    default void onStart() {
    }

    void onSuccess();

    void onCancel();

    void onError(Exception e);
}
