/*
 * Holds the address caches the HTTP DNS resolver reads: front and back maps loaded from
 * preferences, a 30-entry LRU of system lookups and a 30-entry LRU of hard-coded addresses. The
 * constructor fills the hard-coded cache and wipes stored preferences while version_flag is not
 * positive. isExpired judges staleness from lastFetchTime and the force flag, and may start a
 * background fetch task. getSysCacheIps and queryHost keep system lookups fresh for five minutes.
 * One instance is shared through SingletonHolder.
 */
package net.zalrorix;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.device2.AppHelper;
import app.util.encode.LogSink;
import app.httpstat.StatUtils;

import android.util.LruCache;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HttpDnsCache {

    public final ConcurrentHashMap<String, List<InetAddress>> backCache = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, List<InetAddress>> frontCache = new ConcurrentHashMap<>();

    public static final DnsThreadState threadState = new DnsThreadState();

    /**
     * LruCache counts entries here, so the least recently used host is evicted when a 31st is
     * added.
     */
    public final LruCache<String, DnsEntry> sysCache = new LruCache<>(30);
    /**
     * Maps a host to the time of its last conflict report; queryHost removes the host so its next
     * conflict is recorded at once.
     */
    public final HashMap<String, Long> lastConflictReport = new HashMap<>();
    public final LruCache<String, DnsEntry> hardCodedCache = new LruCache<>(30);

    /**
     * Static and shared by all instances: 2 is the default, and modes 1 and 3 select the other
     * branch of HttpDnsResolver.lookup.
     */
    public static int sourceMode = 2;
    public volatile Boolean preloaded = false;

    public final Object lock = new Object();
    /**
     * Millisecond time of the last stored fetch, read from cache_fetched_time; a value of 0 makes
     * the caches look expired.
     */
    public volatile Long lastFetchTime = 0L;

    public Long lastExpiredFetch = 0L;

    public HttpDnsCache() {
        AppHelper.forwardDebug("HttpDns", "initHardCodeDnsCache() called");
        for (Map.Entry<String, String> entry : DnsStorage.hardCodedIps.entrySet()
        ) {

            String host = entry.getKey();
            String ip = entry.getValue();
            AppHelper.forwardDebug("HttpDns", "initHardCodeDnsCache() called host= " + host + " ,ip=" + ip);
            try {
                byte[] addr = StatUtils.parseIpv4(ip);
                List<InetAddress> addresses = Collections.singletonList(InetAddress.getByAddress(host, addr));
                hardCodedCache.put(host, new DnsEntry(addresses, System.currentTimeMillis()));
            } catch (UnknownHostException e) {
                LogSink logger = AppHelper.logger;
                if (logger != null) {
                    logger.error("HttpDns", "initHardCodeDnsCache: e\n" + Log.getStackTraceString(e));
                }
            }
        }

        SharedPreferences preferences = DnsStorage.getPreferences();
        int versionFlag = preferences.getInt("version_flag", 0);

        AppHelper.forwardInfo("HttpDns", "http dns version code:" + versionFlag);
        // A missing or non-positive version_flag clears every stored host and flag, then stores 1
        // so later constructions keep the data.
        if (versionFlag <= 0) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.apply();
            AppHelper.forwardDebug("HttpDns", "clear");
            preferences
                    .edit()
                    .putInt("version_flag", 1)
                    .apply();
            AppHelper.forwardInfo("HttpDns", "version code too low, clear sp");
        }

        HashSet preLoadHosts;
        if (StatUtils.config == null) {
            preLoadHosts = new HashSet();
        } else {
            preLoadHosts = new HashSet();
        }

        // Hosts in the set are resolved by HostPreloadTask on the StatUtils handler's thread.
        if (preLoadHosts.size() != 0) {
            StatUtils.getHandler().post(new HostPreloadTask(this, preLoadHosts));
        }
    }

    public final boolean isExpired() {
        Long currentTimeMillis = System.currentTimeMillis();
        // Entries go stale after ten minutes; with lastFetchTime 0, every call reports expired.
        boolean expired = currentTimeMillis - this.lastFetchTime > 600000L;
        SharedPreferences preferences = DnsStorage.getPreferences();
        boolean force = false;
        // The force flag is removed on read, so only the first caller after AddToFetchTask sees
        // it.
        if (preferences.contains("force_fetch_flag")) {
            preferences.edit().remove("force_fetch_flag").apply();
            force = true;
        }
        boolean expiredGo = false;
        String msg = null;
        if (force) {
            expiredGo = true;
            msg = "Force fetch";
        } else if (expired && currentTimeMillis - this.lastExpiredFetch > 180000L) {
            expiredGo = true;
            msg = "Expired go fetch";
        }

        if (expiredGo) {
            AppHelper.forwardDebug("HttpDns", msg);
            // The fetching flag stops a second task from starting while one is queued; the task
            // clears it and restamps lastExpiredFetch.
            if (!this.fetching) {
                this.lastExpiredFetch = System.currentTimeMillis();
                this.fetching = true;
                AppHelper.executeTask(new Runnable() {
                    @Override
                    public void run() {
                        HttpDnsCache cache = HttpDnsCache.this;
                        if (cache.fetching) {
                            cache.fetching = false;
                            cache.lastExpiredFetch = System.currentTimeMillis();
                        }
                    }
                });
            }
        }
        // Only the time-based result is returned; a forced fetch does not make the caches count as
        // expired.
        return expired;
    }

    public volatile boolean fetching = false;

    public final ArrayList<InetAddress> getSysCacheIps(boolean goQuery, String hostname) {
        ArrayList<InetAddress> ips = new ArrayList<>();
        LruCache<String, DnsEntry> cache = this.sysCache;
        DnsEntry entry = cache.get(hostname);

        boolean noQuery = true;
        // Fresh means stored less than five minutes ago; a missing entry and a stale one both
        // trigger a query.
        if (entry == null || (System.currentTimeMillis() - entry.timestamp) > 300000L) {
            noQuery = false;
        }
        if (!noQuery) {
            AppHelper.forwardDebug("HttpDns", "getHostFromSysCache, go query" + ":" + hostname);
            // With goQuery true this blocks on a system lookup. With false it queues
            // QueryHostTask, so the re-read below usually still sees the old entry, which is then
            // returned stale, or null if there was none.
            if (goQuery) {
                this.queryHost(hostname);
            } else if (!TextUtils.isEmpty(hostname)) {
                AppHelper.executeTask(new QueryHostTask(this, hostname));
            }

            entry = cache.get(hostname);
        }

        if (entry != null) {
            // The IPs are copied into a new list so callers can append to it without changing the
            // cached entry.
            ips.addAll(entry.ips);
        }

        AppHelper.forwardDebug("HttpDns", String.format(Locale.ENGLISH, "getHostFromSysCache hostname:%s ip:%s", hostname, ips));
        return ips;
    }

    public static List<InetAddress> lookupAll(String hostname) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        } else {
            return Arrays.asList(InetAddress.getAllByName(hostname));
        }
    }

    public final void queryHost(String hostname) {
        List<InetAddress> result = null;
        try {
            result = lookupAll(hostname);
        } catch (UnknownHostException | SecurityException | Error | NullPointerException e) {
            e.printStackTrace();
        }

        // A failed or empty lookup leaves any old entry in place.
        if (result != null && result.size() > 0) {
            DnsEntry entry = new DnsEntry(result, System.currentTimeMillis());
            sysCache.put(hostname, entry);
            lastConflictReport.remove(hostname);
        }

    }

    public static final class SingletonHolder {
        /**
         * Created on first access to SingletonHolder; class initialization makes this happen once,
         * even across threads.
         */
        public static final HttpDnsCache INSTANCE = new HttpDnsCache();
    }
}
