/*
 * Contract for components that set themselves up once and report it.
 */
package app.core.init;

public interface Initializable {

  void initialize();

  boolean isInitialized();
}
