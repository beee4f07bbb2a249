/*
 * Keeps a device id in several storage layers and reads or writes it across them. The constructor
 * registers an internal-storage layer and then an external one, leaves the backup list empty, and
 * with parallel false picks ParallelMultiLayerCache. Both read implementations read every primary
 * layer and restore from the first non-empty bytes that Bdid accepts. They try the backup layers
 * only when that fails, then rewrite every other layer to match. Errors gathered in shared refs
 * lead to one callback when nothing is restored, and the two implementations differ only in which
 * bytes they write back.
 */
package lanlezo.cache;

import java.util.ArrayList;
import java.util.List;

import runtime.ParamChecks;
import kotlin.jvm.internal.Ref;
import app.log.LogFacade;
import deviceid.ErrorCode;
import deviceid.LoadErrorCallback;
import star.universe.lanlezo.impl.bdid.Bdid;

/**
 * Cache for device id. Device ID may be stored in multiple storages, so this class provides a
 * way to read or save device id in a series of {@link ByteCacheLayer} storages.
 */
public final class MultiLayerCache<T extends CacheValue> {

    /**
     * Holds the implementation picked by the constructor, which with parallel set to false is
     * always a ParallelMultiLayerCache.
     */
    public final DeviceIdCache<T> cache;

    /**
     * Both layers go into layerCaches in this order, and bakLayerCaches stays empty, so the backup
     * passes in read and write run over nothing.
     */
    public MultiLayerCache() {
        CacheConfig cacheConfig = new CacheConfig();

        {
            // Flag 10 sets bits 8 and 2, so the name stays "7" and mode 3 keeps reading and
            // writing on. The null relativeDir is replaced by "", and idType 1 selects the
            // internal directory.
            InnerStorageCache innerStorageCache = new InnerStorageCache(String.valueOf(7),null,10,1);
            cacheConfig.layerCaches.add(innerStorageCache);

            // Flag 2: name stays "10", mode 3, directory .lanlezo, and idType 0 selects the
            // external inner directory.
            InnerStorageCache externalStorageCache = new InnerStorageCache(String.valueOf(10),".lanlezo",2,0);
            // List order is restore order, so this external layer at index 1 is used only when
            // index 0 gives no bytes that restore.
            cacheConfig.layerCaches.add(externalStorageCache);
        }
        cacheConfig.parallel = false;


        // parallel false selects ParallelMultiLayerCache, which writes each layer the bytes that
        // bytesFor returns for its name, while true would select SerialMultiLayerCache.
        cache = cacheConfig.parallel ? new SerialMultiLayerCache<>(cacheConfig.layerCaches, cacheConfig.bakLayerCaches)
                : new ParallelMultiLayerCache<>(cacheConfig.layerCaches, cacheConfig.bakLayerCaches);
    }


    /**
     * 读写接口
     *
     * @param <T> value to save
     */
    public interface DeviceIdCache<T extends CacheValue> {
        /**
         * Read device id for {@code bdid}
         *
         * @param bdid 设备id
         * @param errorCallback read error callback
         * @return name of cache where id stored
         */
        String read(Bdid bdid, LoadErrorCallback errorCallback);

        /**
         * Save device id
         *
         * @param cacheValue device id
         */
        void write(T cacheValue);
    }

    /**
     * Restores device id from the first layer that can be decrypted and writes each layer the
     * bytes that {@link Bdid} gives for its name.
     *
     * @param <T> cache to read/write
     * @see DeviceIdCache
     */
    public static final class ParallelMultiLayerCache<T extends CacheValue> implements DeviceIdCache<T> {
        private final List<ByteCacheLayer> layerCaches;
        private final List<ByteCacheLayer> bakLayerCaches;

