package app.stat2;

import a1.Lambda;
import func.Function0;

/**
 * Supplies the value of {@link StatManager#httpStatEnabled}.
 */
public final class TrueSupplier extends Lambda implements Function0 {

    public static final TrueSupplier INSTANCE = new TrueSupplier();

    @Override
    public final Object invoke() {
        return Boolean.TRUE;
    }
}
