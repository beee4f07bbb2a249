/*
 * Records a primary-layer read error for SerialMultiLayerCache into three refs that the caller
 * shares, so the caller can report the error once after its read pass ends.
 */
package lanlezo.cache;

import kotlin.jvm.internal.Lambda;
import runtime.ParamChecks;
import kotlin.jvm.internal.Ref;
import kotlin.Unit;
import deviceid.ErrorCode;
import kotlin.jvm.functions.Function2;

public final class SingleLayerCacheErrorHandler extends Lambda<Unit>
        implements Function2<ErrorCode, String, Unit> {
    public final Ref.BooleanRef readErrorFlag;
    public final Ref.ObjectRef errorCode;
    public final Ref.ObjectRef errorMessage;

    public SingleLayerCacheErrorHandler(Ref.BooleanRef readErrorFlag, Ref.ObjectRef errorCode, Ref.ObjectRef errorMessage) {
        // Arity 2 matches the two arguments that invoke takes.
        super(2);
        this.readErrorFlag = readErrorFlag;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Each call sets the flag and overwrites the code and message, so the last error wins. For
     * example, "Inner data read error" becomes "cache_read_err:Inner data read error".
     */
    @Override
    public Unit invoke(ErrorCode deviceIdReadErrorCode, String message) {
        ParamChecks.checkNotNull("deviceIdReadErrorCode", deviceIdReadErrorCode);
        ParamChecks.checkNotNull("s", message);
        this.readErrorFlag.element = true;
        this.errorCode.element = deviceIdReadErrorCode;
        errorMessage.element = "cache_read_err:".concat(message);
        return Unit.INSTANCE;
    }
}
