/*
 * Picks one setAccessible strategy when the class loads: the legacy helper below SDK level 9,
 * otherwise the modern helper.
 */
package app.reflect;

import java.lang.reflect.AccessibleObject;

import app.platform.AndroidVersion;

public abstract class AccessibleHelper {
    public abstract void setAccessible(AccessibleObject accessibleObject);

    public static final AccessibleHelper IMPL =
            AndroidVersion.sdkInt < 9
            ? new LegacyReflectionHelper()
            : new ModernReflectionHelper();
}
