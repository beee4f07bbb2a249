package deviceid;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Error callback given to loadDeviceId; apart from the two null checks it does nothing with
 * the code and message.
 */
public final class LoadErrorCallback
  extends Lambda
  implements Function2
{
  public final DeviceIdFetchTask owner;
  
  public LoadErrorCallback(DeviceIdFetchTask task)
  {
    super(2);
    owner = task;
  }
  
  @Override
  public final Object invoke(Object first, Object second)
  {
    ErrorCode errorCode = (ErrorCode)first;
    String errorMessage = (String)second;
    Intrinsics.checkNotNullParameter(errorCode, "loadErrCode");
    Intrinsics.checkNotNullParameter(errorMessage, "loadErrMsg");
    return Unit.INSTANCE;
  }
}
