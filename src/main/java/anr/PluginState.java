package anr;

import java.util.concurrent.Executors;

public final class PluginState {
    /**
     * Each executor this supplier creates runs tasks one at a time, in submission order.
     */
    public static final r0.d_2 executor = new r0.d_2<>(ExecutorSupplier.INSTANCE);

    public static final class ExecutorSupplier extends a1.h_2 implements z0.a_2 {
        public static final ExecutorSupplier INSTANCE = new ExecutorSupplier();

        @Override
        public final Object a() {
            return Executors.newSingleThreadExecutor();
        }
    }
}
