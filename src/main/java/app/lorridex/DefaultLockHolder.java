package app.lorridex;

import app.collect.Collector;

/**
 * Holds the shared default Collector instance.
 * <p>
 * 持有共享的默认 Collector 实例。
 */
public final class DefaultLockHolder {

    public static final Collector defaultLock = new Collector();
}
