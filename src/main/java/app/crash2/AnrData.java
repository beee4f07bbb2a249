/*
 * Wraps a map of ANR report fields and hands that same map out, uncopied, as its parameters.
 */
package app.crash2;

import plugin.ParamsProvider;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AnrData implements ParamsProvider {
  public final Map<String, String> data;

  public AnrData(LinkedHashMap data) {
    this.data = data;
  }

  @Override
  public final Map<String, String> getParams() {
    return this.data;
  }
}
