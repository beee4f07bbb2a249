/*
 * Lets a typed target be posted as a Runnable, and run treats target as a Kotlin Function0.
 */
package app.splitinstall2;

import runtime.ParamChecks;
import kotlin.jvm.functions.Function0;

/**
 * Runs the Function0 held in target and requires a non-null result.
 */
public final class CacheCleanupTask implements Runnable {

    public final int type;

    public final Object target;

    public CacheCleanupTask(int type, Object target) {
        this.type = type;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every type value falls to the default branch, so target must be a Function0 or the cast
        // throws ClassCastException.
        switch (this.type) {
            default:
                Function0 function0 = (Function0) this.target;
                ParamChecks.checkNotNull("invoke(...)", function0.invoke());
                break;
        }
    }
}
