/*
 * Reasons a cache load can fail, each with a string code.
 */
package deviceid;

public enum ErrorCode
{
  UNKNOWN("0"),  CACHE_READ_ERROR("1"),  DECRYPT_ERROR("2"),  NO_PERMISSION("3");
  
  public final String code;
  
  private ErrorCode(String code)
  {
    this.code = code;
  }
}
