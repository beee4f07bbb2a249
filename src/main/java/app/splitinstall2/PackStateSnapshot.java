package app.splitinstall2;

/** Abstract values describing the state of a pack. */
public abstract class PackStateSnapshot {
  /**
   * Subclasses supply every value; no defaults or checks exist here.
   */
  public abstract int getSessionId();

  public abstract String getPackName();

  public abstract long getBytesDownloaded();

  public abstract long getTotalBytes();

  public abstract int getErrorCode();
}
