package app.httpstat;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.device2.AppHelper;

/**
 * Aggregates per-request records into one HttpStat per key and hands them to the reporter in
 * batches.
 */
public final class HttpStatCollector
{

    /**
     * Starts false, so records are dropped until ForegroundTracker reports the first started
     * activity.
     */
    public boolean foreground;
    /**
     * Read and written on the StatUtils handler and also in HttpStatManager.setForeground on its
     * caller's thread.
     */
    public boolean flushScheduled = false;
    public HttpStatCallback reporter;
    public final Runnable flushTask = new Runnable()
    {
        @Override
        public final void run()
        {
            HttpStatCollector.flushAll(HttpStatCollector.this);
        }
    };
    public final ConcurrentHashMap<String, HttpStat> stats = new ConcurrentHashMap<>();

    /** The entry function. */
    public final void addStat(final HttpStatRecord record)
    {
        // Stats taken while in background are discarded, not queued.
        if (!this.foreground)
        {
            AppHelper.forwardInfo("HttpStatCollector", "addStat return for mForegound is false.");
            return;
        }
        // Clone the record, so the later changing won't affect our calculation.
        final HttpStatRecord copy = record.clone();
        // All aggregation runs on the StatUtils handler, and flushTask runs flushAll there as
        // well, so the lists and maps inside each HttpStat are only touched by that handler's
        // thread.
        StatUtils.getHandler().post(new Runnable()
        {
            @Override
            public final void run()
            {
                int networkType = AppHelper.getNetworkType();
                // Compose the key to dispatch stat.
                // StatType + NetTypeId + ClientIP + ServerIP + RequestSize + ResponseSize + Reused
                String statType = copy.statType;
                int serverIp = copy.serverIp;
                int clientIp = copy.clientIp;
                int requestSize = copy.requestSize;
                int responseSize = copy.responseSize;
                byte preConnect = (byte) (copy.reused ? 1 : 0);
                StringBuilder key = new StringBuilder();
                key.append(statType);
                key.append("_");
                key.append(networkType);
                key.append("_");
                // The mask prints the int as unsigned, e.g. -1 becomes 4294967295.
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
                HttpStatCollector stat = HttpStatCollector.this;
                HttpStat cStat = stat.stats.get(strKey);
                if (cStat == null)
                {
                    // Init the stat.
                    cStat = new HttpStat();
                    cStat.uri = statType;
                    cStat.preConnect = preConnect;
                    cStat.net = (byte) networkType;
                    cStat.cIp = clientIp;
                    cStat.sIp = serverIp;
                    // requestSize and responseSize are kept in strategy and channel.
                    cStat.strategy = requestSize;
                    cStat.channel = responseSize;
                    stat.stats.put(strKey, cStat);
                }
                // Add total count;
                cStat.cTotal++;
                if (!copy.bodyReadFinish)
                {
                    // Increase the no-reply error count.
                    cStat.cTotalNoReply++;
                }
                else
                {
                    long during = copy.duration;
                    List<Integer> dists;
                    // Durations are bucketed in ms: up to 200 into connectTimes, 201 to 500 into
                    // replyTimes, 501 to 2000 into retryTimes, and above into tokenTimes. For
                    // example, 350 goes to replyTimes.
                    if (during <= 200)
                    {
                        dists = cStat.connectTimes;
                    }
                    else if (during <= 500)
                    {
                        dists = cStat.replyTimes;
                    }
                    else if (during <= 2000)
                    {
                        dists = cStat.retryTimes;
                    }
                    else
                    {
                        dists = cStat.tokenTimes;
                    }
                    dists.add((int) during);
                }
                if (copy.tokenUpdated)
                {
                    cStat.cTotalReqToken++;
                    // cTotalReqTokenSuc and cReply200ReqToken only count when tokenUpdated is also
                    // set.
                    if (copy.tokenRetried)
                    {
                        cStat.cTotalReqTokenSuc++;
                        if (copy.bodyReadFinish)
                        {
                            if (copy.statusCode == 200)
                            {
                                cStat.cReply200ReqToken++;
                            }
                        }
                    }
                }
                if (copy.hasRetry)
                {
                    cStat.cTotalRetry++;
                    if (copy.bodyReadFinish)
                    {
                        cStat.cTotalRetrySuc++;
                    }
                }
                if (!copy.bodyReadFinish)
                {
                    // Codes 1000 to 1003 are the ones HttpStatInterceptor sets on failure. Any
                    // other code only counts in cTotalNoReply.
                    switch (copy.statusCode)
                    {
                        case 1000:
                            cStat.cNoReplyOtherErr++;
                            // clone turns a null exception name into "", so the empty check also
                            // covers null.
                            if (!TextUtils.isEmpty(copy.exceptionName))
                            {
                                cStat.incrementCounter(copy.exceptionName);
                            }
                            break;
                        case 1001:
                            cStat.cNoReplyDnsErr++;
                            break;
                        case 1002:
                            cStat.cNoReplyConnectErr++;
                            break;
                        case 1003:
                            cStat.cNoReplySslErr++;
                            break;
                        case 1100:
                        case 1101:
                        case 1102:
                        case 1103:
                            cStat.cNoReplyTokenErr++;
                            break;
                        case 1200:
                            cStat.cNoReplyReadBodyErr++;
                            if (!TextUtils.isEmpty(copy.exceptionName))
                            {
                                cStat.incrementCounter(copy.exceptionName);
                            }
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    // bodyReadFinish is true.
                    int status = copy.statusCode;
                    if (status == 200)
                    {
                        cStat.cReply200++;
                    }
                    else
                    {
                        Integer statusCode = status;
                        // Only non-200 statuses are tallied here, because 200 has its own counter.
                        HashMap<Integer, Integer> statusCodes = cStat.codeCounts;
                        int count = 0;
                        if (statusCodes.containsKey(statusCode))
                        {
                            count = statusCodes.get(statusCode);
                        }
                        statusCodes.put(statusCode, count + 1);
                    }
                }
                String hostName = copy.hostName;
                // clone turns a null host name into "", so records without a host add nothing
                // here.
                if (!TextUtils.isEmpty(hostName))
                {
                    HashMap<String, Integer> hostNames = cStat.tagCounts;
                    int count = 0;
                    if (hostNames.containsKey(hostName))
                    {
                        count = hostNames.get(hostName);
                    }
                    hostNames.put(hostName, count + 1);
                }
                // Flush at once when there are 5 or more keys or this stat reached 127 requests,
                // otherwise schedule a flush in 3 minutes if none is scheduled yet.
                int size = stat.stats.size();
                Runnable task = stat.flushTask;
                // Because cTotal triggers a flush on reaching 127 and the flush clears every stat,
                // no stat ever holds more than 127 records.
                if (size < 5 && cStat.cTotal < 127)
                {
                    if (!stat.flushScheduled)
                    {
                        stat.flushScheduled = true;
                        StatUtils.getHandler().postDelayed(task, TimeUnit.MINUTES.toMillis(3L));
                    }
                }
                else
                {
                    if (stat.flushScheduled)
                    {
                        // Cancelling the delayed task keeps it from flushing the next batch early.
                        StatUtils.getHandler().removeCallbacks(task);
                    }
                    flushAll(stat);
                }
            }
        });
    }

    public static void flushAll(HttpStatCollector statCollector)
    {
        // Summarize every pending stat and hand them to the reporter.
        statCollector.flushScheduled = false;
        ConcurrentHashMap<String, HttpStat> statItems = statCollector.stats;
        if (statItems.size() > 0)
        {
            for (String key : statItems.keySet())
            {
                HttpStat st = statItems.get(key);
                ArrayList<Integer> distA = st.connectTimes;
                // The byte casts cannot wrap, because each list holds at most 127 entries (cTotal
                // never exceeds 127 before a flush).
                st.cDistA = (byte) distA.size();
                ArrayList<Integer> distB = st.replyTimes;
                st.cDistB = (byte) distB.size();
                ArrayList<Integer> distC = st.retryTimes;
                st.cDistC = (byte) distC.size();
                ArrayList<Integer> distD = st.tokenTimes;
                st.cDistD = (byte) distD.size();
                if (st.cDistA > 0)
                {
                    int sum = 0;
                    for (int i = 0; i < distA.size(); i++)
                    {
                        sum += distA.get(i);
                    }
                    // Integer average, e.g. 150 and 170 give 160. An empty bucket reports 0.
                    st.avgDistA = (short) (sum / st.cDistA);
                }
                else
                {
                    st.avgDistA = 0;
                }
                if (st.cDistB > 0)
                {
                    int sum = 0;
                    for (int i = 0; i < distB.size(); i++)
                    {
                        sum += distB.get(i);
                    }
                    st.avgDistB = (short) (sum / st.cDistB);
                }
                else
                {
                    st.avgDistB = 0;
                }
                if (st.cDistC > 0)
                {
                    int sum = 0;
                    for (int i = 0; i < distC.size(); i++)
                    {
                        sum += distC.get(i);
                    }
                    st.avgDistC = (short) (sum / st.cDistC);
                }
                else
                {
                    st.avgDistC = 0;
                }
                if (st.cDistD > 0)
                {
                    int sum = 0;
                    for (int i = 0; i < distD.size(); i++)
                    {
                        sum += distD.get(i);
                    }
                    st.avgDistD = sum / st.cDistD;
                }
                else
                {
                    st.avgDistD = 0;
                }
                HashMap<Integer, Integer> codesJson = st.codeCounts;
                if (codesJson.size() > 0)
                {
                    JSONObject json = new JSONObject();
                    for (Integer statusCode : codesJson.keySet())
                    {
                        Integer count = codesJson.get(statusCode);
                        try
                        {
                            // Codes and counts are written as unsigned decimal strings. An empty
                            // string means there were no entries.
                            json.put(String.valueOf(statusCode & 0xFFFFFFFFL), String.valueOf(count & 0xFFFFFFFFL));
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    String temp = json.toString();
                    if (temp != null)
                    {
                        st.cReplyOthers = temp;
                    }
                    else
                    {
                        st.cReplyOthers = "";
                    }
                }
                else
                {
                    st.cReplyOthers = "";
                }
                HashMap<String, Integer> hostNames = st.tagCounts;
                if (hostNames.size() > 0)
                {
                    JSONObject json = new JSONObject();
                    for (String hostName : hostNames.keySet())
                    {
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
                    String temp = json.toString();
                    if (temp != null)
                    {
                        st.cHostName = temp;
                    }
                    else
                    {
                        st.cHostName = "";
                    }
                }
                else
                {
                    st.cHostName = "";
                }
                HashMap<String, Integer> counters = st.counters;
                if (counters.size() > 0)
                {
                    JSONObject json = new JSONObject();
                    for (String key2 : counters.keySet())
                    {
                        Integer count = counters.get(key2);
                        try
                        {
                            json.put(String.valueOf(key2), String.valueOf(count & 0xFFFFFFFFL));
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    String temp = json.toString();
                    if (temp != null)
                    {
                        st.cNoReplyOtherCodes = temp;
                    }
                    else
                    {
                        st.cNoReplyOtherCodes = "";
                    }
                }
                else
                {
                    st.cNoReplyOtherCodes = "";
                }
            }
            HttpStatCallback callback = statCollector.reporter;
            if (callback != null)
            {
                // The reporter gets a new list, so the clear below does not empty it.
                callback.onStatsReady(new ArrayList<>(statItems.values()));
            }
            // Every key is dropped after reporting, so counting restarts from zero for the next
            // batch.
            statItems.clear();
        }
    }

    public static final class CollectorHolder
    {
        /**
         * The instance is created when CollectorHolder is first accessed.
         */
        public static final HttpStatCollector instance = new HttpStatCollector();
    }
}
