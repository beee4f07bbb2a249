/*
 * Creates threads through Executors' default factory, then gives each a numbered name and the
 * priority passed to the constructor.
 */
package thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class NamedThreadFactory implements ThreadFactory {

    /* 新线程名称（prefix+计数器） */
    public final String prefix;
    /* 计数器 */
    public final AtomicInteger counter = new AtomicInteger(0);
    /* 默认线程工厂（用于实际创建线程） */
    public final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    /* 线程优先级 */
    public final int priority;

    public NamedThreadFactory(int priority, String prefix) {
        this.prefix = prefix;
        this.priority = priority;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        Thread thread = defaultFactory.newThread(runnable);
        // The counter starts at 0 and is shared by all threads of this factory, giving names like
        // prefix-0, prefix-1; getAndIncrement keeps numbers distinct under concurrent calls.
        thread.setName(prefix + "-" + counter.getAndIncrement());
        thread.setPriority(priority);
        return thread;
    }
}
