package lanlezo.cache;

import runtime.BaseEvent;
import runtime.FlagHolder;
import runtime.ParamChecks;
import runtime.ResponseHolder;
import kotlin.Unit;
import deviceid.ErrorCode;
import func.Function2;

/**
 * Primary-layer error handler for ParallelMultiLayerCache.read; the holders are shared with that
 * read.
 */
public final class PrimaryCacheErrorHandler extends BaseEvent
        implements Function2<ErrorCode, String, Unit> {
    public final FlagHolder readErrorFlag;
    public final ResponseHolder errorCode;
    public final ResponseHolder errorMessage;

    public PrimaryCacheErrorHandler(FlagHolder readErrorFlag, ResponseHolder errorCode, ResponseHolder errorMessage) {
        this.readErrorFlag = readErrorFlag;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public Unit invoke(ErrorCode deviceIdReadErrorCode, String s) {
        ParamChecks.checkNotNull("deviceIdReadErrorCode", deviceIdReadErrorCode);
        ParamChecks.checkNotNull("s", s);
        this.readErrorFlag.value = true;
        this.errorCode.value = deviceIdReadErrorCode;
        // Each call overwrites code and message, so only the last error reaches the callback.
        errorMessage.value = "cache_read_err:".concat(s);
        return Unit.INSTANCE;
    }
}
