package sg.bigo.core.task;

import app.util.callback.ValueConsumer;
import app.upload.UploadCacheChecker;

/**
 * Forwards each accepted value to the upload cache checker's checkUploadCache.
 */
public final class CallbackAdapter implements ValueConsumer<Object> {
  public final UploadCacheChecker listener;

  public CallbackAdapter(UploadCacheChecker listener) {
    this.listener = listener;
  }

  @Override
  public final void accept(Object value) {
    // With a null listener, accept does nothing and the value is dropped.
    if (listener != null) {
      listener.checkUploadCache(value);
    }
  }
}
