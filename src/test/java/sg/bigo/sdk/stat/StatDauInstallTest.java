/*
 * Checks the object events of a client start and of the public report calls. With a fresh client
 * and a started MainActivity, an install frame (890006, installtype=install), a DAU frame (890003)
 * and event 010101001 with new_install=1 must arrive. The login, register and custom calls must
 * each yield a frame of their uri carrying their field. The second test seeds an older saved
 * version so the start counts as an update. It then runs a second session and checks that the
 * update is not sent again and that the saved version name is rewritten.
 */
package sg.bigo.sdk.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.session.Session;
import sg.bigo.sdk.stat.config.Config;
import stat.event.FullBasicEvent;
import video.like.wallpaper.MainActivity;

/** J13: DAU and install/update object events, and the SDK's public login/register/custom calls. */
@RunWith(RobolectricTestRunner.class)
public class StatDauInstallTest {

    @Test
    public void firstStartReportsInstallAndDauAndThePublicCallsTheirFrames() throws Exception {
        StatCollector collector = new StatCollector();
        // The collector is made before the client and the activity, so its mark and since come
        // before the install and DAU uploads.
        StatClient client = StatCollector.freshClient();
        Robolectric.buildActivity(MainActivity.class).setup();

        List<String> install = collector.awaitBasic(890006, 1);
        assertEquals(1, install.size());
        assertTrue(install.get(0), install.get(0).contains("installtype=install"));
        assertTrue(collector.awaitEvents("010101001", 1).get(0).contains("new_install=1"));
        List<String> dau = collector.awaitBasic(890003, 1);
        assertTrue(dau.get(0), dau.get(0).contains("isbackground=false"));
        assertTrue("the filled extras", dau.get(0).contains("session_seq=") && dau.get(0).contains("__bg__=0"));

        client.reportLogin("phone");
        client.reportRegister("email");
        client.reportCustom(new MarkedEvent());
        assertTrue(collector.awaitBasic(890005, 1).get(0).contains("logintype=phone"));
        assertTrue(collector.awaitBasic(890004, 1).get(0).contains("registertype=email"));
        assertTrue(collector.awaitBasic(890099, 1).get(0).contains("marked_by=test"));
    }

    @Test
    public void aNewVersionIsReportedAsUpdateOnceAndNotAgainInTheNextSession() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An older version name and number in the client's basic prefs make this start differ from
        // the saved version. That difference is reported as installtype=update.
        app.getSharedPreferences("stat_basic_105_ui", Context.MODE_PRIVATE).edit()
                .putString("PREF_KEY_VERSION_NAME", "0.9").putInt("PREF_KEY_VERSION_NO", 1).commit();
        StatCollector collector = new StatCollector();
        StatCollector.freshClient();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();

        List<String> update = collector.awaitBasic(890006, 1);
        assertEquals(1, update.size());
        assertTrue(update.get(0), update.get(0).contains("installtype=update"));
        assertTrue(collector.awaitEvents("010101001", 1).get(0).contains("new_install=0"));
        // Keeps the first session's id so DAU frames of that session can be dropped below; a frame
        // with sessionId=ab12, yields ab12.
        String firstSession = update.get(0).replaceAll(".*sessionId=([0-9a-f]*),.*", "$1");

        screen.pause().stop();
        // Pausing and stopping, then idling the looper past 31 s, ends the session, so the resume
        // brings a DAU under a new sessionId.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        screen.start().resume();
        List<String> laterDau = null;
        for (int i = 0; i < 200 && (laterDau == null || laterDau.isEmpty()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            laterDau = collector.basic(890003);
            laterDau.removeIf(frame -> frame.contains("sessionId=" + firstSession + ","));
        }
        assertFalse("a DAU of the second session", laterDau.isEmpty());
        // The extra second gives a repeated update frame time to arrive before 890006 is counted
        // once.
        Thread.sleep(1000);
        assertEquals(1, collector.basic(890006).size());
        Map<String, ?> saved = app.getSharedPreferences("stat_basic_105_ui", Context.MODE_PRIVATE).getAll();
        // The stored name has moved from the seeded 0.9 to 1.0, so the next session compares
        // against it and sees no update.
        assertEquals("1.0", saved.get("PREF_KEY_VERSION_NAME"));
    }

    /** An app-defined object event, as reportCustom takes it. */
    static final class MarkedEvent extends FullBasicEvent {
        @Override
        public int uri() {
            return 890099;
        }

        @Override
        public void fillExtraFields(Context context, Config config, Session session, Map<String, String> extraMap) {
            super.fillExtraFields(context, config, session, extraMap);
            putEventField("marked_by", "test");
        }
    }
}
