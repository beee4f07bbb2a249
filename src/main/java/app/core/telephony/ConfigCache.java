package app.core.telephony;

import android.util.LruCache;

import java.util.regex.Pattern;

public final class ConfigCache {

  /**
   * One process-wide LruCache keyed by String, constructed with the argument 8.
   */
  public final static LruCache<String, Pattern> cache = new LruCache<>(8);
}
