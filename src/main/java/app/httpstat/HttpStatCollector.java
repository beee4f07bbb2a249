/*
 * Aggregates finished request records into per-key HttpStat counters and hands them to a reporter
 * in batches. addStat copies the record and posts the work to the StatUtils handler, so the stats
 * map and flushScheduled are changed in runnables on that handler. Each record is folded into the
 * HttpStat for its composite key, and then a flush either runs at once or is delayed by three
 * minutes. flushAll turns the duration buckets into counts and averages and encodes the status,
 * host and exception tallies as JSON strings, then passes a list of all stats to the reporter and
 * empties the map. The foreground flag is set by HttpStatManager.setForeground.
 */
package app.httpstat;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.device2.AppHelper;

public final class HttpStatCollector
{

    /**
     * Written by HttpStatManager.setForeground and read by addStat on the caller's thread; while
     * false, records are dropped.
     */
    public boolean foreground;
    /**
     * True while flushTask is queued on the handler. This stops addStat from queuing a second
     * delayed flush, and it tells later code to remove the queued one before an early flush.
     */
    public boolean flushScheduled = false;
    public HttpStatCallback reporter;
    /**
     * A single shared Runnable, so removeCallbacks(task) can cancel exactly the delayed flush
     * queued earlier.
     */
    public final Runnable flushTask = new Runnable()
    {
        @Override
        public final void run()
        {
            HttpStatCollector.flushAll(HttpStatCollector.this);
        }
    };
    /**
     * Key is the composite string built in addStat; each value gathers every record with the same
     * type, network, addresses, sizes and reuse flag until the next flush clears the map.
     */
    public final ConcurrentHashMap<String, HttpStat> stats = new ConcurrentHashMap<>();

