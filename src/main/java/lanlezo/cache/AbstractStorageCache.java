/*
 * Stores a cache layer's bytes in one file on device storage, and the mode given at construction
 * fixes whether reading and writing are enabled. read and write take the file name, relative
 * directory and storage selector from the InnerStorageCache subclass, so both only work when this
 * object is one. idType 0 resolves the file under the external files directory, and any other
 * value resolves it under the internal directory. A missing file reads as null without notice, but
 * a read exception is passed to the error handler. Writing creates a missing directory and file
 * first and reports success only when StorageFiles.writeFile does.
 */
package lanlezo.cache;

import java.io.File;

import runtime.ParamChecks;
import app.guide.PathBuilder;
import app.log.LogFacade;
import app.storage.StorageFiles;
import kotlin.Unit;
import deviceid.ErrorCode;
import kotlin.jvm.functions.Function2;

public abstract class AbstractStorageCache implements ByteCacheLayer {
    public final boolean readable;
    public final boolean writable;
    public final String cacheName;

    /**
     * Mode values other than 1 and 2, such as 0 or 3, leave both reading and writing enabled.
     */
    public AbstractStorageCache(String name, int mode) {
        ParamChecks.checkNotNull("name", name);
        cacheName = name;
        // mode 2 disables reading, mode 1 disables writing
        this.readable = mode != 2;
        this.writable = mode != 1;
    }

    @Override
    public final String name() {
        return this.cacheName;
    }

    @Override
    public final byte[] read(Function2<? super ErrorCode, ? super String, Unit> errorHandler) {
        if (this.readable) {
            // This cast ties reading to InnerStorageCache, and any other readable subclass fails
            // here.
            InnerStorageCache storageCache = (InnerStorageCache) this;
            ErrorCode errorCode = ErrorCode.CACHE_READ_ERROR;
            int idType = storageCache.idType;
            String fileName = storageCache.fileName;
            String relativeDirPath = storageCache.relativeDirPath;
            switch (idType) {
                case 0: {
                    // Looks for fileName inside the directory joined from the external files root
                    // and relativeDirPath.
                    File file = new File(PathBuilder.join(new StringBuilder(), (String) StorageFiles.externalFilesDirPath.getValue(), relativeDirPath), fileName);
                    if (!file.exists()) {
                        LogFacade.warn("StorageManager", "readExternalInnerData failed, file is not exist");
                        // break falls through to the final return null, and errorHandler is not
                        // called.
                        break;
                    }
                    try {
                        return StorageFiles.readFile(file);
                    } catch (Exception e) {
                        LogFacade.error("StorageManager", "readExternalInnerData err", e);
                        errorHandler.invoke(errorCode, "External Inner data read error");
                        break;
                    }
                }
                // Every idType other than 0, including 1, uses the internal directory root.
                default: {
                    File file = new File(PathBuilder.join(new StringBuilder(), (String) StorageFiles.internalDirPath.getValue(), relativeDirPath), fileName);
                    if (!file.exists()) {
                        LogFacade.warn("StorageManager", "readInnerData failed, file is not exist");
                        break;
                    }
                    try {
                        return StorageFiles.readFile(file);
                    } catch (Exception e) {
                        LogFacade.error("StorageManager", "readInnerData err", e);
                        errorHandler.invoke(errorCode, "Inner data read error");
                        break;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public final boolean write(byte[] item) {
        // item is checked before the writable test, so it is checked even on a layer that does not
        // write.
        ParamChecks.checkNotNull("item", item);
        if (this.writable) {
            InnerStorageCache storageCache = (InnerStorageCache) this;
            int idType = storageCache.idType;
            String fileName = storageCache.fileName;
            String relativeDirPath = storageCache.relativeDirPath;
            switch (idType) {
                case 0: {
                    File dir = new File(PathBuilder.join(new StringBuilder(), (String) StorageFiles.externalFilesDirPath.getValue(), relativeDirPath));
                    File file = new File(dir, fileName);
                    try {
                        String message;
                        // mkdirs is tried only when the directory is missing; if it fails, the
                        // write stops with a warning and returns false.
                        if (!dir.exists() && !dir.mkdirs()) {
                            message = "saveExternalInnerData failed, fileDir is not exist after attempt create";
                        } else {
                            // An existing file goes straight to writeFile, while a missing one
                            // must first be created by createNewFile.
                            if (file.exists() || file.createNewFile()) {
                                return StorageFiles.writeFile(file, item);
                            }
                            message = "saveExternalInnerData failed, file is not exist after attempt create";
                        }
                        LogFacade.warn("StorageManager", message);
                        break;
                    } catch (Exception e) {
                        LogFacade.error("StorageManager", "saveExternalInnerData " + file + " err", e);
                        break;
                    }
                }
                default: {
                    File dir = new File(PathBuilder.join(new StringBuilder(), (String) StorageFiles.internalDirPath.getValue(), relativeDirPath));
                    File file = new File(dir, fileName);
                    try {
                        String message;
                        if (!dir.exists() && !dir.mkdirs()) {
                            message = "saveInnerData failed, fileDir is not exist after attempt create";
                        } else {
                            if (file.exists() || file.createNewFile()) {
                                return StorageFiles.writeFile(file, item);
                            }
                            message = "saveInnerData failed, file is not exist after attempt create";
                        }
                        LogFacade.warn("StorageManager", message);
                        break;
                    } catch (Exception e) {
                        LogFacade.error("StorageManager", "saveInnerData " + file + " err", e);
                        break;
                    }
                }
            }
        }
        return false;
    }
}
