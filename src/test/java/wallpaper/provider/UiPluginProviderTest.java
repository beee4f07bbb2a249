/*
 * Exercises the app's plugin content provider the way the partner app does, through
 * ContentResolver.call on the PLUGIN authority, while Robolectric builds and destroys the
 * wallpaper service around the calls. setUp gives each test a fresh state: the static running flag
 * is cleared, the UiPartnerApp provider is installed naming wp1.mp4, the copy's path is given
 * media information and this app's service is set as the live wallpaper. get_service_status is
 * checked against the service's lifecycle. sync_service_file_name is checked to start the service
 * only while it runs; the test then delivers that start itself so it can inspect the copy, the
 * player and the partner's notices.
 */
package wallpaper.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import wallpaper.service.LikeeWallPaperService;
import wallpaper.service.UiPartnerApp;

/** J10: the partner app calls this app's plugin provider (authority from the manifest). */
@RunWith(RobolectricTestRunner.class)
public class UiPluginProviderTest {

    private static final Uri PLUGIN = Uri.parse("content://video.like.wallpaper.plugin.provider");

    private Application app;
    private UiPartnerApp partner;
    /**
     * The file the service copies the partner's video into; the tests read it back to see which
     * video is current.
     */
    private File copy;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a new process: the tests share the class loader, so the static left by an earlier test is cleared
        LikeeWallPaperService.isRunning = false;
        partner = UiPartnerApp.install(app);
        partner.fileName = "wp1.mp4";
        // Written to disk as partner-wp1.mp4 in the cache folder but keyed by wp1.mp4, the name
        // fileName gives, so the partner's getType and openFile find it.
        partner.addVideo(app.getCacheDir(), "wp1.mp4", "first video".getBytes(StandardCharsets.UTF_8));
        copy = new File(app.getFilesDir(), "current_wall_paper.mp4");
        // MediaInfo(1000, 0) gives the copy's path a 1000 ms duration and no preparation delay, so
        // ShadowMediaPlayer has media information for the file the service plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getAbsolutePath()), new MediaInfo(1000, 0));
        // The permission is granted so the following call may set this app's service as the live
        // wallpaper, as the system's picker would.
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        app.getSystemService(WallpaperManager.class).setWallpaperComponent(new ComponentName(app, LikeeWallPaperService.class));
    }

    /**
     * Passes a null arg. The tests dereference the returned Bundle at once, so every method
     * checked here must answer with a Bundle, even one that lacks the result key.
     */
    private Bundle call(String method, Bundle extras) {
        return app.getContentResolver().call(PLUGIN, method, null, extras);
    }

    @Test
    public void serviceStatusFollowsTheWallpaperService() {
        // The default true makes this fail unless the key is present and false, so a missing key
        // cannot pass for a stopped service.
        assertFalse(call("get_service_status", new Bundle()).getBoolean("service_running", true));
        ServiceController<LikeeWallPaperService> controller = Robolectric.buildService(LikeeWallPaperService.class).create();
        // create() alone is enough for the provider to report the service as running; the default
        // false again demands that the key be set.
        assertTrue(call("get_service_status", new Bundle()).getBoolean("service_running", false));
        controller.destroy();
        assertFalse(call("get_service_status", new Bundle()).getBoolean("service_running", true));
    }

    @Test
    public void statusQueryWithoutExtrasIsAnsweredToo() {
        Robolectric.buildService(LikeeWallPaperService.class).create();
        // Extras may be null: the status query must answer without reading them.
        assertTrue(call("get_service_status", null).getBoolean("service_running", false));
    }

    @Test
    public void syncedFileNameSwitchesTheRunningWallpaperToTheNewVideo() throws Exception {
        ServiceController<LikeeWallPaperService> controller = Robolectric.buildService(LikeeWallPaperService.class).create();
        LikeeWallPaperService.WallPaperEngine engine = (LikeeWallPaperService.WallPaperEngine) controller.get().onCreateEngine();
        engine.onCreate(null);
        engine.onSurfaceCreated(null);
        byte[] second = "second video".getBytes(StandardCharsets.UTF_8);
        partner.addVideo(app.getCacheDir(), "wp2.mp4", second);
        partner.fileName = "wp2.mp4";

        Bundle extras = new Bundle();
        extras.putString("wall_paper_file_name", "wp2.mp4");
        // The provider answers true and asks for a start of the service. Robolectric only records
        // that start, so the next lines fetch it and check that it targets LikeeWallPaperService.
        assertTrue(call("sync_service_file_name", extras).getBoolean("sync_service_filename_result"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, LikeeWallPaperService.class), started.getComponent());
        // the system delivers the start to the running service
        controller.withIntent(started).startCommand(0, 2);
        // Runs what the service posted to the main looper, so the copy and the player switch are
        // done before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        // The copy now holds wp2's bytes, the engine's player is playing again, and the last
        // notice names wp2.mp4.
        assertArrayEquals(second, Files.readAllBytes(copy.toPath()));
        assertEquals(State.STARTED, shadowOf(engine.mediaPlayer).getState());
        assertEquals("notify_wallpaper_success wp2.mp4", partner.notices.get(partner.notices.size() - 1));
    }

    @Test
    public void syncWithoutARunningServiceStartsNothing() {
        Bundle extras = new Bundle();
        extras.putString("wall_paper_file_name", "wp2.mp4");
        // With no running service the result has no key at all, neither true nor false, and no
        // start of the service was requested.
        assertFalse(call("sync_service_file_name", extras).containsKey("sync_service_filename_result"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
