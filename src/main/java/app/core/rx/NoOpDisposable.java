/*
 * Shared instance whose disposable and empty-observer getters both return null.
 */
package app.core.rx;

public class NoOpDisposable {

  public static final NoOpDisposable INSTANCE = new NoOpDisposable();

  public y1.f_2 getDisposable() {
    return null;
  }

  public y1.f_2 getEmptyObserver() {
    return null;
  }
}