    /** The entry function. */
    public final void addStat(final HttpStatRecord record)
    {
        // Records that arrive while in the background are not counted at all, not even buffered
        // for later.
        if (!this.foreground)
        {
            AppHelper.forwardInfo("HttpStatCollector", "addStat return for mForegound is false.");
            return;
        }
        // Clone the record, so the later changing won't affect our calculation.
        final HttpStatRecord copy = record.clone();
        // All aggregation runs on the stats handler, so HttpStat's plain counters and HashMaps are
        // only touched there.
        StatUtils.getHandler().post(new Runnable()
        {
            @Override
            public final void run()
            {
                // The network type is read when the runnable runs, not when the request ended.
                int networkType = AppHelper.getNetworkType();
                // Compose the key to dispatch stat.
                // StatType + NetTypeId + ClientIP + ServerIP + RequestSize + ResponseSize + Reused
                String statType = copy.statType;
                int serverIp = copy.serverIp;
                int clientIp = copy.clientIp;
                int requestSize = copy.requestSize;
                int responseSize = copy.responseSize;
                // Stored as 0 or 1 both in the key and in stat.preConnect.
                byte preConnect = (byte) (copy.reused ? 1 : 0);
                StringBuilder key = new StringBuilder();
                key.append(statType);
                key.append("_");
                key.append(networkType);
                key.append("_");
                // The mask prints the int as unsigned, so an address packed as -1 appears as
                // 4294967295 rather than -1 in the key.
                key.append(clientIp & 4294967295L);
                key.append("_");
                key.append(serverIp & 4294967295L);
                key.append("_");
                key.append(requestSize);
                key.append("_");
                key.append(responseSize);
                key.append("_");
                key.append((int) preConnect);
                String strKey = key.toString();
                HttpStatCollector collector = HttpStatCollector.this;
                HttpStat stat = collector.stats.get(strKey);
                if (stat == null)
                {
                    // Init the stat.
                    stat = new HttpStat();
                    stat.uri = statType;
                    stat.preConnect = preConnect;
                    stat.net = (byte) networkType;
                    stat.cIp = clientIp;
                    stat.sIp = serverIp;
                    // The request and response sizes are kept in the fields strategy and channel.
                    stat.strategy = requestSize;
                    stat.channel = responseSize;
                    collector.stats.put(strKey, stat);
                }
                // Add total count;
                stat.cTotal++;
                // Only records with a finished body contribute a duration; failures add to
                // cTotalNoReply instead.
                if (!copy.bodyReadFinish)
                {
                    // Increase the no-reply error count.
                    stat.cTotalNoReply++;
                }
                else
                {
                    long duration = copy.duration;
                    List<Integer> bucket;
                    // Durations are bucketed in ms: up to 200 into durationsA, 201 to 500 into
                    // durationsB, 501 to 2000 into durationsC, and above into durationsD. For
                    // example, 350 goes to durationsB.
                    if (duration <= 200)
                    {
                        bucket = stat.durationsA;
                    }
                    else if (duration <= 500)
                    {
                        bucket = stat.durationsB;
                    }
                    else if (duration <= 2000)
                    {
                        bucket = stat.durationsC;
                    }
                    else
                    {
                        bucket = stat.durationsD;
                    }
                    // The long duration is cast to int for storage.
                    bucket.add((int) duration);
                }
                // The token counters nest: cTotalReqTokenSuc only grows when tokenUpdated is also
                // set, and cReply200ReqToken additionally needs a finished body with status 200.
                if (copy.tokenUpdated)
                {
                    stat.cTotalReqToken++;
                    if (copy.tokenRetried)
                    {
                        stat.cTotalReqTokenSuc++;
                        if (copy.bodyReadFinish)
                        {
                            if (copy.statusCode == HttpURLConnection.HTTP_OK)
                            {
                                stat.cReply200ReqToken++;
                            }
                        }
                    }
                }
                // A retried request counts as a successful retry when its body finished reading.
                if (copy.hasRetry)
                {
                    stat.cTotalRetry++;
                    if (copy.bodyReadFinish)
                    {
                        stat.cTotalRetrySuc++;
                    }
                }
                // For failures, statusCode holds a local error code rather than an HTTP status.
                // HttpStatInterceptor sets 1000 to 1003 from the exception type.
                if (!copy.bodyReadFinish)
                {
                    switch (copy.statusCode)
                    {
                        // Only codes 1000 and 1200 also tally the exception's simple class name
                        // into exceptionCounts.
                        case 1000:
                            stat.cNoReplyOtherErr++;
                            if (!TextUtils.isEmpty(copy.exceptionName))
                            {
                                stat.incrementCounter(copy.exceptionName);
                            }
                            break;
                        case 1001:
                            stat.cNoReplyDnsErr++;
                            break;
                        case 1002:
                            stat.cNoReplyConnectErr++;
                            break;
                        case 1003:
                            stat.cNoReplySslErr++;
                            break;
                        // All four codes 1100 to 1103 share one counter.
                        case 1100:
                        case 1101:
                        case 1102:
                        case 1103:
                            stat.cNoReplyTokenErr++;
                            break;
                        case 1200:
                            stat.cNoReplyReadBodyErr++;
                            if (!TextUtils.isEmpty(copy.exceptionName))
                            {
                                stat.incrementCounter(copy.exceptionName);
                            }
                            break;
                        // Any other failure code adds only to cTotal and cTotalNoReply.
                        default:
                            break;
                    }
                }
                else
                {
                    // bodyReadFinish is true.
                    int status = copy.statusCode;
                    // A 200 has its own counter; every other status is tallied per code, so two
                    // 404 replies leave codeCounts as {404=2}.
                    if (status == HttpURLConnection.HTTP_OK)
                    {
                        stat.cReply200++;
                    }
                    else
                    {
                        Integer statusCode = status;
                        HashMap<Integer, Integer> statusCodes = stat.codeCounts;
                        int count = 0;
                        if (statusCodes.containsKey(statusCode))
                        {
                            count = statusCodes.get(statusCode);
                        }
                        statusCodes.put(statusCode, count + 1);
                    }
                }
                String hostName = copy.hostName;
                // Host tallies are kept for every record with a non-empty hostName, success or
                // failure.
                if (!TextUtils.isEmpty(hostName))
                {
                    HashMap<String, Integer> hostNames = stat.hostCounts;
                    int count = 0;
                    if (hostNames.containsKey(hostName))
                    {
                        count = hostNames.get(hostName);
                    }
                    hostNames.put(hostName, count + 1);
                }
                // Flush at once when there are 5 or more keys or this stat reached 127 requests,
                // otherwise schedule a flush in 3 minutes if none is scheduled yet.
                int size = collector.stats.size();
                Runnable task = collector.flushTask;
                // Example: with 4 keys and this stat at cTotal 10, a delayed flush is queued if
                // none is; a fifth distinct key or the 127th record for one key flushes at once.
                if (size < 5 && stat.cTotal < 127)
                {
                    if (!collector.flushScheduled)
                    {
                        collector.flushScheduled = true;
                        StatUtils.getHandler().postDelayed(task, TimeUnit.MINUTES.toMillis(3L));
                    }
                }
                else
                {
                    // The queued delayed flush is removed first, so it does not run again right
                    // after this one.
                    if (collector.flushScheduled)
                    {
                        StatUtils.getHandler().removeCallbacks(task);
                    }
                    flushAll(collector);
                }
            }
        });
    }

