package app.core.telephony;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a singleton that maintains the cache of Sim card information.
 */
public final class SimInfoCache {

  public final static SimInfoCache instance = new SimInfoCache();

  public volatile static boolean listenerRegistered = false;
  /**
   * 0 means never refreshed, so UpdateSimInfoTask treats it as due.
   */
  public volatile static long lastUpdatedTs = 0L;
  public static List<SimInfo> simInfoList;

  static {
    simInfoList = new ArrayList<>();
  }

  public static final class SimInfo {

    /**
     * Stays -1 unless a per-subscription TelephonyManager was read (API 24+).
     */
    public int simState = -1;
    public int slotIndex;
    public String mccMnc;
    public String networkOperator;
  }
}
