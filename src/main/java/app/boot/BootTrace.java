/*
 * Collects the timings and flags of one app startup and reports them as a string map under the tag
 * "Boot". Other code fills the public fields, and FirstDrawView sets firstDrawTime and endType
 * when the first frame is drawn. getParams marks endType 2 or 8 as a failure and then samples the
 * main thread's state and stack at that moment. appendEvent builds a timeline of events, timed
 * from the first event.
 */
package app.boot;

import android.os.Looper;
import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;

import app.trace.StackTraces;

import plugin.ParamsProvider;
import plugin.StartupTask;

public final class BootTrace extends StartupTask implements ParamsProvider {
    /**
     * Shared across all instances; FirstDrawView sets it on the first draw so the boot is finished
     * only once, and volatile makes the change visible to other threads.
     */
    public volatile static boolean isReported;

    public volatile static boolean bootFromActivity = true;

    public long startTime;

    public long processStartTime;

    public long applicationCreateTime;

    public long activityCreateTime;

    public long firstDrawTime;

    public String activityName;

    public String message;

    public String pages;

    public boolean coldBoot = false;

    public boolean firstBoot = true;

    public boolean overlayInstall = false;

    public boolean newInstall = false;

    public int endType;

    public String endpoint;

    public final StringBuilder messageBuffer = new StringBuilder(512);

    public final StringBuilder eventBuffer = new StringBuilder(64);

    /**
     * Zero means no event has been recorded yet; the first appendEvent call sets it and it stays
     * fixed after that.
     */
    public long lastEventTime = 0;

    @Override
    public final Map<String, String> getParams() {
        // LinkedHashMap keeps insertion order, so the keys are reported in the order they are put
        // here.
        Map<String, String> result = new LinkedHashMap<String, String>();
        result.put("boot_process_start", Long.toString(processStartTime));
        result.put("boot_t0", Long.toString(applicationCreateTime));
        result.put("boot_t1", Long.toString(activityCreateTime));
        result.put("boot_t2", Long.toString(firstDrawTime));
        result.put("boot_endpoint", endpoint);
        result.put("boot_cold_boot", Boolean.toString(coldBoot));
        result.put("boot_is_first", Boolean.toString(firstBoot));
        result.put("boot_is_new_install", Boolean.toString(newInstall));
        result.put("boot_is_overlay_install", Boolean.toString(overlayInstall));
        result.put("boot_end_type", String.valueOf(endType));
        result.put("message", message);
        result.put("pages", pages);

        final boolean fail;
        // Only endType 2 or 8 counts as a failure; the value 1 set by FirstDrawView on first draw
        // reports "suc".
        if (endType != 2 && endType != 8) {
            fail = false;
        } else {
            fail = true;
        }

        if (fail) {
            result.put("status", "fail");
            // The stack is read when getParams runs, so it shows where the main thread is at
            // report time, not where it was when the boot ended.
            Thread mainLooperThread = Looper.getMainLooper().getThread();
            result.put("thread_state", mainLooperThread.getState().name());
            StackTraceElement[] stackTrace = mainLooperThread.getStackTrace();
            result.put("block_stack", StackTraces.buildStackString(stackTrace));
            result.put("block_tag", StackTraces.buildCallKey(stackTrace));
            // Reports "true" when no activity name was recorded.
            result.put("is_bg", String.valueOf(activityName == null));
        } else {
            result.put("status", "suc");
        }
        return result;
    }

    @Override
    public final String getTag() {
        return "Boot";
    }

    public final void appendEvent(String event, String param) {
        if (lastEventTime == 0) {
            lastEventTime = SystemClock.elapsedRealtime();
        }
        // Each entry reads "event,ms,param;" where ms counts from the first event, so the first
        // entry always shows 0 and one made 350 ms later shows 350.
        eventBuffer.append(event).append(",").append(SystemClock.elapsedRealtime() - lastEventTime).append(",").append(param).append(";");

        // Past 1,048,576 chars, the oldest 524,288 chars are dropped, and this cut can fall inside
        // an entry.
        if (eventBuffer.length() > 1024 * 1024) {
            eventBuffer.delete(0, 1024 * 512);
        }
    }

}
