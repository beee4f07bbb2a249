/*
 * Immutable holder of five memory values captured together, set once in the constructor and never
 * changed.
 */
package app.crash2;

/**
 * Java and native heap figures in bytes.
 */
public final class RuntimeMemoryInfo {
  public final long heapSize;
  public final long freeSize;
  public final long maxMem;
  public final long nativeHeapSize;
  public final long nativeHeapFree;

  public RuntimeMemoryInfo(long heapSize, long freeSize, long maxMem, long nativeHeapSize, long nativeHeapFree) {
    this.heapSize = heapSize;
    this.freeSize = freeSize;
    this.maxMem = maxMem;
    this.nativeHeapSize = nativeHeapSize;
    this.nativeHeapFree = nativeHeapFree;
  }
}
