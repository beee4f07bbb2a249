package deviceid;

import android.content.Context;

import app.guide.PathBuilder;
import app.log.LogFacade;

import app.module.AppContext;
import app.util.LogFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import kotlin.jvm.internal.Intrinsics;

import star.universe.lanlezo.impl.bdid.Bdid;

import util.security.TraceUtils;

/**
 * Loader state: initialized must be true and cache, strategy and fileLockName set before the load
 * tasks run, or they throw.
 */
public final class DeviceIdState<T extends DeviceIdInfo>
{
  public DeviceIdCache<T> cache;
  public T deviceIdInfo;
  public FileChannel fileChannel;
  public String fileLockName;
  public final String fileLockPrefix = "Bdid";
  public boolean initialized;
  public DeviceIdStrategy<T> strategy;

  private static DeviceIdState<Bdid> instance;

  /**
   * The app's loader: ids kept in the file layers of BdidCache, a missing id made by
   * LocalDeviceIdStrategy, the lock file named from the package (empty fileLockName). The first
   * call loads (or makes) the id, so deviceIdInfo is set when this returns.
   */
  public static synchronized DeviceIdState<Bdid> getInstance(Context context)
  {
    if (instance == null)
    {
      DeviceIdState<Bdid> state = new DeviceIdState<>();
      state.cache = new BdidCache();
      state.strategy = new LocalDeviceIdStrategy();
      state.fileLockName = "";
      state.initialized = true;
      fetchDeviceId(state);
      instance = state;
    }
    return instance;
  }
  
  // Opens the channel of the lock file in the app's files directory
  public static final void createFileLock(DeviceIdState state)
  {
    try
    {
      // Does nothing once a channel is open, so repeated calls reuse one channel.
      if (state.fileChannel == null)
      {
        Context context = AppContext.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "AppUtils.getContext()");
        File filesDir = context.getFilesDir();
        String lockName = state.fileLockName;
        if (lockName == null)
        {
          Intrinsics.throwUninitializedPropertyAccessException("fileLockName");
          throw null;
        }
        String fileName;
        // An empty fileLockName falls back to a name built from LogFileUtils.getFilePrefix() and
        // fileLockPrefix; a null one throws.
        if (lockName.length() == 0)
        {
          fileName = PathBuilder.join(new StringBuilder().append(LogFileUtils.getFilePrefix()).append('_'), state.fileLockPrefix, "_file_lock");
        }
        else
        {
          fileName = state.fileLockName;
          if (fileName == null)
          {
            Intrinsics.throwUninitializedPropertyAccessException("fileLockName");
            throw null;
          }
        }
        File file = new File(filesDir, fileName);
        // If the file is missing and cannot be created, the channel stays null and callers run
        // without the file lock.
        if ((!file.exists()) && (!file.createNewFile()))
        {
          LogFacade.error("DeviceId", "create file lock failed, filelock exist = " + file.exists());
        }
        else
        {
          try
          {
            // FileOutputStream truncates the file; the channel is kept open for later lock calls.
            FileChannel channel = new FileOutputStream(file).getChannel();
            Intrinsics.checkNotNullExpressionValue(channel, "FileOutputStream(file).channel");
            state.fileChannel = channel;
          }
          catch (IOException e)
          {
            LogFacade.error("DeviceId", "get file lock err", e);
          }
        }
      }
    }
    catch (Throwable thrown)
    {
      // Checked exceptions such as an IOException from createNewFile propagate undeclared.
      throw rethrow(thrown);
    }
  }
  
  /**
   * Always loads with forceRefresh; holder.value is null when state still has no device id info.
   */
  public static ValueHolder fetchDeviceId(DeviceIdState state)
  {
    ValueHolder holder = new ValueHolder();
    TraceUtils.measureTime(new DeviceIdLoadTask(state, holder, true));
    DeviceIdInfo info = state.deviceIdInfo;
    holder.value = info;
    if (info != null) {
      info.getDeviceId();
    }
    return holder;
  }
  
  /**
   * Throws when no cache has been set.
   */
  public static final DeviceIdCache getCache(DeviceIdState state)
  {
    DeviceIdCache stateCache = state.cache;
    if (stateCache == null)
    {
      Intrinsics.throwUninitializedPropertyAccessException("cache");
      throw null;
    }
    return stateCache;
  }
  
  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException rethrow(Throwable thrown)
    throws E
  {
    throw (E)thrown;
  }
}
