package lanlezo.cache;

import java.util.ArrayList;

/**
 * Cache configurations
 */
public final class CacheConfig {
    public final ArrayList<ByteCacheLayer> layerCaches = new ArrayList<>();
    /**
     * Read only when no layer in layerCaches yields a restorable id.
     */
    public final ArrayList<ByteCacheLayer> bakLayerCaches = new ArrayList<>();
    /**
     * When true, every layer is written with the same bytes; otherwise each layer is written
     * with the bytes for its own name
     */
    public boolean parallel = true;
}
