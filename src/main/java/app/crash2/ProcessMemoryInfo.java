/*
 * Immutable snapshot of per-process memory values, all set once by the constructor.
 */
package app.crash2;

/**
 * PSS figures of this process in KB; the last three are only known on old platforms.
 */
public final class ProcessMemoryInfo {
  public final int totalPss;
  public final int dalvikPss;
  public final int nativePss;
  public final int graphicsPss;
  public final int otherPss;
  /**
   * Typed as Number so the three graphics figures can be null when they are unknown, while the
   * first five are always plain ints.
   */
  public final Number glDevPss;
  public final Number gfxPss;
  public final Number glPss;

  public ProcessMemoryInfo(int totalPss, int dalvikPss, int nativePss, int graphicsPss, int otherPss,
                           Integer glDevPss, Integer gfxPss, Integer glPss) {
    this.totalPss = totalPss;
    this.dalvikPss = dalvikPss;
    this.nativePss = nativePss;
    this.graphicsPss = graphicsPss;
    this.otherPss = otherPss;
    this.glDevPss = glDevPss;
    this.gfxPss = gfxPss;
    this.glPss = glPss;
  }
}
