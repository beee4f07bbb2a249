/*
 * Fills state.deviceIdInfo when it has no non-empty id, and runs inside the locks taken by
 * LockedDeviceIdTask. It first reads the cache and asks the cache to load from storage if the id
 * is empty. Only when forceRefresh is set and the cache is still empty does it ask the strategy
 * for a new id, storing a non-empty result. Whatever the cache then holds becomes deviceIdInfo.
 */
package deviceid;

import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import star.universe.lanlezo.impl.bdid.Bdid;

public final class DeviceIdFetchTask
  extends Lambda
  implements Function0
{
  public final LockedDeviceIdTask owner;
  
  public DeviceIdFetchTask(LockedDeviceIdTask task)
  {
    super(0);
    owner = task;
  }
  
  @Override
  public final Object invoke()
  {
    LockedDeviceIdTask task = owner;
    DeviceIdInfo currentInfo = task.state.deviceIdInfo;
    String currentId;
    // Null and empty ids are both treated as missing; once an id is known, later calls do no work.
    if ((currentInfo == null) || ((currentId = currentInfo.getDeviceId()) == null) || (currentId.length() <= 0))
    {
      DeviceIdState state = task.state;
      // First try the cache
      boolean cacheEmpty = DeviceIdState.getCache(state).get().getDeviceId().length() == 0;
      if ((cacheEmpty) && (DeviceIdState.getCache(state).get().getDeviceId().length() == 0))
      {
        // Load failures are reported to LoadErrorCallback as an ErrorCode plus a message.
        String loadedId = DeviceIdState.getCache(state).loadDeviceId(new LoadErrorCallback(this));
        Intrinsics.checkNotNullParameter(loadedId, "<set-?>");
      }
      // Then ask the strategy and store a non-empty result in the cache
      if ((DeviceIdState.getCache(state).get().getDeviceId().length() == 0) && (task.forceRefresh))
      {
        SystemClock.elapsedRealtime();
        DeviceIdStrategy strategy = task.state.strategy;
        if (strategy == null)
        {
          Intrinsics.throwUninitializedPropertyAccessException("deviceIdStrategy");
          throw null;
        }
        // A null result or a null or empty id leaves the cache unchanged.
        DeviceIdInfo fetchedInfo = strategy.getBdid();
        SystemClock.elapsedRealtime();
        // The cache is checked again after the strategy call, so an id that is present by then is
        // not overwritten.
        if ((DeviceIdState.getCache(state).get().getDeviceId().length() == 0) && (fetchedInfo != null))
        {
          String fetchedId = fetchedInfo.getDeviceId();
          if ((fetchedId != null) && (fetchedId.length() > 0))
          {
            DeviceIdCache cache = DeviceIdState.getCache(state);
            if (fetchedInfo == null)
            {
              Intrinsics.throwNpe();
              throw null;
            }
            cache.store(fetchedInfo);
          }
        }
      }
      Bdid bdid = DeviceIdState.getCache(state).get();
      String deviceId = bdid.getDeviceId();
      Intrinsics.checkNotNullParameter(deviceId, "<set-?>");
      bdid.getDeviceId();
      // deviceIdInfo is set even when every step failed and the id is empty, so the next call
      // passes the outer check and retries.
      state.deviceIdInfo = bdid;
    }
    return Unit.INSTANCE;
  }
}
