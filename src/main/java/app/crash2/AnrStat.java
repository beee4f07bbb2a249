/*
 * Startup task that reports an ANR by exposing the wrapped AnrData map as its parameters, after
 * adding a from_apm flag to it.
 */
package app.crash2;

import plugin.ParamsProvider;
import plugin.StartupTask;

import java.util.Map;

public final class AnrStat extends StartupTask implements ParamsProvider {
  public final AnrData anrData;

  public AnrStat(AnrData anrData) {
    this.anrData = anrData;
    // Writes into the shared map, so the AnrData itself also carries from_apm=true from now on; a
    // second AnrStat on the same data just overwrites the same value.
    anrData.data.put("from_apm", "true");
  }

  @Override
  public final Map<String, String> getParams() {
    return this.anrData.data;
  }

  @Override
  public final String getTag() {
    return "AnrStat";
  }
}
