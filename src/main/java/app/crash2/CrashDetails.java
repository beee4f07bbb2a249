package app.crash2;

import app.httpstat.StatUtils;
import app.util.CalendarUtils;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.LinkedHashMap;

public final class CrashDetails {
  public Date crashTime;
  public long bootOffset;
  public Boolean isBg;
  public String curActivity;
  public Integer activityCount;
  public ProcessMemoryInfo memPss;
  public MemInfo memInfo;
  public RuntimeMemoryInfo heapInfo;
  public String libList;
  public String unmappedSo;
  public boolean isEmulator;
  public String logcat;
  public final LinkedHashMap customInfo = new LinkedHashMap();
  public static final DecimalFormat decimalFormat = new DecimalFormat("0.00");

  public final void fillInto(LinkedHashMap linkedHashMap) {
    Date date = this.crashTime;
    if (date != null) {
      // Two-digit year, month and day, an underscore, then 24-hour time. The key is left out when
      // no time is set.
      String formatDate = CalendarUtils.formatDate(date, "yyMMdd_HHmmss");
      linkedHashMap.put("crash_time", formatDate);
    }
    // Converts milliseconds to seconds with two decimals, so 1234 gives "1.23". The value is
    // always written, and an unset offset gives "0.00".
    String formatted = decimalFormat.format(Float.valueOf(this.bootOffset / 1000.0f));
    linkedHashMap.put("boot_offset", formatted);
    Boolean bool = this.isBg;
    // An unknown background state is sent as an empty string, not as false.
    linkedHashMap.put("is_bg", bool != null ? String.valueOf(bool.booleanValue()) : "");
    String str = this.curActivity;
    linkedHashMap.put("cur_activity", str != null ? str : "NONE_ACTIVITY");
    Integer num = this.activityCount;
    // activity_count is left out entirely when unknown.
    if (num != null) {
      linkedHashMap.put("activity_count", String.valueOf(num.intValue()));
    }
    ProcessMemoryInfo processMemoryInfo = this.memPss;
    if (processMemoryInfo != null) {
      // PSS values are formatted as stored, while the memInfo and heapInfo values below are
      // divided by 1024 first.
      linkedHashMap.put("total_pss", StatUtils.formatKbLong(processMemoryInfo.totalPss));
      linkedHashMap.put("dalvik_pss", StatUtils.formatKbLong(processMemoryInfo.dalvikPss));
      linkedHashMap.put("native_pss", StatUtils.formatKbLong(processMemoryInfo.nativePss));
      linkedHashMap.put("graphics_pss", StatUtils.formatKbLong(processMemoryInfo.graphicsPss));
      linkedHashMap.put("other_pss", StatUtils.formatKbLong(processMemoryInfo.otherPss));
      // Each graphics breakdown is optional and written only when present. intValue drops any
      // fraction.
      Number glDevPss = processMemoryInfo.glDevPss;
      if (glDevPss != null) {
        linkedHashMap.put("gl_dev_pss", StatUtils.formatKbLong(glDevPss.intValue()));
      }
      Number gfxPss = processMemoryInfo.gfxPss;
      if (gfxPss != null) {
        linkedHashMap.put("gfx_pss", StatUtils.formatKbLong(gfxPss.intValue()));
      }
      Number glPss = processMemoryInfo.glPss;
      if (glPss != null) {
        linkedHashMap.put("gl_pss", StatUtils.formatKbLong(glPss.intValue()));
      }
    }
    MemInfo memInfo = this.memInfo;
    if (memInfo != null) {
      // Integer division by 1024 before formatting, so 2147483648 becomes 2097152 and any
      // remainder is dropped.
      linkedHashMap.put("total_mem", StatUtils.formatKbLong(memInfo.totalMem / 1024));
      linkedHashMap.put("avail_mem", StatUtils.formatKbLong(memInfo.availMem / 1024));
      linkedHashMap.put("low_mem", String.valueOf(memInfo.isLowMem));
    }
    RuntimeMemoryInfo runtimeMemoryInfo = this.heapInfo;
    if (runtimeMemoryInfo != null) {
      linkedHashMap.put("heap_size", StatUtils.formatKbLong(runtimeMemoryInfo.heapSize / 1024));
      linkedHashMap.put("free_size", StatUtils.formatKbLong(runtimeMemoryInfo.freeSize / 1024));
      linkedHashMap.put("max_mem", StatUtils.formatKbLong(runtimeMemoryInfo.maxMem / 1024));
      linkedHashMap.put("native_heap_size", StatUtils.formatKbLong(runtimeMemoryInfo.nativeHeapSize / 1024));
      linkedHashMap.put("native_heap_free", StatUtils.formatKbLong(runtimeMemoryInfo.nativeHeapFree / 1024));
    }
    String str2 = this.libList;
    // lib_list is always present, empty when unset. unmapped_so appears only when set.
    linkedHashMap.put("lib_list", str2 != null ? str2 : "");
    String str3 = this.unmappedSo;
    if (str3 != null) {
      linkedHashMap.put("unmapped_so", str3);
    }
    linkedHashMap.put("is_emulator", String.valueOf(this.isEmulator));
    String str4 = this.logcat;
    // An empty logcat is treated like a missing one and left out.
    if (str4 != null && str4.length() != 0) {
      linkedHashMap.put("logcat", this.logcat);
    }
    // Custom entries go in last, so they overwrite any standard key with the same name.
    linkedHashMap.putAll(this.customInfo);
  }

  public final void addCustom(String str, String str2) {
    // A null key or value is silently ignored. A repeated key replaces the earlier value.
    if (str == null || str2 == null) {
      return;
    }
    this.customInfo.put(str, str2);
  }
}
