/*
 * Single-instance enum holding a static atomic ConfigValue reference, initially null.
 */
package app.config;

import java.util.concurrent.atomic.AtomicReference;

public enum ConfigSingleton implements ConfigComponent {
    INSTANCE;

    public static final AtomicReference<ConfigValue> configRef = new AtomicReference<>(null);
}