        /**
         * Construct a new instance with the given cache field
         *
         * @param layerCaches     cache layers to hold device id
         * @param bakLayerCaches backup cache layers
         */
        public ParallelMultiLayerCache(ArrayList<ByteCacheLayer> layerCaches, ArrayList<ByteCacheLayer> bakLayerCaches) {
            ParamChecks.checkNotNull("layerCaches", layerCaches);
            ParamChecks.checkNotNull("bakLayerCaches", bakLayerCaches);
            this.layerCaches = layerCaches;
            this.bakLayerCaches = bakLayerCaches;
        }

        /**
         * Returns the name of the layer that restored bdid, or "" when none did. The callback
         * fires only when nothing was restored and some error was recorded, so missing files alone
         * give "" with no callback.
         */
        @Override
        public String read(Bdid bdid, LoadErrorCallback errorCallback) {

            boolean found = false;
            String foundCacheName = "";
            ErrorCode deviceIdReadErrorCode = ErrorCode.UNKNOWN;
            //指示是否出过错
            Ref.BooleanRef readErrorHappened = new Ref.BooleanRef();
            // These refs are shared with every error handler created below and with the decrypt
            // branches, so all errors write into the same slots and the callback receives the last
            // one recorded.
            Ref.ObjectRef<ErrorCode> eCode = new Ref.ObjectRef<>();
            eCode.element = deviceIdReadErrorCode;
            Ref.ObjectRef<String> eMessage = new Ref.ObjectRef<>();
            eMessage.element = "";
            readErrorHappened.element = false;

            int index = -1;
            int foundIndex = -1;
            // bytes read from each layer
            List<byte[]> bdidCaches = new ArrayList<>(layerCaches.size());
            // All primary layers are read up front, before any restore is tried, so every file is
            // read even when index 0 restores.
            for (ByteCacheLayer layerCache : layerCaches) {
                bdidCaches.add(layerCache.read(
                                new PrimaryCacheErrorHandler(readErrorHappened, eCode, eMessage)
                        )
                );
            }
            for (byte[] cache : bdidCaches) {
                index++;
                // Null or empty bytes are skipped without recording an error, and once found is
                // true no later layer is restored.
                if (!found && cache != null && cache.length != 0) {
                    String cacheName = layerCaches.get(index).name();
                    // restoreFrom receives the layer name along with the bytes. A false result
                    // records DECRYPT_ERROR, which is reported only if no layer restores in the
                    // end.
                    if (bdid.restoreFrom(cache, cacheName)) {
                        found = true;
                        foundCacheName = cacheName;
                        foundIndex = index;
                    } else {
                        //记录出错
                        readErrorHappened.element = true;
                        deviceIdReadErrorCode = ErrorCode.DECRYPT_ERROR;
                        eCode.element = deviceIdReadErrorCode;
                        eMessage.element = "cache_read_err:decrypt_err";
                    }
                }
            }

            //找到有效信息，则写回其余各层
            if (found) {
                // For example, if index 1 restored, index 0 is rewritten and index 1 is left as
                // read. Each layer gets bdid.bytesFor for its own name.
                writeExcept(layerCaches, bdid, foundIndex);
                // -1 matches no index, so every backup layer is written.
                writeExcept(bakLayerCaches, bdid, -1);
            } else {
                //备用
                List<byte[]> bakCaches = new ArrayList<>(bakLayerCaches.size());
                // Backup layers are read only when no primary layer restored.
                for (ByteCacheLayer bakLayerCache : bakLayerCaches) {
                    bakCaches.add(bakLayerCache.read(
                                    new BackupCacheErrorHandler(readErrorHappened, eCode, eMessage)
                            )
                    );
                }
                // index is reset so that it tracks positions in bakLayerCaches.
                index = -1;
                for (byte[] cache : bakCaches) {
                    index++;
                    if (!found && cache != null && cache.length != 0) {
                        String cacheName = bakLayerCaches.get(index).name();
                        if (bdid.restoreFrom(cache, cacheName)) {
                            found = true;
                            foundCacheName = cacheName;
                            foundIndex = index;
                        } else {
                            //记录出错
                            readErrorHappened.element = true;
                            deviceIdReadErrorCode = ErrorCode.DECRYPT_ERROR;
                            eCode.element = deviceIdReadErrorCode;
                            eMessage.element = "cache_read_err:decrypt_err";
                        }
                    }
                }
                if (found) {
                    // A backup hit rewrites every primary layer and every backup except the one
                    // the id came from.
                    writeExcept(layerCaches, bdid, -1);
                    writeExcept(bakLayerCaches, bdid, foundIndex);
                }
            }
            //未找到且出过错时回调
            if (!found && readErrorHappened.element) {
                errorCallback.invoke(eCode.element, eMessage.element);
            }
            return foundCacheName;
        }

