package app.splitinstall2;

import java.util.HashMap;

/** Holds a map of entries; passed to {@link ModuleManager} by {@link ProvidersFactory}. */
public final class TaskRegistry {

  /**
   * Each registry starts with its own empty, raw-typed map.
   */
  public final HashMap entries = new HashMap<>();
}
