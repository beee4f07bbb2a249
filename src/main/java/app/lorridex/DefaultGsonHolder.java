/*
 * One Gson is created when the class loads and shared, and Gson can be used from several threads
 * at once.
 */
package app.lorridex;

import com.google.gson.Gson;

/**
 * Holds the shared default Gson instance.
 * <p>
 * 持有共享的默认 Gson 实例。
 */
public final class DefaultGsonHolder {

    public static final Gson gson = new Gson();
}
