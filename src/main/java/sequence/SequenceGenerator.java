/*
 * Holds one atomic counter, which reset sets back to zero.
 */
package sequence;

import java.util.concurrent.atomic.AtomicLong;

import sg.bigo.sdk.stat.config.Config;

/**
 * Source of the msgid of each cached record (part of EventRecord.key()); starts at 0.
 */
public final class SequenceGenerator {
    /**
     * After reset, values count up from 0 again, so they repeat ones drawn earlier.
     */
    public final AtomicLong sequence = new AtomicLong(0L);

    public SequenceGenerator(Config config) {
    }

    public final void reset() {
        sequence.set(0L);
    }
}
