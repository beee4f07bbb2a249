/*
 * Holds one shared ComputationScheduler, a RequestQueue subclass adding no members.
 */
package app.core.rx;

public final class ComputationScheduler extends RequestQueue {

  public static final ComputationScheduler INSTANCE = new ComputationScheduler();
}
