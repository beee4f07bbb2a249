package sg.bigo.core.task;

import app.util.callback.ValueConsumer;
import result.ResultListener;
import app.upload.UploadCacheChecker;

/**
 * Forwards each accepted value to the upload cache checker's onResult.
 */
public final class CallbackAdapter implements ValueConsumer<Object> {
  public final ResultListener listener;

  public CallbackAdapter(UploadCacheChecker listener) {
    this.listener = listener;
  }

  @Override
  public final void accept(Object value) {
    // With a null listener, accept does nothing and the value is dropped.
    if (listener != null) {
      ((UploadCacheChecker) listener).onResult(value);
    }
  }
}
