package lanlezo.cache;

/**
 * Object that can convert into bytes for specified cache
 */
public interface CacheValue {
    /**
     * Returns bytes for specified cache
     *
     * @param cacheName name of cache to get bytes
     */
    byte[] bytesFor(String cacheName);
}
