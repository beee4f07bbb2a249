/*
 * Samples the main thread in one of two timing modes and decides how a long cycle's samples become
 * reports. Mode 0 derives all timing from thresholdMs and reports runs of consecutive samples that
 * share a stack key. Mode 1 samples at one fixed interval and reports one record per distinct key.
 * Each record passed to fillAndReport is removed from the list, so the recycle after
 * processSamples leaves it alone.
 */
package anr;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class MainThreadSampler extends AbstractStackSampler {
    public final int mode;
    /**
     * An ArrayList unless mode is 1, when it is a HashMap. processSamples clears and reuses it on
     * each call.
     */
    public final Object cache;

    public MainThreadSampler(Looper looper, SamplerSettings settings, int thresholdMs, int mode) {
        super(looper, settings, thresholdMs);
        this.mode = mode;
        this.cache = mode != 1 ? new ArrayList(): new HashMap();
    }

    @Override
    public final int getSampleDelay() {
        switch (mode){
            case 0:
                return getCycleInterval() * 2;
            default:
                return (int) (thresholdMs * 0.8F);
        }
    }

    @Override
    public final int getCycleInterval() {
        switch (mode){
            case 0:
                return (int) (getEndThreshold() * 0.2F);
            default:
                return getSampleDelay();
        }
    }

    @Override
    public final void processSamples(ArrayList samples) {
        switch (mode){
            case 0: {
                // Minimum run length to report; with 1000 and 300 this is 3, by integer division.
                int similarStackThreshold = thresholdMs / getCycleInterval();
                List cache = (List)(this.cache);
                cache.clear();
                int repeatCount = 0;
                BlockInfo last = null;
                long startMilli = 0;
                String lastStackKey = null;
                for(Object sample : samples){
                    BlockInfo info = (BlockInfo)sample;
                    String stackKey = buildKey(info.stackTrace);
                    // A new key closes the previous run, which is reported only if it is long
                    // enough.
                    if (!stackKey.equals(lastStackKey)){
                        if (repeatCount >= similarStackThreshold){
                            if (last != null){
                                // Example: a run at T, T+300 and T+600 that began the list starts
                                // at T-600, so timeCost is 1200, which fillAndReport then drops
                                // against the 3000 ms timeout.
                                last.timeCost = last.timestamp - startMilli;
                                fillAndReport(last);
                                cache.add(last);
                            }
                        }
                        lastStackKey = stackKey;
                        repeatCount = 1;
                        // The first run is taken to start one sample delay before its first
                        // sample, and later runs one interval before theirs.
                        startMilli = info.timestamp - (startMilli == 0 ? getSampleDelay() : getCycleInterval());
                    }else {
                        repeatCount++;
                    }
                    last = info;
                }
                if (repeatCount >= similarStackThreshold){
                    if (last != null){
                        last.timeCost = last.timestamp - startMilli;
                        fillAndReport(last);
                        cache.add(last);
                    }
                }
                // cache holds the reported records in list order, so one pass removes them from
                // samples by identity.
                if (!cache.isEmpty()){
                    Iterator<BlockInfo> iterator = samples.iterator();
                    while(iterator.hasNext()){
                        if (iterator.next() == cache.get(0)){
                            iterator.remove();
                            cache.remove(0);
                            if (cache.isEmpty()){
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 1:
            default:
                switch (samples.size()) {
                    case 0:
                        return;
                    case 1:
                        BlockInfo onlySample = (BlockInfo) samples.get(0);
                        // A lone sample gets the threshold as its length, 1500 in mode 1.
                        onlySample.timeCost = thresholdMs;
                        fillAndReport(onlySample);
                        samples.remove(onlySample);
                        break;
                    default:
                        Map cache = (Map)(this.cache);
                        cache.clear();
                        BlockInfo info;
                        StackTraceElement[] stackTrace;
                        long lastTimestamp = 0;
                        Iterator iterator = samples.iterator();
                        while(iterator.hasNext()){
                            info = (BlockInfo)iterator.next();
                            stackTrace = info.stackTrace;
                            info.timeCost = info.timestamp - lastTimestamp;
                            String key = buildKey(stackTrace);
                            // The first record of each key is kept, removed from the list and
                            // reported later. Later records with that key only stretch its
                            // timeCost and copy their anrTag onto it.
                            BlockInfo cached = (BlockInfo) cache.get(key);
                            if (cached == null) {
                                // Example with interval 1200: key A at T starts at T-1200, giving
                                // timeCost 1200. A again at T+1200 raises it to 2400. A new key B
                                // at T+2400 starts at T+1200. lastTimestamp moves only on a new
                                // key.
                                lastTimestamp = info.timestamp - (lastTimestamp == 0 ? getSampleDelay() : getCycleInterval());
                                info.timeCost = info.timestamp - lastTimestamp;
                                cache.put(key, info);
                                iterator.remove();
                            } else {
                                cached.timeCost = info.timestamp - lastTimestamp;
                                cached.anrTag = info.anrTag;
                            }
                        }
                        // HashMap order, so reports for different keys come in no fixed order.
                        Iterator valueIter = cache.values().iterator();
                        while (valueIter.hasNext()) {
                            BlockInfo value = (BlockInfo) valueIter.next();
                            fillAndReport(value);
                        }
                        break;
                }
                break;
        }
    }


    @Override
    public final int getEndThreshold() {
        switch (mode){
            case 0:
                return (int) (thresholdMs * 1.5F);
            default:
                return thresholdMs;
        }
    }
}
