/*
 * Contract for a cache that returns, loads and stores device id info.
 */
package deviceid;

import star.universe.lanlezo.impl.bdid.Bdid;

public abstract interface DeviceIdCache<T extends DeviceIdInfo>
{
  public abstract Bdid get();
  
  public abstract String loadDeviceId(LoadErrorCallback callback);
  
  public abstract void store(T info);
}
