/*
 * Source of a device id string; callers treat null and empty as missing.
 */
package deviceid;

public abstract interface DeviceIdInfo
{
  public abstract String getDeviceId();
}