    /**
     * Runs on the stats handler, either from flushTask or directly from addStat's runnable.
     * Clearing flushScheduled first lets the next addStat queue a new delayed flush.
     */
    public static void flushAll(HttpStatCollector collector)
    {
        // Summarize every pending stat and hand them to the reporter.
        collector.flushScheduled = false;
        ConcurrentHashMap<String, HttpStat> statItems = collector.stats;
        // With no stats, nothing is reported and the reporter is not called.
        if (statItems.size() > 0)
        {
            for (String key : statItems.keySet())
            {
                HttpStat stat = statItems.get(key);
                ArrayList<Integer> distA = stat.durationsA;
                // Bucket sizes are stored as bytes.
                stat.cDistA = (byte) distA.size();
                ArrayList<Integer> distB = stat.durationsB;
                stat.cDistB = (byte) distB.size();
                ArrayList<Integer> distC = stat.durationsC;
                stat.cDistC = (byte) distC.size();
                ArrayList<Integer> distD = stat.durationsD;
                stat.cDistD = (byte) distD.size();
                if (stat.cDistA > 0)
                {
                    int sum = 0;
                    for (int i = 0; i < distA.size(); i++)
                    {
                        sum += distA.get(i);
                    }
                    // Integer mean of bucket A; for durations 100, 150 and 200 the sum 450 over 3
                    // gives 150.
                    stat.avgDistA = (short) (sum / stat.cDistA);
                }
                else
                {
                    stat.avgDistA = 0;
                }
                if (stat.cDistB > 0)
                {
                    int sum = 0;
                    for (int i = 0; i < distB.size(); i++)
                    {
                        sum += distB.get(i);
                    }
                    stat.avgDistB = (short) (sum / stat.cDistB);
                }
                else
                {
                    stat.avgDistB = 0;
                }
                if (stat.cDistC > 0)
                {
                    int sum = 0;
                    for (int i = 0; i < distC.size(); i++)
                    {
                        sum += distC.get(i);
                    }
                    stat.avgDistC = (short) (sum / stat.cDistC);
                }
                else
                {
                    stat.avgDistC = 0;
                }
                if (stat.cDistD > 0)
                {
                    int sum = 0;
                    for (int i = 0; i < distD.size(); i++)
                    {
                        sum += distD.get(i);
                    }
                    // Unlike buckets A to C, the bucket D average is assigned without a short
                    // cast.
                    stat.avgDistD = sum / stat.cDistD;
                }
                else
                {
                    stat.avgDistD = 0;
                }
                // Statuses other than 200 become a JSON object mapping code to count, both as
                // strings; {404=2} becomes {"404":"2"}. With none, cReplyOthers is an empty
                // string.
                HashMap<Integer, Integer> codeCounts = stat.codeCounts;
                if (codeCounts.size() > 0)
                {
                    JSONObject json = new JSONObject();
                    for (Integer statusCode : codeCounts.keySet())
                    {
                        Integer count = codeCounts.get(statusCode);
                        try
                        {
                            // The 0xFFFFFFFFL mask prints the int as unsigned.
                            json.put(String.valueOf(statusCode & 0xFFFFFFFFL), String.valueOf(count & 0xFFFFFFFFL));
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    String text = json.toString();
                    if (text != null)
                    {
                        stat.cReplyOthers = text;
                    }
                    else
                    {
                        stat.cReplyOthers = "";
                    }
                }
                else
                {
                    stat.cReplyOthers = "";
                }
                HashMap<String, Integer> hostNames = stat.hostCounts;
                if (hostNames.size() > 0)
                {
                    JSONObject json = new JSONObject();
                    for (String hostName : hostNames.keySet())
                    {
                        // A null host is skipped, since JSONObject.put rejects a null name.
                        if (hostName != null)
                        {
                            Integer count = hostNames.get(hostName);
                            try
                            {
                                json.put(hostName, String.valueOf(count & 0xFFFFFFFFL));
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    String text = json.toString();
                    if (text != null)
                    {
                        stat.cHostName = text;
                    }
                    else
                    {
                        stat.cHostName = "";
                    }
                }
                else
                {
                    stat.cHostName = "";
                }
                HashMap<String, Integer> exceptionCounts = stat.exceptionCounts;
                // Exception names tallied for codes 1000 and 1200 go into cNoReplyOtherCodes in
                // the same name-to-count JSON form.
                if (exceptionCounts.size() > 0)
                {
                    JSONObject json = new JSONObject();
                    for (String name : exceptionCounts.keySet())
                    {
                        Integer count = exceptionCounts.get(name);
                        try
                        {
                            json.put(String.valueOf(name), String.valueOf(count & 0xFFFFFFFFL));
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    String text = json.toString();
                    if (text != null)
                    {
                        stat.cNoReplyOtherCodes = text;
                    }
                    else
                    {
                        stat.cNoReplyOtherCodes = "";
                    }
                }
                else
                {
                    stat.cNoReplyOtherCodes = "";
                }
            }
            // Without a reporter the summaries are still built and then discarded by the clear
            // below.
            HttpStatCallback callback = collector.reporter;
            if (callback != null)
            {
                // The reporter gets its own list of the HttpStat objects, so clearing the map does
                // not empty that list.
                callback.onStatsReady(new ArrayList<>(statItems.values()));
            }
            // After the clear, the next record for any key starts a fresh HttpStat.
            statItems.clear();
        }
    }

    /**
     * Holds the single collector that HttpStatInterceptor and HttpStatManager use.
     */
    public static final class CollectorHolder
    {
        public static final HttpStatCollector instance = new HttpStatCollector();
    }
}
