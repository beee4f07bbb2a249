/*
 * Observable hook that wraps its input in a new d_2.
 */
package app.core.rx;

import d2.d_2;
import y1.l;

public final class ResultWrapperInterceptor implements c2.c_2<l.b_2, l.b_2> {
  @Override
  public final l.b_2 c_5(final l.b_2 source) {
    return new d_2<>(source);
  }
}
