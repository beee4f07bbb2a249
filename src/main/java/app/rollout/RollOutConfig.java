/*
 * Both fields are volatile, so a thread that reads them sees the latest step and pattern map
 * written by another thread.
 */
package app.rollout;

import android.util.SparseArray;

import java.util.Set;

/**
 * The server-pushed roll-out step and per-uri event-id patterns that Sender.sendEnabled reads
 * (step 2: black-list mode; steps 3 and 6: send nothing).
 */
public final class RollOutConfig {
    public volatile int step;
    public volatile SparseArray<Set<String>> configs;

    public RollOutConfig(SparseArray<SparseArray<Set<String>>> rules) {
    }
}
