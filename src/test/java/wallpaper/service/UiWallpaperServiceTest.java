/*
 * Runs LikeeWallPaperService and its WallPaperEngine through the calls the system would make,
 * against the UiPartnerApp provider set up in setUp. The tests check the copied file, the engine's
 * MediaPlayer through its shadow, the notices sent to the partner and the stats UiCollector
 * receives. Each test starts from setUp: the static running flag is cleared, the partner offers
 * wp1.mp4, the copy's path has media information and this app's service is the live wallpaper. The
 * engine helper fixes the order (create, surface ready, then optionally visible) and drains the
 * main looper, so every assert sees the work the engine posted.
 */
package wallpaper.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.os.Looper;
import android.view.MotionEvent;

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
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import app.guide.GuideModule;
import video.like.wallpaper.UiCollector;

/** J9: the live wallpaper driven by the partner app's provider. */
@RunWith(RobolectricTestRunner.class)
public class UiWallpaperServiceTest {

    private Application app;
    private UiPartnerApp partner;
    private UiCollector collector;
    private File copy;
    /**
     * ShadowMediaPlayer goes by the MediaInfo registered for a path, not by file content, so these
     * bytes matter only when compared with the copy.
     */
    private final byte[] video = "ftyp-isom wallpaper video one".getBytes(StandardCharsets.UTF_8);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a new process: the tests share the class loader, so the static left by an earlier test is cleared
        LikeeWallPaperService.isRunning = false;
        collector = new UiCollector();
        partner = UiPartnerApp.install(app);
        partner.fileName = "wp1.mp4";
        partner.addVideo(app.getCacheDir(), "wp1.mp4", video);
        copy = new File(app.getFilesDir(), "current_wall_paper.mp4");
        // A 1000 ms duration and no preparation delay, registered for the path the service plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getAbsolutePath()), new MediaInfo(1000, 0));
        // the user picked this app's live wallpaper (the system's wallpaper picker holds this permission)
        shadowOf(app).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        app.getSystemService(WallpaperManager.class).setWallpaperComponent(new ComponentName(app, LikeeWallPaperService.class));
    }

    /** The system's steps for a wallpaper engine: created, its surface ready, then (if shown) visible. */
    private static LikeeWallPaperService.WallPaperEngine engine(LikeeWallPaperService service, boolean visible) {
        LikeeWallPaperService.WallPaperEngine engine = (LikeeWallPaperService.WallPaperEngine) service.onCreateEngine();
        engine.onCreate(null);
        engine.onSurfaceCreated(null);
        // When false, the engine has its surface but is never shown; as the failure tests show,
        // that is enough for it to load the file and report to the partner.
        if (visible) {
            engine.onVisibilityChanged(true);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    private static void touch(LikeeWallPaperService.WallPaperEngine engine, int action, long time, float x, float y) {
        // downTime and eventTime are both time and metaState is 0, so only action, time and
        // position carry meaning for the engine.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        engine.onTouchEvent(event);
        // The event goes back to the pool after the call, so the engine must not keep a reference
        // to it.
        event.recycle();
    }

    @Test
    public void playsThePartnersVideoMutedAndLoopingReportsBackAndCountsTheShow() throws Exception {
        ServiceController<LikeeWallPaperService> controller = Robolectric.buildService(LikeeWallPaperService.class).create();
        // create() alone sets the flag and copies the partner's video, before any engine exists.
        assertTrue(LikeeWallPaperService.isRunning);
        assertArrayEquals(video, Files.readAllBytes(copy.toPath()));
        // the service-DAU timer reports at once: not shown yet
        collector.await("0501050", "wp_show=false");

        // A visible engine starts the player on the copy, looping and muted on both channels, and
        // tells the partner of its success exactly once.
        LikeeWallPaperService.WallPaperEngine engine = engine(controller.get(), true);
        ShadowMediaPlayer player = shadowOf(engine.mediaPlayer);
        assertEquals(State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(copy.getAbsolutePath()), player.getDataSource());
        assertTrue(engine.mediaPlayer.isLooping());
        assertEquals(0f, player.getLeftVolume(), 0f);
        assertEquals(0f, player.getRightVolume(), 0f);
        assertEquals(Collections.singletonList("notify_wallpaper_success wp1.mp4"), partner.notices);

        // Destroying the service clears the flag; because the engine was shown, the stat now
        // reports wp_show=true.
        controller.destroy();
        assertFalse(LikeeWallPaperService.isRunning);
        collector.await("0501050", "wp_show=true");
    }

    @Test
    public void doubleTapTogglesPauseOnlyWhenQuickAndClose() {
        LikeeWallPaperService.WallPaperEngine engine = engine(Robolectric.setupService(LikeeWallPaperService.class), true);
        ShadowMediaPlayer player = shadowOf(engine.mediaPlayer);

        // A DOWN counts as the second tap of a double tap when it comes at most 200 ms after the
        // last UP and near it. Here it is 60 px across and 70 px down: 60*60 + 70*70 = 8500, about
        // 92 px, so the player pauses.
        touch(engine, MotionEvent.ACTION_UP, 1000, 200, 300);
        touch(engine, MotionEvent.ACTION_DOWN, 1200, 260, 370); // 200 ms, 92 px away
        assertEquals(State.PAUSED, player.getState());

        // 201 ms is one past the time limit and 100 px is beyond the distance limit, so neither
        // pair toggles and the player stays paused. The distance limit therefore lies between 92
        // and 100 px.
        touch(engine, MotionEvent.ACTION_UP, 2000, 200, 300);
        touch(engine, MotionEvent.ACTION_DOWN, 2201, 200, 300); // 201 ms: too slow
        touch(engine, MotionEvent.ACTION_UP, 3000, 200, 300);
        touch(engine, MotionEvent.ACTION_DOWN, 3100, 300, 300); // 100 px: too far
        assertEquals(State.PAUSED, player.getState());

        // These taps are 50 ms and about 1.4 px apart, so the toggle resumes the player.
        touch(engine, MotionEvent.ACTION_UP, 4000, 200, 300);
        touch(engine, MotionEvent.ACTION_DOWN, 4050, 201, 301);
        assertEquals(State.STARTED, player.getState());
    }

    @Test
    public void hiddenWallpaperPausesAndShowingItResumesAndMarksItShown() {
        LikeeWallPaperService.WallPaperEngine engine = engine(Robolectric.setupService(LikeeWallPaperService.class), true);
        // Cleared so the last assert shows that becoming visible sets it.
        GuideModule.wpShowed = false;

        engine.onVisibilityChanged(false);
        assertEquals(State.PAUSED, shadowOf(engine.mediaPlayer).getState());

        engine.onVisibilityChanged(true);
        assertEquals(State.STARTED, shadowOf(engine.mediaPlayer).getState());
        assertTrue(GuideModule.wpShowed);
    }

    @Test
    public void destroyingAHiddenWallpaperReleasesItsPlayer() {
        LikeeWallPaperService.WallPaperEngine engine = engine(Robolectric.setupService(LikeeWallPaperService.class), true);
        ShadowMediaPlayer player = shadowOf(engine.mediaPlayer);
        // Pausing first checks that destroy releases the player even when it is not playing.
        engine.onVisibilityChanged(false);

        engine.onDestroy();
        // END is the shadow's state after release().
        assertEquals(State.END, player.getState());
    }

    @Test
    public void fileThePartnerCannotGiveIsReportedAsInvalidPath() {
        // For this name the partner's getType gives null and openFile throws, so the service has
        // nothing to copy; the reason it reports is invalid_path.
        partner.fileName = "missing.mp4";
        // Not shown: the failure is reported without the wallpaper ever becoming visible.
        LikeeWallPaperService.WallPaperEngine engine = engine(Robolectric.setupService(LikeeWallPaperService.class), false);

        assertFalse(copy.exists());
        assertFalse(engine.mediaPlayer.isPlaying());
        assertEquals(Collections.singletonList("notify_wallpaper_fail missing.mp4 invalid_path"), partner.notices);
    }

    @Test
    public void videoThatCannotPlayIsReportedAsMediaPlayFailure() {
        // Makes setting the copy as data source throw IOException("bad mp4"). The notice carries
        // it as media_play: followed by the message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(copy.getAbsolutePath()), new IOException("bad mp4"));
        LikeeWallPaperService.WallPaperEngine engine = engine(Robolectric.setupService(LikeeWallPaperService.class), false);

        assertFalse(engine.mediaPlayer.isPlaying());
        assertEquals(Collections.singletonList("notify_wallpaper_fail wp1.mp4 media_play:bad mp4"), partner.notices);
    }
}
