/*
 * Mutable box that fetchDeviceId fills with the loaded info and returns.
 */
package deviceid;

public final class ValueHolder<T extends DeviceIdInfo>
{
  public T value;
}
