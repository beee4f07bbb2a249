/*
 * Exit statistics kept between runs as one JSON object, using the snake_case names above each
 * field. The same four values, a process name, a total, a newest timestamp and a history map, are
 * held for the main process and for one other process.
 */
package app.crash3;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

public final class ExitInfoRecord {
   @SerializedName("report_time")
   public long reportTime;
   @SerializedName("process_name_main")
   public String processNameMain = "";
   @SerializedName("total_main")
   public int totalMain;
   @SerializedName("process_name_other")
   public String processNameOther = "";
   @SerializedName("total_other")
   public int totalOther;
   @SerializedName("latest_main")
   public long latestMain;
   @SerializedName("latest_other")
   public long latestOther;
   @SerializedName("history_main")
   public final LinkedHashMap<String, Integer> historyMain = new LinkedHashMap<>();
   @SerializedName("history_other")
   public final LinkedHashMap<String, Integer> historyOther = new LinkedHashMap<>();
}
