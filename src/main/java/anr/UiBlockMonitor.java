/*
 * Ties block detection to the activity lifecycle. isAvailable checks the ui-block switch, builds
 * the sampler, collector and frame callback, and registers lifecycle callbacks; the sampler thread
 * starts as soon as the sampler is built. A resume while not collecting builds the sampler's
 * handler once and starts the frame callback chain. Going to background clears both collecting
 * flags, so the chain ends at its next run.
 */
package anr;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;

import org.json.JSONObject;

import plugin.PluginBase;
import app.trace.ActivityCallbackAdapter;
import app.module.AppContext;

public final class UiBlockMonitor extends PluginBase {
    public final SamplerSettings settings;
    public FrameCollector collector;
    /**
     * Monitor-level flag that gates the resume path, so setup runs once per foreground stretch.
     */
    public boolean collecting;

    public UiBlockMonitor() {
        SamplerSettings.Config config = new SamplerSettings.Config();
        // Samples shorter than 3000 ms are not reported.
        config.timeoutMs = 3000;
        this.settings = new SamplerSettings(config);
    }

    @Override
    public final void prepare() {
    }

    @Override
    public final String getName() {
        return "UIBlockMonitor";
    }

    @Override
    public final boolean isAvailable(Context context) {
        // 是否开启检测
        JSONObject dynamicConfig = (JSONObject) settings.dynamicConfig.getValue();
        // A missing config or a missing ui-block key leaves detection on.
        if (!(dynamicConfig != null ? dynamicConfig.optBoolean("ui-block", true) : true)) {
            return false;
        }

        // API 22 以上使用模式0，否则使用模式1
        final MainThreadSampler sampler = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? new MainThreadSampler(Looper.getMainLooper(), settings, 1000, 0): new MainThreadSampler(Looper.getMainLooper(), settings, 1500, 1);
        collector = new FrameCollector(sampler);
        final VsyncFrameCallback frameCallback = new VsyncFrameCallback(collector);

        final ActivityCallbackAdapter callback = new ActivityCallbackAdapter() {
            @Override
            public void onAppBackground() {
                Log.d("UIBlockMonitor","stop collect ui block");
                // Only the flags are cleared; the next frame callback run closes the open cycle
                // and does not post itself again.
                collecting = false;
                FrameCollector collector = UiBlockMonitor.this.collector;
                if (collector != null) {
                    collector.collecting = false;
                } else {
                    throw new NullPointerException();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (!collecting) {
                    collecting = true;
                    AbstractStackSampler stackSampler = sampler;
                    // Built once, on the sampler thread's looper with the sampler as callback, so
                    // every message is handled on that thread.
                    if (stackSampler.handler == null){
                        stackSampler.handler = new Handler(stackSampler.samplerThread.getLooper(), stackSampler);
                    }

                    FrameCollector collector = UiBlockMonitor.this.collector;
                    if (collector != null) {
                        if (!collector.collecting) {
                            collector.collecting = true;

                            try {
                                // Choreographer.getInstance needs a looper on the calling thread;
                                // resume callbacks run on the main thread.
                                collector.choreographer = Choreographer.getInstance();
                            } catch (Throwable e) {
                                Log.e("BlockCollector", "Choreographer instance created failed : " + e.getMessage());
                                collector.choreographer = null;
                            }

                            // With no choreographer, both collecting flags stay true, so nothing
                            // is retried until the next pause.
                            // A callback still pending from before a short pause is taken off first,
                            // so a single chain runs; its next run closes the open cycle.
                            if (collector.choreographer != null) {
                                collector.choreographer.removeFrameCallback(frameCallback);
                                collector.choreographer.postFrameCallback(frameCallback);
                            }
                        }
                    } else {
                        throw new NullPointerException();
                    }
                }
            }
        };
        // Returns true once the callbacks are registered; nothing is sampled until the first
        // resume.
        AppContext.getApplication().registerActivityLifecycleCallbacks(callback);
        return true;
    }
}
