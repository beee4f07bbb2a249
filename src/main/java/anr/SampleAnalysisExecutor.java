/*
 * Creates one single-thread executor on first use of the lazy field and shares it afterwards.
 * Kotlin's lazy runs its supplier at most once in its default synchronized mode, so threads that
 * read it first at the same time get the same executor.
 */
package anr;

import java.util.concurrent.Executors;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

public final class SampleAnalysisExecutor {
    /**
     * Each executor this supplier creates runs tasks one at a time, in submission order.
     */
    public static final Lazy executor = LazyKt.lazy(ExecutorSupplier.INSTANCE);

    public static final class ExecutorSupplier implements Function0 {
        /**
         * Holds no state, so one shared instance serves as the lazy initializer.
         */
        public static final ExecutorSupplier INSTANCE = new ExecutorSupplier();

        @Override
        public final Object invoke() {
            return Executors.newSingleThreadExecutor();
        }
    }
}
