/*
 * Shared state between the monitor and the frame callback: the collecting flag, the sampler and
 * the Choreographer.
 */
package anr;

import android.view.Choreographer;

public final class FrameCollector {
    public boolean collecting = false;
    public final AbstractStackSampler sampler;
    public Choreographer choreographer;

    public FrameCollector(MainThreadSampler sampler) {
        this.sampler = sampler;
    }
}
