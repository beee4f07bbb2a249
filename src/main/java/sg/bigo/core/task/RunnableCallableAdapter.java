/*
 * Wraps a Runnable as a Callable; CallableFunction takes this type as its callable.
 */
package sg.bigo.core.task;

import java.util.concurrent.Callable;

public final class RunnableCallableAdapter implements Callable {
    public final Runnable task;

    public RunnableCallableAdapter(Runnable task) {
        this.task = task;
    }

    @Override
    public final Object call() throws Exception {
        // Anything thrown by the task reaches the caller of call.
        task.run();
        return null;
    }
}
