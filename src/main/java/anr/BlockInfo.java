/*
 * Carries one sample of the watched thread with its analysis results, and turns them into report
 * parameters. Records are pooled: message 3 fills them, processSamples and fillAndReport time and
 * tag them, and recycle clears them.
 */
package anr;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import apm.core.ApmHub;
import plugin.ParamsProvider;
import plugin.StartupTask;
import app.module.AppContext;
import androidx.core.util.Pools;
import app.trace.StackTraces;

public final class BlockInfo extends StartupTask implements ParamsProvider {
    public boolean anrTag = false;
    public String memInfo = "";
    public StackTraceElement[] stackTrace;
    public long timeCost;
    public String threadState;
    public long timestamp;
    public String page;
    public String blockTag;
    public long traceCost;
    /**
     * One of the DUMP_STATUS_ values below: 0 none, 1 success, 2 empty dump.
     */
    public int dumpTag = 0;
    public String traceDump;
    public static final int DUMP_STATUS_SUCCESS = 1;
    public static final int DUMP_STATUS_NONE = 0;
    public static final int DUMP_STATUS_EMPTY = 2;
    /**
     * Pool of reusable records, at most 64 held.
     */
    public static final Pools.SynchronizedPool POOL = new Pools.SynchronizedPool<>(64);

    @Override
    public final Map<String,String> getParams() {
        HashMap<String, String> data = new HashMap<>();
        data.put("time_cost", String.valueOf(timeCost));
        data.put("thread_state", this.threadState);
        data.put("anr_tag", String.valueOf(anrTag));
        data.put("block_stack", StackTraces.buildStackString(this.stackTrace));
        String reportedTag = this.blockTag;
        if (TextUtils.isEmpty(this.blockTag)) {
            reportedTag = StackTraces.buildCallKey(this.stackTrace);
        }
        data.put("block_tag", reportedTag);
        String blockPage;
        if (!TextUtils.isEmpty(this.page)) {
            blockPage = this.page;
        } else {
            Activity topActivity = AppContext.currentActivity();
            blockPage = topActivity == null ? "" : topActivity.getClass().getSimpleName();
        }
        data.put("block_page", blockPage);
        data.put("block_trace", traceDump);
        data.put("block_dump_tag", String.valueOf(dumpTag));
        data.put("block_trace_cost", String.valueOf(traceCost));
        if (!TextUtils.isEmpty(this.memInfo)) {
            data.put("block_mem_info", this.memInfo);
        }
        if (ApmHub.instance != null) {
            data.put("java_crashed", String.valueOf(ApmHub.getInstance().crashInfo.throwable != null));
            data.put("native_crashed", String.valueOf(false));
        }
        return data;
    }

    @Override
    public final String getTag() {
        return "UIBlock";
    }

}
