package util.security;

import android.os.SystemClock;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import kotlin.jvm.functions.Function0;

public final class TraceUtils {
    public static final Gson config;

    static {
        config = new GsonBuilder().create();
    }

    public static final void measureTime(Function0 utils) {
        SystemClock.elapsedRealtime();
        utils.invoke();
        SystemClock.elapsedRealtime();
    }
}
