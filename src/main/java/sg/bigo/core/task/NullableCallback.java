/*
 * Value consumer that would pass values to an upload cache checker, but its listener is fixed at
 * null.
 */
package sg.bigo.core.task;

import app.util.callback.ValueConsumer;
import app.upload.UploadCacheChecker;

public final class NullableCallback implements ValueConsumer<Object> {
  public final UploadCacheChecker listener = null;

  @Override
  public final void accept(Object value) {
    if (listener != null) {
      listener.checkUploadCache(value);
    }
  }
}
