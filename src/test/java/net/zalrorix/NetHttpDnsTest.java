/*
 * Tests the HTTP-DNS cache kept in the HttpDnsCache_ui preferences and in memory, through the stat
 * client's Dns and through a plain HttpDnsResolver. Each test seeds the preferences directly.
 * Clearing preloaded makes the next lookup reload them, and teardown wipes preferences and memory
 * so seeded entries don't reach later tests.
 */
package net.zalrorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.device2.AppHelper;
import app.stat2.StatManager;
import okhttp3.Dns;
import stat.http.DnsResolver;
import video.like.wallpaper.GuideDeviceApp;

/**
 * J21 HTTP-DNS: host lookups of the stat client (its Dns chain, built as HttpSender builds it) are
 * answered from the "HttpDnsCache_ui" preferences while they are fresh, and hosts they lack are
 * queued there for fetching. 127.0.0.2 stands for an address that only the cache knows (the hosts
 * file puts every stand-in host on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuideDeviceApp.class)
public class NetHttpDnsTest {

    /** 127.0.0.2 packed with its first byte lowest, as the cache stores it. */
    private static final String FRONT_127_0_0_2 = "front," + (127 | 2 << 24);

    private SharedPreferences prefs;

    @Before
    public void freshCache() throws InterruptedException {
        // the cache wipes a file without version_flag once, when it is created
        HttpDnsCache cache = HttpDnsCache.SingletonHolder.INSTANCE;
        prefs = AppHelper.appContext.getSharedPreferences("HttpDnsCache_ui", 0);
        // the app's start looks up the collector's host and queues it here: let that land first
        for (int i = 0; i < 100 && !prefs.contains("stats.example"); i++) {
            Thread.sleep(50);
        }
        // commit writes synchronously, so the cleared file is on disk before any lookup, and
        // keeping version_flag stops the file from being wiped again.
        prefs.edit().clear().putInt("version_flag", 1).commit();
        // as at a process start: the first lookup loads the preferences
        cache.preloaded = false;
    }

    @After
    public void forgetTheSeededAddresses() {
        HttpDnsCache cache = HttpDnsCache.SingletonHolder.INSTANCE;
        prefs.edit().clear().putInt("version_flag", 1).commit();
        cache.frontCache.clear();
        cache.backCache.clear();
        cache.preloaded = false;
    }

    @Test
    public void theStatClientResolvesItsHostFromTheFreshCache() throws Exception {
        // The entry packs bytes 127, 0, 0, 2 as 127 | 2 << 24 = 33554559, and the fetch time is
        // now, so the entry counts as fresh.
        prefs.edit()
                .putStringSet("stats.example", Collections.singleton(FRONT_127_0_0_2))
                .putLong("cache_fetched_time", System.currentTimeMillis())
                .commit();

        // DnsResolver exposes the client it builds from the stat client's builder, so this lookup
        // goes through the stat uploads' Dns chain.
        Dns statDns = new DnsResolver(StatManager.httpStat.builder).client.dns();
        List<InetAddress> ips = statDns.lookup("stats.example");

        assertEquals("127.0.0.2", ips.get(0).getHostAddress());
    }

    @Test
    public void aCacheFetchedOverTenMinutesAgoIsNotUsed() throws Exception {
        prefs.edit()
                .putStringSet("stats.example", Collections.singleton(FRONT_127_0_0_2))
                .putLong("cache_fetched_time", System.currentTimeMillis() - 11 * 60 * 1000L)
                .commit();

        // Eleven minutes is past the ten-minute limit, so the seeded entry is skipped and the
        // system lookup answers with the hosts-file address.
        List<String> ips = addresses(new HttpDnsResolver().lookup("stats.example"));

        assertFalse(ips.toString(), ips.contains("127.0.0.2"));
        assertTrue("system lookup " + ips, ips.contains("127.0.0.1"));
    }

    @Test
    public void aHostTheCacheLacksIsQueuedForAFetchAndResolvedBySystemDns() throws Exception {
        prefs.edit().putLong("cache_fetched_time", System.currentTimeMillis()).commit();
        HttpDnsResolver resolver = new HttpDnsResolver();

        assertEquals("[127.0.0.1]", addresses(resolver.lookup("api.service.example")).toString());

        // The host is queued off this thread, so this polls for up to 5 s for its key to appear.
        for (int i = 0; i < 100 && !prefs.contains("api.service.example"); i++) {
            Thread.sleep(50);
        }
        assertEquals(Collections.emptySet(), prefs.getStringSet("api.service.example", null));
        assertTrue("fetch forced", prefs.getBoolean("force_fetch_flag", false));
        // the next lookup starts the forced fetch
        resolver.lookup("api.service.example");
        // The flag is removed once the forced fetch starts, so it is gone after this lookup
        // returns.
        assertFalse(prefs.contains("force_fetch_flag"));
    }

    private static List<String> addresses(List<InetAddress> ips) {
        List<String> out = new ArrayList<>();
        for (InetAddress ip : ips) {
            out.add(ip.getHostAddress());
        }
        return out;
    }
}
