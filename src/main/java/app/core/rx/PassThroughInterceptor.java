/*
 * Observable hook that calls BootRecord.instance.get(), then returns its input unchanged.
 */
package app.core.rx;

import y1.l;

public final class PassThroughInterceptor implements c2.c_2<l.b_2, l.b_2> {

  @Override
  public final l.b_2 c_5(final l.b_2 source) {
    BootRecord.instance.get();
    return source;
  }
}
