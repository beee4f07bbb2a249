/*
 * Runs DeviceIdFetchTask while holding locks so that fetches do not overlap. Within the process it
 * synchronizes on a shared Byte instance. When the lock file channel could be opened, it also
 * holds a FileLock on that file for the whole fetch.
 */
package deviceid;

import app.device2.AppHelper;
import app.log.LogFacade;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public final class LockedDeviceIdTask
  extends Lambda
  implements Function0
{
  public final boolean forceRefresh;
  public final DeviceIdState state;
  public final AppHelper tracker;
  
  public LockedDeviceIdTask(DeviceIdState state, AppHelper helper, boolean refresh)
  {
    super(0);
    this.state = state;
    tracker = helper;
    forceRefresh = refresh;
  }
  
  @Override
  public final Object invoke()
  {
    try
    {
      if (!state.initialized) {
        throw new IllegalStateException("Check failed.");
      }
      DeviceIdState.createFileLock(state);
      DeviceIdFetchTask fetchTask = new DeviceIdFetchTask(this);
      // There is no channel when the lock file could not be created or opened; the fetch then runs
      // under the in-process lock alone.
      if (state.fileChannel == null)
      {
        // Byte.valueOf returns a cached instance, so every caller in the process locks the same
        // object.
        synchronized (Byte.valueOf((byte)0))
        {
          fetchTask.invoke();
        }
      }
      else
      {
        // Besides the in-process lock, hold the file lock while fetching
        synchronized (Byte.valueOf((byte)0))
        {
          FileLock lock = null;
          try
          {
            FileChannel channel = state.fileChannel;
            if (channel == null)
            {
              Intrinsics.throwUninitializedPropertyAccessException("fileChannel");
              throw null;
            }
            // channel.lock() blocks until this process holds an exclusive lock on the whole file.
            lock = channel.lock();
            fetchTask.invoke();
          }
          catch (Exception e)
          {
            // Errors from locking or fetching are only logged, so the caller returns normally.
            LogFacade.error("DeviceId", "runWithLock err", e);
          }
          finally
          {
            if (lock != null) {
              lock.release();
            }
          }
        }
      }
      return Unit.INSTANCE;
    }
    catch (Throwable thrown)
    {
      // rethrow lets checked exceptions leave invoke, which declares none.
      throw rethrow(thrown);
    }
  }
  
  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws E
  {
    throw (E)thrown;
  }
}
