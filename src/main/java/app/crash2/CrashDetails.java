/*
 * Holds device and process state captured at a crash and flattens it into a string parameter map.
 * Callers set the public fields and add custom entries through addCustom, then
 * CrashInfoBase.getParams calls fillInto on its map after the common fields are in place. Null
 * optional values are either left out or written as a default, depending on the key. Custom
 * entries are copied last, so they override any earlier key of the same name.
 */
package app.crash2;

import app.httpstat.StatUtils;
import app.util.CalendarUtils;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.LinkedHashMap;

public final class CrashDetails {
  public Date crashTime;
  /**
   * Divided by 1000 and written with two decimals, e.g. 1534 becomes "1.53".
   */
  public long bootOffset;
  /**
   * Null means unknown and is written as an empty is_bg value rather than left out.
   */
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
  /**
   * Filled only through addCustom and merged into the report after every built-in key.
   */
  public final LinkedHashMap customInfo = new LinkedHashMap();
  /**
   * Shared pattern keeping at most two fraction digits, used for boot_offset.
   */
  public static final DecimalFormat decimalFormat = new DecimalFormat("0.00");

  public final void fillInto(LinkedHashMap params) {
    Date date = this.crashTime;
    if (date != null) {
      params.put("crash_time", CalendarUtils.formatDate(date, "yyMMdd_HHmmss"));
    }
    params.put("boot_offset", decimalFormat.format(Float.valueOf(this.bootOffset / 1000.0f)));
    Boolean background = this.isBg;
    params.put("is_bg", background != null ? String.valueOf(background.booleanValue()) : "");
    String activity = this.curActivity;
    params.put("cur_activity", activity != null ? activity : "NONE_ACTIVITY");
    Integer count = this.activityCount;
    if (count != null) {
      params.put("activity_count", String.valueOf(count.intValue()));
    }
    ProcessMemoryInfo processMemoryInfo = this.memPss;
    if (processMemoryInfo != null) {
      // PSS values go to formatKbLong unscaled, whereas the memory and heap totals below are first
      // divided by 1024.
      params.put("total_pss", StatUtils.formatKbLong(processMemoryInfo.totalPss));
      params.put("dalvik_pss", StatUtils.formatKbLong(processMemoryInfo.dalvikPss));
      params.put("native_pss", StatUtils.formatKbLong(processMemoryInfo.nativePss));
      params.put("graphics_pss", StatUtils.formatKbLong(processMemoryInfo.graphicsPss));
      params.put("other_pss", StatUtils.formatKbLong(processMemoryInfo.otherPss));
      // The three graphics figures are optional Numbers, truncated to int by intValue, and each
      // key appears only when its value is set.
      Number glDevPss = processMemoryInfo.glDevPss;
      if (glDevPss != null) {
        params.put("gl_dev_pss", StatUtils.formatKbLong(glDevPss.intValue()));
      }
      Number gfxPss = processMemoryInfo.gfxPss;
      if (gfxPss != null) {
        params.put("gfx_pss", StatUtils.formatKbLong(gfxPss.intValue()));
      }
      Number glPss = processMemoryInfo.glPss;
      if (glPss != null) {
        params.put("gl_pss", StatUtils.formatKbLong(glPss.intValue()));
      }
    }
    MemInfo memInfo = this.memInfo;
    if (memInfo != null) {
      // Integer division by 1024 drops the remainder, e.g. 5000 becomes 4 before formatting.
      params.put("total_mem", StatUtils.formatKbLong(memInfo.totalMem / 1024));
      params.put("avail_mem", StatUtils.formatKbLong(memInfo.availMem / 1024));
      params.put("low_mem", String.valueOf(memInfo.isLowMem));
    }
    RuntimeMemoryInfo runtimeMemoryInfo = this.heapInfo;
    if (runtimeMemoryInfo != null) {
      params.put("heap_size", StatUtils.formatKbLong(runtimeMemoryInfo.heapSize / 1024));
      params.put("free_size", StatUtils.formatKbLong(runtimeMemoryInfo.freeSize / 1024));
      params.put("max_mem", StatUtils.formatKbLong(runtimeMemoryInfo.maxMem / 1024));
      params.put("native_heap_size", StatUtils.formatKbLong(runtimeMemoryInfo.nativeHeapSize / 1024));
      params.put("native_heap_free", StatUtils.formatKbLong(runtimeMemoryInfo.nativeHeapFree / 1024));
    }
    String libList = this.libList;
    // lib_list is always present and is empty when no list was captured, unlike unmapped_so, which
    // is left out.
    params.put("lib_list", libList != null ? libList : "");
    String unmappedSo = this.unmappedSo;
    if (unmappedSo != null) {
      params.put("unmapped_so", unmappedSo);
    }
    params.put("is_emulator", String.valueOf(this.isEmulator));
    String logcat = this.logcat;
    // An empty logcat is treated like null and leaves the key out.
    if (logcat != null && logcat.length() != 0) {
      params.put("logcat", this.logcat);
    }
    // Runs last, so a custom entry such as "is_emulator" replaces the built-in value.
    params.putAll(this.customInfo);
  }

  /**
   * Ignores a pair where either side is null; a repeated key replaces the earlier value but keeps
   * its first insertion position.
   */
  public final void addCustom(String key, String value) {
    if (key == null || value == null) {
      return;
    }
    this.customInfo.put(key, value);
  }
}
