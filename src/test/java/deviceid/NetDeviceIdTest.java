/*
 * Checks how the stat events' device id survives simulated process starts. Each test begins with
 * both id files deleted and DeviceIdState's singleton cleared. Reading through getInstance then
 * loads or makes the id, and idIn decrypts a file to compare with the loaded id and with what stat
 * uploads carry.
 */
package deviceid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import app.guide.GuideModule;
import app.storage.StorageFiles;
import video.like.wallpaper.GuideDeviceApp;
import video.like.wallpaper.ApmStandIns;

/**
 * J23 device id: the stat events' hdid is loaded, or made and stored, by DeviceIdState in two
 * DES-encrypted files (inner files dir and external files dir/.lanlezo), each restored from the
 * other when it is lost.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GuideDeviceApp.class)
public class NetDeviceIdTest {

    private File inner;
    private File external;

    @Before
    public void newProcessOnANewDevice() throws Exception {
        inner = new File(StorageFiles.internalDirPath.getValue() + "lanlezo_bdid_v2");
        external = new File(StorageFiles.externalFilesDirPath.getValue() + ".lanlezo", "lanlezo_bdid_v2");
        // Deleting both files before the reset makes the next getInstance act as on a device that
        // never stored an id.
        inner.delete();
        external.delete();
        restartProcess();
    }

    @Test
    public void statEventsCarryTheIdThatIsMadeAndWrittenToBothFiles() throws Exception {
        long before = ApmStandIns.mark();

        GuideModule.reportWpShown();

        String line = null;
        // Runs up to 200 rounds of 100 ms, each idling the main looper. Once the inner file
        // exists, it looks for a stat upload carrying the id decrypted from that file.
        for (int i = 0; i < 200 && line == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            if (inner.exists()) {
                line = uploadWithHdid(before, idIn(inner));
            }
        }
        String id = idIn(inner);
        assertTrue(id, id.matches("[0-9a-f]{32}"));
        assertEquals(id, idIn(external));
        assertTrue("a stat upload carries hdid=" + id, line != null && line.contains("deviceId=" + id));
    }

    @Test
    public void aLostOrUnreadableFileIsRestoredFromTheOther() throws Exception {
        // Setup deleted both files, so this first read makes a new id and writes it to both.
        String id = loadId();

        external.delete();
        restartProcess();
        assertEquals(id, loadId());
        assertEquals("external file rewritten", id, idIn(external));

        // Plain text here makes the inner file unreadable, while the external one still holds the
        // id to restore from.
        Files.write(inner.toPath(), "not the id".getBytes(StandardCharsets.UTF_8));
        restartProcess();
        assertEquals(id, loadId());
        assertEquals("inner file rewritten", id, idIn(inner));
    }

    @Test
    public void aNewIdIsMadeWhenNeitherFileCanBeRead() throws Exception {
        String id = loadId();
        // Both files are overwritten with 16 zero bytes, so neither yields the old id, and the new
        // one must be written back to each.
        Files.write(inner.toPath(), new byte[16]);
        Files.write(external.toPath(), new byte[16]);

        restartProcess();
        String newId = loadId();

        assertNotEquals(id, newId);
        assertEquals(newId, idIn(inner));
        assertEquals(newId, idIn(external));
    }

    private static String loadId() {
        Context context = RuntimeEnvironment.getApplication();
        return DeviceIdState.getInstance(context).deviceIdInfo.getDeviceId();
    }

    /** A new process has no loaded id yet. */
    private static void restartProcess() throws Exception {
        // Clears the private static singleton by reflection, so the next getInstance builds a new
        // DeviceIdState that reads the files again.
        Field instance = DeviceIdState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The hdid stored in a layer file: DES under the first 8 bytes of the layers' key. */
    private static String idIn(File file) throws Exception {
        Cipher des = Cipher.getInstance("DES");
        des.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec("!qazxsw@".getBytes(StandardCharsets.UTF_8))));
        // The whole file is decrypted and parsed as JSON; getString throws if there is no hdid
        // field.
        String json = new String(des.doFinal(Files.readAllBytes(file.toPath())), StandardCharsets.UTF_8);
        return new JSONObject(json).getString("hdid");
    }

    private static String uploadWithHdid(long from, String id) throws Exception {
        // Returns the first stat-uri line since the mark that names this hdid. A null result keeps
        // the caller polling.
        for (String line : ApmStandIns.receivedSince(from).split("\n")) {
            if (line.startsWith("[stand-in] stat uri") && line.contains("hdid=" + id)) {
                return line;
            }
        }
        return null;
    }
}
