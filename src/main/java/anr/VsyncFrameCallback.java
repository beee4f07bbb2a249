/*
 * Marks sampling cycles from frame callbacks. Each run closes the cycle opened by the previous
 * run; while collecting, it opens a new one and reposts itself 300 ms later. If the main thread
 * blocks, the next run is delayed, so the open cycle lasts as long as the block and the sampler
 * keeps sampling it.
 */
package anr;

import android.os.Message;
import android.os.SystemClock;
import android.view.Choreographer;

import java.util.ArrayList;

public final class VsyncFrameCallback implements Choreographer.FrameCallback {
    public final FrameCollector collector;

    public VsyncFrameCallback(FrameCollector collector) {
        this.collector = collector;
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        FrameCollector collector = this.collector;
        AbstractStackSampler sampler = collector.sampler;
        if (sampler.frameScheduled) {
            sampler.frameScheduled = false;
            Message message = Message.obtain();
            message.what = 2;
            // Cycle length, now minus the start offset, both counted from startTime; a cycle
            // opened at 2000 and closed at 2350 gives 350.
            message.arg2 = (int) (SystemClock.elapsedRealtime() - sampler.cycleStartOffset - sampler.startTime);
            message.obj = sampler.pendingSamples;
            sampler.handler.sendMessage(message);
        }
        if (collector.collecting) {
            sampler = collector.sampler;
            if (!sampler.frameScheduled) {
                sampler.frameScheduled = true;
                Message message = Message.obtain();
                message.what = 1;
                // A pooled list when one is free, else a new one with room for 12.
                ArrayList<BlockInfo> list = (ArrayList<BlockInfo>) sampler.samplePool.acquire();
                if (list == null) {
                    list = new ArrayList<BlockInfo>(12);
                }
                message.obj = list;
                // The same value goes into arg1 and cycleStartOffset, so the close step above can
                // measure from it.
                message.arg1 = sampler.cycleStartOffset = (int) (SystemClock.elapsedRealtime() - sampler.startTime);
                sampler.pendingSamples = list;
                sampler.handler.sendMessage(message);
            }
            // 300 ms plus the wait for the next frame is the usual cycle length. That is below
            // both modes' first-sample delays, so a responsive thread's cycle usually closes
            // before any sample is taken.
            collector.choreographer.postFrameCallbackDelayed(this, 300L);
        }
    }
}
