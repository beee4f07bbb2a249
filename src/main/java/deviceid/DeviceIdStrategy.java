/*
 * Asked for a fresh id when both the cache and storage are empty.
 */
package deviceid;

import star.universe.lanlezo.impl.bdid.Bdid;

public abstract interface DeviceIdStrategy<T extends DeviceIdInfo>
{
  public abstract Bdid getBdid();
}