        /**
         * Asks cacheValue for the bytes for each layer name and writes every non-empty result.
         * Write results are ignored, so a layer that fails does not stop the others.
         */
        @Override
        public void write(T cacheValue) {
            ParamChecks.checkNotNull("value", cacheValue);

            for (ByteCacheLayer layerCache : layerCaches) {
                final byte[] bytes = cacheValue.bytesFor(layerCache.name());
                //存储内容不为空
                if (bytes.length == 0) {
                    LogFacade.info("MultiLayerCache", "save bytes for " +
                            layerCache.name() + " is empty");
                } else {
                    layerCache.write(bytes);
                }
            }

            for (ByteCacheLayer instance : bakLayerCaches) {
                final byte[] bytes = cacheValue.bytesFor(instance.name());
                if (bytes.length == 0) {
                    LogFacade.info("MultiLayerCache", "save bytes for " +
                            instance.name() + " is empty");
                } else {
                   instance.write(bytes);
                }
            }

        }

        /**
         * currentIndex is compared before it is incremented, so index counts from 0 and -1 writes
         * every layer. Unlike write, empty bytes are passed to the layer.
         */
        public static void writeExcept(List<ByteCacheLayer> list, Bdid bdid, int index) {
            int currentIndex = 0;
            for (ByteCacheLayer cacheLayer : list) {

                if (currentIndex++ != index) {
                    cacheLayer.write(bdid.bytesFor(cacheLayer.name()));
                }
            }
        }
    }


    /**
     * Restores device id from the first layer that can be decrypted and writes the same bytes
     * to every layer.
     *
     * @param <T> cache to read/write
     * @see DeviceIdCache
     */
    public static final class SerialMultiLayerCache<T extends CacheValue> implements DeviceIdCache<T> {
        private final List<ByteCacheLayer> layerCaches;
        private final List<ByteCacheLayer> bakLayerCaches;

        /**
         * Construct a new instance with the given cache field
         *
         * @param layerCaches cache layers to hold device id
         * @param bakLayerCaches backup cache layers
         */

        public SerialMultiLayerCache(ArrayList<ByteCacheLayer> layerCaches, ArrayList<ByteCacheLayer> bakLayerCaches) {
            ParamChecks.checkNotNull("layerCaches", layerCaches);
            ParamChecks.checkNotNull("bakLayerCaches", bakLayerCaches);
            this.layerCaches = layerCaches;
            this.bakLayerCaches = bakLayerCaches;
        }

