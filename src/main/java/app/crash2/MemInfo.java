/*
 * Holds total and available memory plus a low-memory flag; CrashDetails divides both amounts by
 * 1024 when reporting.
 */
package app.crash2;

public final class MemInfo {
  public final long totalMem;
  public final long availMem;
  public final boolean isLowMem;

  public MemInfo(long totalMem, long availMem, boolean isLowMem) {
    this.totalMem = totalMem;
    this.availMem = availMem;
    this.isLowMem = isLowMem;
  }
}
