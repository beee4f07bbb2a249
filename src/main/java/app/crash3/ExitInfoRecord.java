package app.crash3;

import serial.JsonField;

import java.util.LinkedHashMap;

/**
 * Saved state of process exit tracking, stored as JSON in the "sys_exit_info_record" pref. The
 * main process and ":service" processes are tracked apart. latestMain and latestOther hold the
 * newest exit time already counted, so older exits are never counted twice.
 */
public final class ExitInfoRecord {
   @JsonField("report_time")
   public long reportTime;
   @JsonField("process_name_main")
   public String processNameMain = "";
   @JsonField("total_main")
   public int totalMain;
   @JsonField("process_name_other")
   public String processNameOther = "";
   @JsonField("total_other")
   public int totalOther;
   @JsonField("latest_main")
   public long latestMain;
   @JsonField("latest_other")
   public long latestOther;
   @JsonField("history_main")
   public final LinkedHashMap<String, Integer> historyMain = new LinkedHashMap<>();
   @JsonField("history_other")
   public final LinkedHashMap<String, Integer> historyOther = new LinkedHashMap<>();
}
