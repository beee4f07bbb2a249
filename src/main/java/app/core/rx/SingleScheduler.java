/*
 * Holds one shared SingleScheduler, an ActivityRule subclass with no members.
 */
package app.core.rx;

public final class SingleScheduler extends ActivityRule {

  public static final SingleScheduler INSTANCE = new SingleScheduler();
}
