/*
 * Reads and writes whole files through Okio buffers and holds lazily computed directory paths. The
 * static initializer first evaluates CryptoUtils.scopedStorageLazy, then creates the path lazies,
 * whose providers run only on the first getValue().
 */
package app.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.log.LogFacade;

import kotlin.Lazy;
import kotlin.LazyKt;

import util.security.CryptoUtils;

import app.util.LogFileUtils;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public final class StorageFiles {

    public static final StorageFiles INSTANCE = new StorageFiles();

    public static final Lazy internalDirPath;

    public static final Lazy externalFilesDirPath;

    static {
        ((Boolean) CryptoUtils.scopedStorageLazy.getValue()).booleanValue();
        // Creating the lazy does not touch the Context; InternalFilesDirProvider runs only on the
        // first read.
        internalDirPath = LazyKt.lazy(InternalFilesDirProvider.INSTANCE);
        externalFilesDirPath = LazyKt.lazy(ExternalFilesDirProvider.INSTANCE);
        LazyKt.lazy(ExternalStorageDirProvider.INSTANCE);
    }

    public static byte[] readFile(File targetFile) throws IOException, FileNotFoundException {
        BufferedSource bufferedSource = null;
        byte[] content = null;
        // A missing path or a directory returns null instead of throwing.
        if (targetFile.exists() && targetFile.isFile()) {
            try {
                bufferedSource = Okio.buffer(Okio.source(new FileInputStream(targetFile)));
                content = bufferedSource.readByteArray();
            } finally {
                // Runs after a failed read too, and the read's exception still propagates.
                LogFileUtils.closeQuietly(bufferedSource);
            }
        }
        return content;
    }

    public static boolean writeFile(File targetFile, byte[] data) throws IOException, FileNotFoundException {
        BufferedSink bufferedSink = null;
        try {
            // Only overwrites an existing regular file with non-empty data; otherwise it logs and
            // returns false. A null data array throws NullPointerException here.
            if (!targetFile.exists() || !targetFile.isFile() || data.length == 0) {
                LogFacade.error("StorageManager", "writeFile err, fileExist = " + targetFile.exists() + ", data size = " + data.length);
                return false;
            }

            // Okio.sink(File) opens the file without append, so its old content is replaced.
            bufferedSink = Okio.buffer(Okio.sink(targetFile));
            bufferedSink.write(data);
            return true;
        } finally {
            // The buffered bytes reach the file when the sink is flushed on close here.
            LogFileUtils.closeQuietly(bufferedSink);
        }
    }

}
