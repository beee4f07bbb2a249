/*
 * Counts process exits recorded by the system since the last run and posts a daily summary,
 * working only in the main process on Android 11 (API 30) or later. A run loads the previous
 * ExitInfoRecord from a shared-preferences JSON string and merges in exits newer than its stored
 * timestamps. When the calendar day has changed since the last report, it posts the gathered
 * histories and resets them, then writes the record back. All state between runs lives in that one
 * preference entry, and its stored latest timestamps are what keep an exit from being counted
 * twice.
 */
package app.crash3;

import android.os.Build;
import android.util.Log;
import app.util.CalendarUtils;
import app.util.ProcessNameProvider;
import app.util.LogFileUtils;
import app.crash2.MiscStat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import app.log.GlobalLogger;
import app.crash.CrashPlugin;
import app.httpstat.StatUtils;
import app.lorridex.CrashStatisStore;
import android.app.ApplicationExitInfo;

import kotlin.text.StringsKt;
import app.trace.ExitRecords;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ExitInfoReporter implements Runnable {
   @Override
   public void run() {
      if (!ProcessNameProvider.isMainProcess(ProcessNameProvider.getProcessName())) {
         return;
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
         ExitInfoRecord record = new ExitInfoRecord();
         // A missing entry yields the default empty string, which still passes the null check
         // below.
         String savedJson = CrashStatisStore.getPrefs().getString("sys_exit_info_record", "");
         if (savedJson != null) {
            String message = "getRecord>> ".concat(savedJson);
            // The message reaches the debug printer only when the global minimum level admits
            // WARN, but it always goes to the printer list.
            if (GlobalLogger.minLevel <= Log.WARN) {
               GlobalLogger.xlogPrinter.debug("DDAI", message);
            }

            GlobalLogger.printers.logMessage(Log.WARN, "DDAI", message, null);

            // Parse failures are swallowed, so corrupt JSON is handled like no saved state and
            // counting restarts from a fresh record.
            try {
               Type type = new TypeToken<ExitInfoRecord>() {}.getType();
               Object parsed = (new Gson()).fromJson(savedJson, type);
               // an empty record parses to null; keep the fresh record then
               if (parsed != null) {
                  record = (ExitInfoRecord) parsed;
               }
            } catch (Exception e) {
            }
         }

         List exitRecords = (List) ExitRecords.latestRecordsLazy.getValue();
         // These are working copies. The filters below compare against record.latestMain and
         // record.latestOther, which keep their stored values until the loop ends, so every exit
         // newer than the last run counts whatever the list order. Example: stored latestMain 100
         // and main exits at 150 and 120 count both, and latestMain becomes 150.
         long latestMain = record.latestMain;
         long latestOther = record.latestOther;
         // These alias the record's own maps, so countHistory and the later clear() change the
         // record that gets saved.
         LinkedHashMap<String, Integer> historyMain = record.historyMain;
         LinkedHashMap<String, Integer> historyOther = record.historyOther;
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            for (ApplicationExitInfo exitRecord : (List<ApplicationExitInfo>) exitRecords) {
               String packageName = LogFileUtils.getPackageName();
               // This is a substring test, so any process whose name contains the package name
               // anywhere qualifies.
               boolean fromApp = exitRecord.getProcessName().contains(packageName);
               long timestamp = exitRecord.getTimestamp();
               String processName = exitRecord.getProcessName();
               // main process: belongs to the app and has no ":" suffix
               if (fromApp && !processName.contains(":") && timestamp > record.latestMain) {
                  if (timestamp > latestMain) {
                     latestMain = timestamp;
                  }
                  // This ends as the name of the last counted exit in list order.
                  record.processNameMain = processName;
                  StatUtils.countHistory(historyMain, exitRecord);
                  record.totalMain++;
                  // A counted main-process exit is not also tested against the service rule.
                  continue;
               }

               // Any name ending in ":service" (case-sensitive) counts as the other process, with
               // no package-name check. Exits that match neither rule are ignored.
               if (StringsKt.endsWith(processName, ":service", false) && timestamp > record.latestOther) {
                  if (timestamp > latestOther) {
                     latestOther = timestamp;
                  }
                  record.processNameOther = processName;
                  StatUtils.countHistory(historyOther, exitRecord);
                  record.totalOther++;
               }
            }

            record.latestMain = latestMain;
            record.latestOther = latestOther;
         }

         // A fresh record has reportTime 0, the epoch, which is a different day from today, so the
         // first run takes the reporting branch.
         long reportTime = record.reportTime;
         Calendar calendar = Calendar.getInstance();
         calendar.setTimeInMillis(reportTime);
         // report the collected history once per day
         if (!CalendarUtils.isSameDay(calendar, Calendar.getInstance())) {
            if (!historyMain.isEmpty()) {
               // History values are turned into strings, and then process_name and r_total are
               // added. A history key equal to either of those is overwritten. Example: history
               // {"x": 2} with totalMain 3 gives {"x": "2", "process_name": ..., "r_total": "3"}.
               HashMap<String, String> stats = new HashMap<>();
               for (Map.Entry<String, Integer> entry : historyMain.entrySet()) {
                  String key = entry.getKey();
                  stats.put(key, String.valueOf(entry.getValue().intValue()));
               }

               stats.put("process_name", record.processNameMain);
               stats.put("r_total", String.valueOf(record.totalMain));
               CrashPlugin.CrashPluginAccess.postException(new MiscStat(1, stats));
            }

            if (!historyOther.isEmpty()) {
               HashMap<String, String> stats = new HashMap<>();
               for (Map.Entry<String, Integer> entry : historyOther.entrySet()) {
                  String key = entry.getKey();
                  stats.put(key, String.valueOf(entry.getValue().intValue()));
               }

               stats.put("process_name", record.processNameOther);
               stats.put("r_total", String.valueOf(record.totalOther));
               CrashPlugin.CrashPluginAccess.postException(new MiscStat(1, stats));
            }

            // The reset runs after a day change even if nothing was posted. The latest timestamps
            // are kept so that old exits are not counted again.
            historyMain.clear();
            historyOther.clear();
            record.totalMain = 0;
            record.totalOther = 0;
            record.reportTime = System.currentTimeMillis();
         }

         try {
            String json = (new Gson()).toJson(record);
            // commit() writes synchronously. If serializing or saving throws, the trace is printed
            // and this run's changes are not stored.
            CrashStatisStore.getPrefs().edit().putString("sys_exit_info_record", json).commit();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
}
