package app.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.log.LogFacade;

import r0.d_2;

import util.security.CryptoUtils;

import app.util.LogFileUtils;

import w1.e_2;
import w1.n;
import w1.o_2;
import w1.q_2;
import w1.r_2;
import w1.w_2;
import w1.x_2;

public final class StorageFiles {

    public static final StorageFiles INSTANCE = new StorageFiles();

    public static final d_2 internalDirPath;

    public static final d_2 externalFilesDirPath;

    static {
        ((Boolean) CryptoUtils.scopedStorageLazy.a()).booleanValue();
        internalDirPath = new d_2<>(InternalFilesDirProvider.INSTANCE);
        externalFilesDirPath = new d_2<>(ExternalFilesDirProvider.INSTANCE);
        new d_2<>(ExternalStorageDirProvider.INSTANCE);
    }

    /**
     * Returns null when the file is missing or not a regular file; otherwise the whole content.
     */
    public static byte[] readFile(File targetFile) throws IOException, FileNotFoundException {
        r_2 bufferedSource = null;
        byte[] readByteArray = null;
        if (targetFile.exists() && targetFile.isFile()) {
            try {
                bufferedSource = new r_2(new n(new FileInputStream(targetFile), new x_2()));
                w_2 source = bufferedSource.d;
                e_2 buffer = bufferedSource.b;
                buffer.b(source);
                readByteArray = buffer.w(buffer.c);
            } finally {
                // Runs even when reading throws; the IOException still reaches the caller.
                LogFileUtils.closeQuietly(bufferedSource);
            }
        }
        return readByteArray;
    }

    /**
     * Returns false without writing when the file is missing, not a regular file, or data is
     * empty; it never creates the file. Null data throws NullPointerException.
     */
    public static boolean writeFile(File targetFile, byte[] data) throws IOException, FileNotFoundException {
        q_2 bufferedSink = null;
        try {
            if (!targetFile.exists() || !targetFile.isFile() || data.length == 0) {
                LogFacade.error("StorageManager", "writeFile err, fileExist = " + targetFile.exists() + ", data size = " + data.length);
                return false;
            }

            bufferedSink = new q_2(o_2.f(targetFile));
            bufferedSink.write(data);
            return true;
        } finally {
            // Closes the sink on every path, including the early return and a failed write.
            LogFileUtils.closeQuietly(bufferedSink);
        }
    }

}
