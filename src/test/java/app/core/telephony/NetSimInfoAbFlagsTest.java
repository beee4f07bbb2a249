/*
 * Feeds Robolectric's TelephonyManager and SubscriptionManager shadows with one active SIM. It
 * then runs SubscriptionListenerTask on the main looper with the stat client's private worker
 * runner, and checks both SimInfoCache and the DAU upload line. A separate case puts a value in
 * ABFlagHelper's real-time map and expects it among a custom event's extras. Every case starts
 * from an emptied SimInfoCache and AppHelper SIM tag. The per-run marker picks out this run's
 * lines among everything the collector received since receivedBefore.
 */
package app.core.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;
import java.util.function.Predicate;

import app.device2.AppHelper;
import app.guide.GuideModule;
import app.session.ScheduledTaskRunner;
import app.stat2.StatManager;
import sg.bigo.config.ABFlagHelper;
import sg.bigo.sdk.stat.StatClient;
import video.like.wallpaper.GuideDeviceApp;
import video.like.wallpaper.ApmStandIns;

/**
 * J24 SIM info and AB flags: the stat client's subscription listener fills SimInfoCache, which the
 * DAU event sends as SIMInfo; the AB SDK's real-time flags are merged into the extras of custom
 * events. Both are checked in what the stand-in stat collector received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuideDeviceApp.class)
public class NetSimInfoAbFlagsTest {

    /**
     * Collector position taken in newProcess; await scans only the lines received after it.
     */
    private long receivedBefore;
    private Application app;
    /** Unique per run, so the upload of this run can be told from those of other runs. */
    private final String marker = "9" + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 100000000L);

    @Before
    public void newProcess() {
        receivedBefore = ApmStandIns.mark();
        app = RuntimeEnvironment.getApplication();
        // what a process starts with: no SIM info read or sent yet
        SimInfoCache.lastUpdatedTs = 0L;
        SimInfoCache.simInfoList = Collections.emptyList();
        AppHelper.simInfoLastTag = "";
        AppHelper.simInfoTimestamp = 0L;
    }

    @After
    public void forgetSimsAndFlags() {
        // The singleton's real-time map outlives each test, so a flag left here would show up in
        // the events of later tests.
        ABFlagHelper.getInstance().getRealTimeABFlagsMap().clear();
        SimInfoCache.simInfoList = Collections.emptyList();
        AppHelper.simInfoLastTag = "";
    }

    @Test
    public void theDauEventSendsTheSimsOfTheActiveSubscriptions() throws Exception {
        // Granted before the SIM and the listener exist, so the listener can read subscriptions on
        // its first run.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        simCard(7, 0, "460", "11", marker);
        registerSubscriptionListener();

        StatManager.getStatClient().reportDau();

        // Matched on the marker, which simCard set as the network operator, so only this run's DAU
        // upload qualifies.
        String line = await(l -> l.startsWith("[stand-in] stat uri") && l.contains(marker));
        // simOperator is the mcc followed by the mnc, so "460" and "11" give "46011". simState 5
        // is TelephonyManager.SIM_STATE_READY, as simCard sets it.
        assertTrue(line, line.contains("SIMInfo=[{\"simState\":5,\"slotIdx\":0,\"simOperator\":\"46011\",\"networkOperator\":\""
                + marker + "\"}]"));
    }

    @Test
    public void simsAreReadOnceThePhoneStatePermissionIsGranted() throws Exception {
        registerSubscriptionListener();
        // Gives any read the listener might start time to finish before asserting that none
        // happened.
        Thread.sleep(500);
        assertTrue("nothing read without READ_PHONE_STATE", SimInfoCache.simInfoList.isEmpty());
        assertEquals(0L, SimInfoCache.lastUpdatedTs);

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        simCard(3, 1, "310", "260", marker);
        // Up to 100 rounds of 50 ms, idling the main looper each round and stopping as soon as the
        // cache is non-empty. The asserts below fail if about 5 s pass with no entry.
        for (int i = 0; i < 100 && SimInfoCache.simInfoList.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(1, SimInfoCache.simInfoList.size());
        assertEquals(1, SimInfoCache.simInfoList.get(0).slotIndex);
        // mccMnc joins mcc and mnc: "310" and "260" give "310260".
        assertEquals("310260", SimInfoCache.simInfoList.get(0).mccMnc);
        assertEquals(marker, SimInfoCache.simInfoList.get(0).networkOperator);
    }

    @Test
    public void customEventsCarryTheRealTimeAbFlags() throws Exception {
        // Using the marker as the flag value ties the event line to this run.
        ABFlagHelper.getInstance().getRealTimeABFlagsMap().put("net_ab_probe", marker);

        GuideModule.reportWpShown();

        String line = await(l -> l.contains("event 0501050") && l.contains("net_ab_probe=" + marker));
        assertTrue(line, line.contains("wp_show="));
    }

    /** An active subscription whose SIM is ready, with this network operator. */
    private void simCard(int subscriptionId, int slot, String mcc, String mnc, String networkOperator) {
        // The same TelephonyManager is registered for the subscription id, so a per-subscription
        // lookup sees the SIM state and operator set on it.
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(subscriptionId, telephony);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setNetworkOperator(networkOperator);
        SubscriptionInfo info = SubscriptionInfoBuilder.newBuilder()
                .setId(subscriptionId).setSimSlotIndex(slot).setMcc(mcc).setMnc(mnc).buildSubscriptionInfo();
        // Replaces the whole active list with this single entry, so each call leaves exactly one
        // SIM.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(Collections.singletonList(info));
    }

    /** What the stat client does when it starts: the listener task, posted to the main thread. */
    private void registerSubscriptionListener() throws Exception {
        // worker is private in StatClient, so it is read by reflection; if that field is renamed,
        // this throws NoSuchFieldException.
        Field worker = StatClient.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ScheduledTaskRunner runner = (ScheduledTaskRunner) worker.get(StatManager.getStatClient());
        new Handler(Looper.getMainLooper()).post(new SubscriptionListenerTask(app, runner));
        // Runs the posted task now instead of leaving it queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 200 rounds 100 ms apart, about 20 s. Each round idles the main looper and re-reads
     * everything received since receivedBefore, returning the first line that matches. If none
     * matches, it fails with an AssertionError.
     */
    private String await(Predicate<String> match) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String text = ApmStandIns.receivedSince(receivedBefore);
            for (String line : text.split("\n")) {
                if (match.test(line)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no such upload at the stand-in collector");
    }
}
