/*
 * Builds the parameter map for one crash report: subclass fields first, then app, process, ABI and
 * session fields, then the captured CrashDetails. Subclasses supply fillFields, the crash tag and
 * whether the exception was caught; getParams merges these pieces in insertion order. Building a
 * report can also clear the shared session flag when the session began on an earlier day.
 */
package app.crash2;

import android.os.Build;

import app.crash.CrashConfig;
import app.crash.CrashPlugin;
import app.crash.SessionState;
import plugin.ParamsProvider;
import app.module.AppContext;
import app.util.LogFileUtils;
import app.util.CalendarUtils;
import app.util.ProcessNameProvider;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CrashInfoBase implements ParamsProvider {
  public final CrashDetails info = new CrashDetails();

  public abstract void fillFields(LinkedHashMap params);

  public abstract String getCrashTag();

  public abstract boolean isCatchedException();

  @Override
  public final Map<String, String> getParams() {
    LinkedHashMap<String, String> params = new LinkedHashMap<>();
    // Runs outside the try, so a failure in a subclass reaches the caller instead of yielding a
    // partial map.
    fillFields(params);
    // From here on any failure is caught and the map built so far is returned, so one unreadable
    // value does not lose the report.
    try {
      params.put("xcrash", "true");
      String abi = "";
      CrashPlugin plugin = CrashPlugin.CrashPluginAccess.getInstanceOrNull();
      CrashConfig config;
      String sdkVersion;
      // Falls back to an empty version when the plugin, its config or the version is missing; each
      // assignment inside the condition runs only when the links before it are non-null.
      if (plugin == null || (config = plugin.config) == null || (sdkVersion = config.mediaSdkVersion) == null) {
        sdkVersion = "";
      }
      params.put("sdk_version", sdkVersion);
      String packageName = LogFileUtils.getPackageName();
      if (packageName == null) {
        packageName = "";
      }
      params.put("package_name", packageName);
      String versionName = LogFileUtils.getVersionName();
      if (versionName == null) {
        versionName = "";
      }
      params.put("version_name", versionName);
      String processName = ProcessNameProvider.getProcessName();
      if (processName == null) {
        processName = "";
      }
      params.put("process", processName);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // On API 21 and later every supported ABI is listed, e.g. "[arm64-v8a, armeabi-v7a]";
        // older devices report the single CPU_ABI.
        String supportedAbis = Arrays.toString(Build.SUPPORTED_ABIS);
        if (supportedAbis != null) {
          abi = supportedAbis;
        }
      } else {
        String cpuAbi = Build.CPU_ABI;
        if (cpuAbi != null) {
          abi = cpuAbi;
        }
      }
      params.put("abi", abi);
      // Session handling applies only in the main process; reports from other processes get no
      // boot_flag.
      if (ProcessNameProvider.isMainProcess(ProcessNameProvider.getProcessName())) {
        // A session started on an earlier day no longer counts
        if (SessionState.sessionActive) {
          long startTime = SessionState.sessionStartTime;
          long currentTimeMillis = System.currentTimeMillis();
          Calendar start = Calendar.getInstance();
          start.setTimeInMillis(startTime);
          Calendar now = Calendar.getInstance();
          now.setTimeInMillis(currentTimeMillis);
          if (!CalendarUtils.isSameDay(start, now)) {
            SessionState.sessionActive = false;
          }
        }
        // Also true for a session expired just above, e.g. one started at 23:50 with a crash at
        // 00:10 the next day.
        if (!SessionState.sessionActive) {
          params.put("boot_flag", "true");
        }
      }
      // Called last, so detail keys and custom entries overwrite any same-named key written
      // before.
      this.info.fillInto(params);
    } catch (Throwable t) {
      if (!AppContext.isDebug) {
        t.printStackTrace();
      }
    }
    return params;
  }
}
