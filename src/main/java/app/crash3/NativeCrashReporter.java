/*
 * Handles one native crash from start to finish. It records the crash time in preferences and
 * builds a NativeCrashStat from the tombstone path and emergency text. Outside release level it
 * may copy the tombstone out of the app, and it flags crashes whose library fields name the dump
 * library. It then passes the stat to handleCrash, deletes the tombstone, and always supplies
 * crash_from_dump as false.
 */
package app.crash3;

import android.os.Build;
import android.os.Environment;
import apm.core.ApmHub;
import apm.core.ApmModes;
import app.module.AppContext;
import util.FileOps;
import app.util.LogFileUtils;
import app.crash2.CrashInfoBase;
import app.crash2.NativeCrashStat;
import app.log.GlobalLogger;
import app.log.LogFacade;
import app.crash.CrashPlugin;
import app.lorridex.CrashStatisStore;
import kotlin.jvm.internal.Intrinsics;
import xcrash.TombstoneManager;
import xcrash.ICrashCallback;

import java.io.File;
import java.util.Date;

/**
 * Native crash callback. It stores the crash time, may copy the tombstone to external storage, and
 * marks crashes inside the named dump library. It then reports the crash and recycles the log
 * file.
 */
public final class NativeCrashReporter extends AbstractCrashReporter implements ICrashCallback {
   public long initEndTime;
   public long initStartTime;

   public NativeCrashReporter(CrashPlugin plugin) {
      super(plugin);
   }

   @Override
   public void onCrash(String logPath, String emergency) {
      GlobalLogger.debug("CrashReport", "NativeCrashHandler onCrash: " + logPath + ", " + emergency);

      // Wall-clock milliseconds at the time of this callback, not a time read from the tombstone.
      long occurrenceTimestamp = (new Date()).getTime();
      // Saves the time only when the stored one is not newer, so the pref holds the latest native
      // crash time.
      if (CrashStatisStore.getPrefs().getLong("last_jni_crash_time", 0L) <= occurrenceTimestamp) {
         // A missing pref reads as 0, so the first crash always writes.
         CrashStatisStore.getPrefs().edit().putLong("last_jni_crash_time", occurrenceTimestamp).apply();
      }

      NativeCrashStat crash = NativeCrashStat.CrashStatFactory.createFromTombstone(logPath, emergency);
      // ApmHub.getInstance throws if the hub was never initialized, so this callback depends on
      // init having run first.
      boolean isRelease = ApmHub.getInstance().config.level == ApmModes.RELEASE.level;
      // An empty path is treated the same as null.
      boolean noLogPath = logPath == null || logPath.length() == 0;
      // The copy is skipped at release level or when there is no log path.
      if (!isRelease && !noLogPath) {
         // keep a copy of the tombstone in external storage
         try {
            File tombstoneDir;
            // From API 29, apps can't write to the shared storage root unless they use legacy
            // storage. In that case the app's own external files directory is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
               // getExternalFilesDir(null) is the app's own external directory, which needs no
               // storage permission.
               tombstoneDir = new File(AppContext.getContext().getExternalFilesDir(null), "tombstones");
            } else {
               // Pre-Q or legacy storage: a folder named after the package, with a debug
               // subfolder, on the shared storage root.
               tombstoneDir = new File(Environment.getExternalStorageDirectory(), LogFileUtils.getPackageName() + "/debug/");
            }

            if (!tombstoneDir.isDirectory()) {
               tombstoneDir.mkdirs();
            }

            File source = new File(logPath);
            // Reuses the tombstone's file name under the copy directory.
            String fileName = logPath.substring(logPath.lastIndexOf("/") + 1);
            // The file name is the text after the last slash: /data/tombstones/tombstone_03 gives
            // tombstone_03. A path without a slash gives lastIndexOf -1, so the whole path becomes
            // the name.
            File target = new File(tombstoneDir, fileName);
            // Copies only while external storage is mounted. A failure is logged and does not stop
            // the report.
            if (Intrinsics.areEqual(Environment.getExternalStorageState(), Environment.MEDIA_MOUNTED)) {
               LogFacade.info("CrashReport", "saving crash log file to /sdcard: " + source + "->" + target);
               FileOps.copy(source, target);
            }
         } catch (Exception e) {
            // Only Exception is caught here. Its message is logged and the crash is still
            // reported.
            LogFacade.error("CrashReport", "copyLog2LocalStorage failed : " + e.getMessage());
         }
      }

      // If either crash library field names the dump library, crash_when_dump is set.
      if ("libbigocrash.so".equals(crash.crashLib.getValue())) {
         CrashStatisStore.getPrefs().edit().putBoolean("crash_when_dump", true).apply();
      } else {
         // Calling equals on the literal means a null crashLib1 value simply doesn't match.
         if ("libbigocrash.so".equals(crash.crashLib1.getValue())) {
            CrashStatisStore.getPrefs().edit().putBoolean("crash_when_dump", true).apply();
         }
      }

      // Reporting comes after the optional copy and before deletion, so the tombstone file exists
      // for both steps.
      this.handleCrash(crash);
      if (logPath != null) {
         // With a null path there is no tombstone file to delete.
         TombstoneManager.deleteTombstone(new File(logPath));
      }
   }

   @Override
   public void collectSpecificInfo(CrashInfoBase crash) {
      // Every native crash reports the string false here.
      String fromDump = String.valueOf(false);
      crash.info.addCustom("crash_from_dump", fromDump);
   }
}
