/*
 * Holds one global callback, null until assigned, that supplies a Context, loads native libraries
 * by name and starts native setup.
 */
package sg.bigo.sdk.exchangekey;

import android.content.Context;

public final class SignCallbackHolder {
    public static SignCallback callback;

    public interface SignCallback {
        Context getContext();

        void loadLibraries(String[] libraryNames);

        void initNative();
    }
}
