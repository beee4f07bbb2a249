/*
 * Supplies the calling thread's ThreadLocalRandom as the Random, so each thread gets its own
 * generator.
 */
package app.random;

import app.platform.PlatformRandom;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomProvider extends PlatformRandom {
    @Override
    public final Random createRandom() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        return current;
    }
}
