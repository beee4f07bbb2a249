/*
 * Holds the details of one application-not-responding event in public fields and flattens them
 * into a string map of report parameters, tagged "ANR". The fields should be filled before
 * getParams runs. getParams copies each field under a fixed key, renders the stack both as text
 * and as a call key, and adds crash flags only when the hub singleton exists.
 */
package anr;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import app.trace.StackTraces;
import apm.core.ApmHub;
import plugin.ParamsProvider;
import plugin.StartupTask;

public final class AnrInfo extends StartupTask implements ParamsProvider {

   @Override
   public final String getTag() {
      return "ANR";
   }

   public String shortMessage;
   public String longMessage;
   public String tag;
   public String processName;
   public StackTraceElement[] stackTrace;
   public boolean background;
   public String threadState;

   @Override
   public final Map<String, String> getParams() {
      HashMap<String, String> params = new HashMap<>();
      params.put("process_name", this.processName);
      params.put("anr_short_msg", this.shortMessage);
      params.put("anr_long_msg", this.longMessage);
      params.put("is_bg", String.valueOf(this.background));
      params.put("anr_tag", this.tag);
      params.put("thread_state", this.threadState);
      params.put("anr_stack", StackTraces.buildStackString(this.stackTrace));
      String blockTag = null;
      params.put("anr_trace", blockTag);
      params.put("anr_trace_cost", String.valueOf(0L));
      // blockTag is still null at this point, so block_tag always comes from the call key built
      // from the stack.
      if(TextUtils.isEmpty(blockTag)) {
         blockTag = StackTraces.buildCallKey(this.stackTrace);
      }

      params.put("block_tag", blockTag);
      ApmHub hub = ApmHub.instance;
      if(hub != null) {
         params.put("java_crashed", String.valueOf(ApmHub.getInstance().crashInfo.throwable != null));
         params.put("native_crashed", String.valueOf(false));
      }

      return params;
   }
}
