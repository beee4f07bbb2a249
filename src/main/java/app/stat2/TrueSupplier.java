/*
 * Kotlin lazy initializer that always yields TRUE, which makes StatManager always create the
 * second, filtered sender.
 */
package app.stat2;

import kotlin.jvm.functions.Function0;

/**
 * Supplies the value of {@link StatManager#httpStatEnabled}.
 */
public final class TrueSupplier implements Function0<Boolean> {

    public static final TrueSupplier INSTANCE = new TrueSupplier();

    @Override
    public final Boolean invoke() {
        return Boolean.TRUE;
    }
}
