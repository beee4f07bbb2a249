/*
 * Startup task that reports a given map unchanged, with a tag chosen by kind. Unlike AnrStat and
 * CrashStat, it adds no from_apm flag.
 */
package app.crash2;

import plugin.ParamsProvider;
import plugin.StartupTask;

import java.util.Map;

public final class MiscStat extends StartupTask implements ParamsProvider {
  public final int kind;
  public final Map data;

  public MiscStat(int kind, Map map) {
    this.kind = kind;
    this.data = map;
  }

  @Override
  public final Map getParams() {
    return this.data;
  }

  @Override
  public final String getTag() {
    // Only kind 0 maps to the experimental tag; any other value, negatives included, reports as
    // SystemExitStat.
    switch (this.kind) {
      case 0:
        return "ExperimentalFeatureStat";
      default:
        return "SystemExitStat";
    }
  }
}
