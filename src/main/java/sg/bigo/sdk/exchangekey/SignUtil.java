/*
 * Declares native calls for setting a Context, choosing the signing mode and signing bytes, and
 * prepares them once in a static initializer. That initializer loads two native libraries through
 * the callback in SignCallbackHolder and passes on its Context when one is available. It then
 * selects the new mode when a callback exists and its initNative returns, or the old mode
 * otherwise.
 */
package sg.bigo.sdk.exchangekey;

import android.content.Context;

public class SignUtil {
    public static native void setContext(Context context);

    public static native void setUseOldSign(boolean useOldSign);

    public static native byte[] sign3(byte[] data);

    static {
        SignCallbackHolder.SignCallback signCallback = SignCallbackHolder.callback;
        // The callback must be assigned before this class is first touched, since it is used here
        // without a null check.
        signCallback.loadLibraries(new String[]{"c++_shared", "exchangekey"});
        Context context = null;
        SignCallbackHolder.SignCallback contextSource = SignCallbackHolder.callback;
        if (contextSource != null) {
            context = contextSource.getContext();
        }
        if (context != null) {
            try {
                setContext(context);
            } catch (UnsatisfiedLinkError unused) {
                // Retry once after a failed native call.
                setContext(context);
            }
        }
        try {
            SignCallbackHolder.SignCallback initCallback = SignCallbackHolder.callback;
            boolean useOldSign = true;
            if (initCallback != null) {
                initCallback.initNative();
                useOldSign = false;
            }
            setUseOldSign(useOldSign);
        } catch (UnsatisfiedLinkError unused) {
            SignCallbackHolder.SignCallback retryCallback = SignCallbackHolder.callback;
            boolean useOldSign = true;
            if (retryCallback != null) {
                retryCallback.initNative();
                useOldSign = false;
            }
            setUseOldSign(useOldSign);
        }
    }
}
