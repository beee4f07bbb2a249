package lanlezo.cache;

import kotlin.Unit;
import deviceid.ErrorCode;
import kotlin.jvm.functions.Function2;

/**
 * Cache for byte array. A layered cache consists of a list of ByteCacheLayer.
 */
public interface ByteCacheLayer {
    /**
     * Read byte array from this layer
     *
     * @param errorHandler function to handle error
     * @return read byte array, or null if nothing was read
     */
    byte[] read(Function2<? super ErrorCode, ? super String, Unit> errorHandler);

    /**
     * Write byte array to this layer
     *
     * @param bytes bytes to write
     * @return whether the bytes were written
     */
    boolean write(byte[] bytes);

    /**
     * Name of this layer
     */
    String name();
}
