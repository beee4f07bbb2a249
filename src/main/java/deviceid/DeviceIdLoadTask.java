/*
 * Entry step of a device id fetch. It requires an initialized state, opens the lock file channel,
 * and runs LockedDeviceIdTask under TraceUtils.measureTime only when state.deviceIdInfo lacks a
 * non-empty id.
 */
package deviceid;

import app.device2.AppHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import util.security.TraceUtils;

public final class DeviceIdLoadTask
  extends Lambda
  implements Function0
{
  public final boolean forceRefresh;
  public final DeviceIdState state;
  public final ValueHolder result;
  
  public DeviceIdLoadTask(DeviceIdState state, ValueHolder holder, boolean refresh)
  {
    super(0);
    this.state = state;
    result = holder;
    forceRefresh = refresh;
  }
  
  @Override
  public final Object invoke()
  {
    if (!state.initialized) {
      throw new IllegalStateException("Check failed.");
    }
    // createFileLock returns at once if fileChannel is already open, so calling it again later
    // costs little.
    DeviceIdState.createFileLock(state);
    DeviceIdInfo info = state.deviceIdInfo;
    String deviceId;
    if ((info == null) || ((deviceId = info.getDeviceId()) == null) || (deviceId.length() == 0))
    {
      AppHelper tracker = new AppHelper();
      TraceUtils.measureTime(new LockedDeviceIdTask(state, tracker, forceRefresh));
    }
    return Unit.INSTANCE;
  }
}
