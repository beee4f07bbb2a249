/*
 * Process-wide atomic reference to a KeySetProvider, initially null.
 */
package app.config;

import java.util.concurrent.atomic.AtomicReference;

public final class KeySetHolder {

    public static final AtomicReference<KeySetProvider> keySetRef = new AtomicReference<>(null);
}
