/*
 * Plain mutable holder for one request's measurements, filled in by the interceptors and copied
 * before HttpStatCollector aggregates it.
 */
package app.httpstat;

import android.text.TextUtils;

/** Stat record of one http request. */
public final class HttpStatRecord
{

    public boolean started;
    public boolean bodyReadFinish;
    public boolean hasRetry;
    public boolean tokenUpdated;
    public boolean tokenRetried;
    public boolean invalid;
    /**
     * Guards against adding the same request to the collector twice.
     */
    public boolean reported;
    public int clientIp;
    public int serverIp;
    public int statusCode;
    /**
     * SystemClock.elapsedRealtime at the start mark; duration is the elapsed milliseconds until
     * failure or response.
     */
    public long startTime;
    public long duration;
    public String statType;
    public String exceptionName;
    public String hostName;
    public boolean reused;
    public int requestSize = 0;
    public int responseSize = 0;

    @Override
    public final HttpStatRecord clone()
    {
        // Field-by-field copy, so flags set on the original after addStat do not change the queued
        // aggregation.
        HttpStatRecord copy = new HttpStatRecord();
        copy.started = this.started;
        copy.bodyReadFinish = this.bodyReadFinish;
        copy.hasRetry = this.hasRetry;
        copy.tokenUpdated = this.tokenUpdated;
        copy.tokenRetried = this.tokenRetried;
        copy.invalid = this.invalid;
        copy.reported = this.reported;
        copy.statType = this.statType;
        copy.clientIp = this.clientIp;
        copy.serverIp = this.serverIp;
        copy.statusCode = this.statusCode;
        // A null or empty host becomes an empty string, so the collector's host tally skips it.
        copy.hostName = TextUtils.isEmpty(this.hostName) ? "" : this.hostName;
        copy.startTime = this.startTime;
        copy.duration = this.duration;
        // A missing exception name also becomes an empty string, which the collector's isEmpty
        // checks skip.
        copy.exceptionName = !TextUtils.isEmpty(this.exceptionName) ? new String(this.exceptionName) : "";
        copy.responseSize = this.responseSize;
        copy.requestSize = this.requestSize;
        copy.reused = this.reused;
        return copy;
    }

    @Override
    public final String toString()
    {
        // Masking with 4294967295L prints the int fields as unsigned, so an int of -1 shows as
        // 4294967295.
        return "#mStatType: " + this.statType + "\n" + "#mClientIp: " + (4294967295L & this.clientIp) + "\n" + "#mServerIp: " + (4294967295L & this.serverIp) + "\n" + "#mStatusCode: " + (4294967295L & this.statusCode) + "\n" + "#mHostName: " + this.hostName + "\n" + "#mExceptionClassName: " + this.exceptionName + "\n" + "#mStartUtcTs: " + this.startTime + "\n" + "#mDuring: " + this.duration + "\n" + "#mHasStarted: " + this.started + "\n" + "#mBodyReadFinish: " + this.bodyReadFinish + "\n" + "#mHasRetry: " + this.hasRetry + "\n" + "#mHasUpdateToken: " + this.tokenUpdated + "\n" + "#mIsInvalid: " + this.invalid + "\n";
    }
}
