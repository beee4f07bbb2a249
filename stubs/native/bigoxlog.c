/*
 * Stand-in for the maker's native library libbigoxlog.so, which the app loads before opening the xlog
 * appender (the appender itself is the Java stand-in in stubs/java/com/tencent/mars/xlog). The Java side
 * declares no native method of it; it exists so that loading it by name succeeds.
 */
typedef int bigoxlog_stand_in;
