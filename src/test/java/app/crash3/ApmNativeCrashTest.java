/*
 * Writes a tombstone through ApmStandIns.writeTombstone and passes its path to the
 * NativeCrashReporter that CrashPlugin holds as nativeCrashHandler. It then checks the 050101999
 * line, the tombstone's removal and the jni_crash_sdk prefs. The library on the top backtrace
 * frame becomes crash_lib. An app library gives a normal native report with crash_when_dump false,
 * while libbigocrash.so sets crash_when_dump. nativeCallback first fills a lib folder with empty
 * .so files and points nativeLibraryDir at it.
 */
package app.crash3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.UUID;

import apm.core.ApmHub;
import app.crash.CrashPlugin;
import video.like.wallpaper.ApmFreshProcessApp;
import video.like.wallpaper.ApmStandIns;

/**
 * J26: xCrash's native part cannot load here, so the tombstone a native crash leaves is written as
 * xCrash writes it and handed to the callback the app gives xCrash (CrashPlugin's NativeCrashReporter).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ApmFreshProcessApp.class)
public class ApmNativeCrashTest {

    @Test
    public void nativeTombstoneIsReportedAsCrashEventAndDeleted() throws Exception {
        long mark = ApmStandIns.mark();
        String abort = "apm-native-abort-" + UUID.randomUUID();
        File tombstone = writeTombstone(abort, "libexchangekey.so");

        // null is passed as the second argument, so everything the report needs comes from the
        // tombstone file.
        nativeCallback().onCrash(tombstone.getAbsolutePath(), null);

        String event = ApmStandIns.awaitLine(mark, "event 050101999", abort);
        assertNotNull("050101999 reaches the collector", event);
        // The asserts expect crash_thread_name from the name in the pid line, RenderThread, and
        // crash_lib from the library on frame #00.
        assertTrue(event, event.contains("crash_type=native") && event.contains("crash_lib=libexchangekey.so")
                && event.contains("crash_thread_name=RenderThread") && event.contains("from_apm=true"));
        assertFalse("tombstone recycled", tombstone.exists());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("jni_crash_sdk", 0);
        assertTrue(prefs.getLong("last_jni_crash_time", 0L) > 0L);
        assertTrue(prefs.getString("crash_statis_report_msg", "").contains(abort));
        // A crash in an app library leaves crash_when_dump false.
        assertFalse(prefs.getBoolean("crash_when_dump", false));
    }

    @Test
    public void crashInsideTheDumperLibraryIsMarked() throws Exception {
        File tombstone = writeTombstone("apm-native-in-dumper", "libbigocrash.so");

        nativeCallback().onCrash(tombstone.getAbsolutePath(), null);

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("jni_crash_sdk", 0);
        assertTrue(prefs.getBoolean("crash_when_dump", false));
        // Exactly one entry lands in events for the crash inside the dumper library.
        assertEquals(1, ApmFreshProcessApp.events.size());
    }

    private static NativeCrashReporter nativeCallback() throws Exception {
        // the installed app's native library folder (Robolectric's app has none)
        File libDir = new File(RuntimeEnvironment.getApplication().getDataDir(), "lib");
        libDir.mkdirs();
        // createNewFile leaves an existing file untouched, so calling nativeCallback again in the
        // same run does no harm.
        for (String lib : new String[]{"libc++_shared.so", "libbigoxlog.so", "libexchangekey.so", "libbigocrash.so"}) {
            new File(libDir, lib).createNewFile();
        }
        // Set on the live ApplicationInfo, so anything that reads nativeLibraryDir afterwards sees
        // this folder.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libDir.getPath();
        return ApmHub.getInstance().getPlugin(CrashPlugin.class).nativeCrashHandler;
    }

    /** A native crash's tombstone, with its abort message and the library on top of its backtrace. */
    static File writeTombstone(String abortMessage, String lib) throws Exception {
        // The pid line names the thread, while frame #00 and the build id section both name lib,
        // which the asserts then expect as crash_lib.
        String body = "pid: 1234, tid: 1250, name: RenderThread  >>> video.like.wallpaper <<<\n"
                + "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0\n"
                + "Abort message: '" + abortMessage + "'\n"
                + "\n"
                + "backtrace:\n"
                + "    #00 pc 0000000000012345  /data/app/video.like.wallpaper/lib/arm64/" + lib + " (render_frame+12)\n"
                + "    #01 pc 0000000000023456  /system/lib64/libc.so (__start_thread+64)\n"
                + "\n"
                + "build id:\n"
                + "    /data/app/video.like.wallpaper/lib/arm64/" + lib + " (BuildId: 0123456789abcdef)\n"
                + "\n";
        return ApmStandIns.writeTombstone("native", "2026-12-15T02:00:00.000+0000", "2026-12-15T02:00:10.000+0000", body);
    }
}
