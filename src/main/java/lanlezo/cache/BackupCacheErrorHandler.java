package lanlezo.cache;

import runtime.BaseEvent;
import runtime.FlagHolder;
import runtime.ParamChecks;
import runtime.ResponseHolder;
import kotlin.Unit;
import deviceid.ErrorCode;
import func.Function2;

/**
 * Backup-layer error handler for ParallelMultiLayerCache.read; the holders are shared with that
 * read.
 */
public final class BackupCacheErrorHandler extends BaseEvent
        implements Function2<ErrorCode, String, Unit> {
    public final FlagHolder readErrorFlag;
    public final ResponseHolder errorCode;
    public final ResponseHolder errorMessage;

    public BackupCacheErrorHandler(FlagHolder readErrorFlag, ResponseHolder errorCode, ResponseHolder errorMessage) {
        super();
        this.readErrorFlag = readErrorFlag;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public Unit invoke(ErrorCode deviceIdReadErrorCode, String str) {
        ParamChecks.checkNotNull("deviceIdReadErrorCode", deviceIdReadErrorCode);
        ParamChecks.checkNotNull("s", str);
        this.readErrorFlag.value = true;
        this.errorCode.value = deviceIdReadErrorCode;
        // The bak_ prefix tells backup read errors apart; each call overwrites the previous code
        // and message.
        errorMessage.value = "bak_cache_read_err:".concat(str);
        return Unit.INSTANCE;
    }
}
