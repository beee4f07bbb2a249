package app.core.telephony;

import f.d_2;

public final class ConfigCache {

  /**
   * One process-wide d_2 keyed by String, constructed with the argument 8.
   */
  public final static d_2<String, i1.c_2> cache = new d_2<>(8);
}
