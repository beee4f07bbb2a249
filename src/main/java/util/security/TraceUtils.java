/*
 * Holds a shared Gson instance with default settings and a helper that runs a block between two
 * elapsedRealtime reads.
 */
package util.security;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import kotlin.jvm.functions.Function0;

public final class TraceUtils {
    public static final Gson gson;

    static {
        gson = new GsonBuilder().create();
    }

    public static final void measureTime(Function0 block) {
        SystemClock.elapsedRealtime();
        // The block runs once, synchronously on the calling thread, and any exception it throws
        // propagates.
        block.invoke();
        SystemClock.elapsedRealtime();
    }
}
