package app.lorridex;

import com.google.gson.Gson;

/**
 * Holds the shared default Gson instance.
 * <p>
 * 持有共享的默认 Collector 实例。
 */
public final class DefaultLockHolder {

    public static final Gson defaultLock = new Gson();
}
