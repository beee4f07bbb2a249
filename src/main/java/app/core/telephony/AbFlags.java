/*
 * Reads real-time A/B flags from ABFlagHelper, but only after a one-time probe confirms that
 * CurWorkABListener can be resolved. The probe result and a done flag are volatile statics set
 * under the class lock, so the check runs once per process. getAbFlags never throws and never
 * returns null; on any failure it returns an empty map.
 */
package app.core.telephony;

import java.util.HashMap;
import java.util.Map;

import sg.bigo.config.ABFlagHelper;
import sg.bigo.config.CurWorkABListener;
import app.device2.AppHelper;

public final class AbFlags {

  public final static AbFlags instance = new AbFlags();

  public static volatile boolean abListenerAvailable;
  public static volatile boolean initialized = false;

  public static HashMap getAbFlags() {
    try {
      if (isCurWorkAvailable()) {
        final ABFlagHelper abFlagHelper = ABFlagHelper.getInstance();
        final Map abFlags = abFlagHelper.getRealTimeABFlagsMap();
        if (null != abFlags) {
          // Returns a copy, so callers can change the map without touching the helper's own map.
          return new HashMap(abFlags);
        }
      }
    } catch (final Exception e) {
      // ignore
    }
    return new HashMap();
  }

  public static boolean isCurWorkAvailable() {
    if (!initialized) {
      synchronized (AbFlags.class) {
        if (!initialized) {
          try {
            // resolving the class literal fails when the listener class is absent
            final Class<CurWorkABListener> listenerClass = CurWorkABListener.class;
            abListenerAvailable = true;
          } catch (Throwable e) {
            AppHelper.logException(e);
          }
          // Set even when resolution failed, so a missing class is probed and logged only once and
          // later calls return false.
          initialized = true;
        }
      }
    }
    return abListenerAvailable;
  }
}
