/*
 * Startup task that reports a crash with a caller-supplied parameter map, tagged CrashStat.
 */
package app.crash2;

import plugin.ParamsProvider;
import plugin.StartupTask;

import java.util.Map;

public final class CrashStat extends StartupTask implements ParamsProvider {
  public final Map<String, String> params;

  /**
   * The map is stored by reference and gets from_apm=true written into it, so the caller's map
   * changes too; it must be mutable, and null fails at once.
   */
  public CrashStat(Map map) {
    this.params = map;
    map.put("from_apm", "true");
  }

  // Always fails; only the map constructor is usable
  public CrashStat() {
    throw null;
  }

  @Override
  public final Map<String, String> getParams() {
    return this.params;
  }

  @Override
  public final String getTag() {
    return "CrashStat";
  }
}
