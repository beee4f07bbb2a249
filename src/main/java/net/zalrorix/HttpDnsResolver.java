/*
 * Resolves host names for OkHttp by merging cached HTTP DNS results with system lookups. The first
 * lookup loads the stored front and back maps into the shared HttpDnsCache under a double-checked
 * flag. Each lookup then reads both maps and registers unknown hosts for fetching. It merges the
 * results with system or hard-coded addresses in an order chosen by HttpDnsCache.sourceMode,
 * saving the lists it used in thread-locals. An empty name or empty merge falls back to a direct
 * system lookup.
 */
package net.zalrorix;

import android.content.SharedPreferences;
import android.text.TextUtils;

import app.device2.AppHelper;
import app.httpstat.StatUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import okhttp3.Dns;

public final class HttpDnsResolver implements Dns {
    public final HttpDnsCache cache = HttpDnsCache.SingletonHolder.INSTANCE;


    @Override
    public List<InetAddress> lookup(String hostName) throws UnknownHostException {
        HttpDnsCache cache = this.cache;
        List<InetAddress> combinedIps;
        if (TextUtils.isEmpty(hostName)) {
            AppHelper.forwardDebug("HttpDns", "lookupFromCache: empty hostName,return");
            combinedIps = null;
        } else {
            // The flag is rechecked inside the locks because another thread may have finished
            // loading while this one waited.
            if (!cache.preloaded) {
                synchronized (cache) {
                    synchronized (cache.lock) {
                        if (!cache.preloaded) {
                            SharedPreferences preferences = DnsStorage.getPreferences();

                            long cacheFetchTime = 0;
                            if (preferences != null) {
                                cacheFetchTime = preferences.getLong("cache_fetched_time", 0L);
                            }

                            // A missing timestamp leaves 0, so isExpired treats the loaded maps as
                            // expired.
                            cache.lastFetchTime = cacheFetchTime;

                            DnsStorage.loadCache(preferences, cache.frontCache, cache.backCache);

                            AppHelper.forwardDebug("HttpDns", "init() done doLoad done" + " mBackDnsCache:" + cache.backCache + ", mFrontDnsCache" + ":" + cache.frontCache);
                            cache.preloaded = true;
                        }
                    }
                }
            }

            // Cached entries are skipped once expired in source mode 2.
            ArrayList<InetAddress> frontIps = new ArrayList<>();
            // Each isExpired call may start a fetch and consumes force_fetch_flag, so this first
            // call is the one that sees a forced fetch.
            boolean frontExpired = cache.isExpired();
            if (frontExpired) {
                AppHelper.forwardDebug("HttpDns", "getHostFromBackLinkdCache: cache expired,return");
            }
            if (!frontExpired || HttpDnsCache.sourceMode != 2) {
                List<InetAddress> cachedFrontIps = cache.frontCache.get(hostName);
                if (cachedFrontIps != null) {
                    frontIps.addAll(cachedFrontIps);
                }
            }

            ArrayList<InetAddress> backIps = new ArrayList<>();
            boolean backExpired = cache.isExpired();
            if (backExpired) {
                AppHelper.forwardDebug("HttpDns", "getHostFromBackLinkdCache: cache expired,return");
            }
            if (!backExpired || HttpDnsCache.sourceMode != 2) {
                List<InetAddress> cachedBackIps = cache.backCache.get(hostName);
                if (cachedBackIps != null) {
                    backIps.addAll(cachedBackIps);
                }
            }

            boolean firstFetch = false;

            // A host with nothing in either map is stored by AddToFetchTask, so a later isExpired
            // call forces a fetch.
            if (frontIps.size() == 0 && backIps.size() == 0) {
                firstFetch = true;
            }

            if (firstFetch) {
                AppHelper.executeTask(new AddToFetchTask(hostName));
            }

            if (HttpDnsCache.sourceMode != 1 && HttpDnsCache.sourceMode != 3) {
                // This call does not block: a stale or missing entry is refreshed in the
                // background, so the first lookup of a host may get no system IPs.
                ArrayList<InetAddress> sysIps = cache.getSysCacheIps(false, hostName);

                DnsThreadState threadState = HttpDnsCache.threadState;
                threadState.frontIps.set(frontIps);
                // The same list object is stored, so the thread-local system list also gains the
                // back IPs appended below.
                threadState.sysIps.set(sysIps);
                threadState.backIps.set(backIps);
                if (backIps.size() > 0) {
                    sysIps.addAll(backIps);
                }
                if (frontIps.size() > 0) {
                    if (sysIps.size() > 0) {
                        // Front IPs come first, then system and back IPs not already present:
                        // front [A, B], system [B, C] and back [D] give [A, B, C, D].
                        combinedIps = new ArrayList<>(frontIps);
                        for (InetAddress sysIp : sysIps) {
                            if (!combinedIps.contains(sysIp)) {
                                combinedIps.add(sysIp);
                            }
                        }
                        // The reporter runs off this thread with the merged system list, so a
                        // front IP found only in the back map does not count as a conflict.
                        ConflictReporter conflictReporter = new ConflictReporter(cache, sysIps, frontIps);
                        AppHelper.executeTask(conflictReporter);
                    } else {
                        combinedIps = new ArrayList<>(frontIps);
                    }
                } else {
                    HashSet systemDnsFirstHosts;
                    if (StatUtils.config == null) {
                        systemDnsFirstHosts = new HashSet();
                    } else {
                        systemDnsFirstHosts = new HashSet();
                    }

                    // Without front IPs, the system list is used only for hosts in this set;
                    // otherwise the empty result leads to the direct lookup below.
                    combinedIps = systemDnsFirstHosts.contains(hostName) ? new ArrayList<>(sysIps) : new ArrayList<InetAddress>();
                }
            } else {
                combinedIps = new ArrayList<>();
                if (frontIps.size() > 0) {
                    combinedIps.addAll(frontIps);
                    HttpDnsCache.threadState.frontIps.set(frontIps);
                } else {
                    // This call blocks: a stale or missing entry is looked up before continuing.
                    List<InetAddress> sysIps = cache.getSysCacheIps(true, hostName);
                    List<InetAddress> hardCodeIps = new ArrayList<>();

                    DnsEntry hardCodeIpEntry = cache.hardCodedCache.get(hostName);
                    if (hardCodeIpEntry != null) {
                        hardCodeIps.addAll(hardCodeIpEntry.ips);
                    }

                    DnsThreadState threadState = HttpDnsCache.threadState;
                    threadState.sysIps.set(sysIps);
                    threadState.backIps.set(backIps);
                    threadState.hardCodedIps.set(hardCodeIps);
                    // The removals give system, back, then hard-coded order without duplicates:
                    // system [A], back [A, B] and hard-coded [B, C] give [A, B, C]. The
                    // thread-local back and hard-coded lists are the same objects and shrink too.
                    backIps.removeAll(sysIps);
                    hardCodeIps.removeAll(backIps);
                    hardCodeIps.removeAll(sysIps);
                    combinedIps.addAll(sysIps);
                    combinedIps.addAll(backIps);
                    combinedIps.addAll(hardCodeIps);
                }
            }
        }

        AppHelper.forwardDebug("HttpDns", "lookup:" + hostName + " from my cache:" + (combinedIps == null ? "null" : combinedIps.toString()));

        // A non-empty merge is returned as is; the code below runs only for empty names or empty
        // merges.
        if (combinedIps != null && combinedIps.size() > 0) {
            return combinedIps;
        }
        List<InetAddress> ips = null;
        try {
            if (hostName == null) {
                throw new UnknownHostException("hostname == null");
            }

            try {
                // A NullPointerException from the system lookup becomes an UnknownHostException
                // with its cause kept, then is caught below like other failures.
                ips = Arrays.asList(InetAddress.getAllByName(hostName));
            } catch (NullPointerException e) {
                UnknownHostException unknownHostException =
                        new UnknownHostException("Broken system behaviour for dns lookup of " + hostName);
                unknownHostException.initCause(e);
                throw unknownHostException;
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // A failed lookup, including one with a null name, ends with an empty list and an error
        // log instead of an exception.
        if (ips == null) {
            ips = new ArrayList<>();
            AppHelper.forwardError("sample-http", "DNS result empty: " + hostName);
        }
        return ips;

    }
}