        /**
         * Uses the same search order and error handling as ParallelMultiLayerCache.read, but keeps
         * the restored raw bytes and copies them unchanged to the other layers.
         */
        @Override
        public String read(Bdid bdid, LoadErrorCallback errorCallback) {
            String foundCacheName = "";
            // Replaced only when a layer restores, and writeExcept runs only then, so this empty
            // starting value is never written.
            byte[] foundCache = {};
            boolean found = false;
            ErrorCode deviceIdReadErrorCode = ErrorCode.UNKNOWN;
            //指示是否出过错
            Ref.BooleanRef readErrorHappened = new Ref.BooleanRef();
            Ref.ObjectRef<ErrorCode> eCode = new Ref.ObjectRef<>();
            eCode.element = deviceIdReadErrorCode;
            Ref.ObjectRef<String> eMessage = new Ref.ObjectRef<>();
            eMessage.element = "";
            readErrorHappened.element = false;

            int index = -1;
            int foundIndex = -1;
            // bytes read from each layer
            List<byte[]> bdidCaches = new ArrayList<>(layerCaches.size());
            for (ByteCacheLayer cacheLayer : layerCaches) {
                bdidCaches.add(cacheLayer.read(
                                new SingleLayerCacheErrorHandler(readErrorHappened, eCode, eMessage)
                        )
                );
            }
            for (byte[] cache : bdidCaches) {
                index++;
                if (!found && cache != null && cache.length != 0) {
                    String cacheName = layerCaches.get(index).name();
                    if (bdid.restoreFrom(cache, cacheName)) {
                        found = true;
                        foundCacheName = cacheName;
                        foundIndex = index;
                        foundCache = cache;
                    } else {
                        //记录出错
                        readErrorHappened.element = true;
                        deviceIdReadErrorCode = ErrorCode.DECRYPT_ERROR;
                        eCode.element = deviceIdReadErrorCode;
                        eMessage.element = "cache_read_err:decrypt_err";
                    }
                }
            }

            //找到有效信息，则写回其余各层
            if (found) {
                // The other layers receive the exact bytes that were read, not bytes produced
                // again by bdid.
                writeExcept(layerCaches, foundCache, foundIndex);
                writeExcept(bakLayerCaches, foundCache, -1);
            } else {
                //备用
                List<byte[]> bakCaches = new ArrayList<>(bakLayerCaches.size());
                for (ByteCacheLayer bakLayerCache : bakLayerCaches) {
                    bakCaches.add(bakLayerCache.read(
                                    new BackupLayerCacheErrorHandler(readErrorHappened, eCode, eMessage)
                            )
                    );
                }
                index = -1;
                for (byte[] cache : bakCaches) {
                    index++;
                    if (!found && cache != null && cache.length != 0) {
                        String cacheName = bakLayerCaches.get(index).name();
                        if (bdid.restoreFrom(cache, cacheName)) {
                            found = true;
                            foundCacheName = cacheName;
                            foundIndex = index;
                            foundCache = cache;
                        } else {
                            //记录出错
                            readErrorHappened.element = true;
                            deviceIdReadErrorCode = ErrorCode.DECRYPT_ERROR;
                            eCode.element = deviceIdReadErrorCode;
                            eMessage.element = "cache_read_err:decrypt_err";
                        }
                    }
                }
                if (found) {
                    writeExcept(layerCaches, foundCache, -1);
                    // A backup hit copies its bytes to every primary layer and to every backup
                    // except the one it came from.
                    writeExcept(bakLayerCaches, foundCache, foundIndex);
                }
            }
            //未找到且出过错时回调
            if (!found && readErrorHappened.element) {
                errorCallback.invoke(eCode.element, eMessage.element);
            }
            return foundCacheName;
        }

        /**
         * Writes one payload from bytesFor("") to every layer; if it is empty, no layer is
         * written.
         */
        @Override
        public void write(T cacheValue) {
            ParamChecks.checkNotNull("value", cacheValue);

            byte[] bytes = cacheValue.bytesFor("");
            if (bytes.length == 0) {
                LogFacade.info("MultiLayerCache", "save bytes is empty");
                return;
            }

            for (ByteCacheLayer layerCache : layerCaches) {
                layerCache.write(bytes);
            }
            for (ByteCacheLayer bakbyteCacheLayer : bakLayerCaches) {
                bakbyteCacheLayer.write(bytes);
            }
        }

        /**
         * Uses the same index rule as the other writeExcept: positions count from 0, and -1 writes
         * every layer.
         */
        public static void writeExcept(List<ByteCacheLayer> list, byte[] bytes, int index) {
            int currentIndex = 0;
            for (ByteCacheLayer cacheLayer : list) {

                if (currentIndex++ != index) {
                    cacheLayer.write(bytes);
                }
            }
        }
    }
}
