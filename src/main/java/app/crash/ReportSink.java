/*
 * Receiver for Java crash, ANR statistic and native crash events; it is set as the config's
 * callback.
 */
package app.crash;

import app.crash2.AnrData;
import app.crash2.JavaCrashInfo;
import app.crash2.NativeCrashStat;

public interface ReportSink {
    void onCrashReport(JavaCrashInfo event);
    void onStatistic(AnrData anr);
    void onNativeEvent(NativeCrashStat event);
}
