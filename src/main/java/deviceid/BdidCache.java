/*
 * Keeps the current Bdid in a volatile field so that other threads see the latest one stored. A
 * load fills the held object in place, while store swaps in a new object.
 */
package deviceid;

import lanlezo.cache.MultiLayerCache;
import star.universe.lanlezo.impl.bdid.Bdid;

/**
 * The device id cache of DeviceIdState: one Bdid in memory, loaded from and stored to the file
 * layers of MultiLayerCache.
 */
public final class BdidCache implements DeviceIdCache<Bdid> {
    public final MultiLayerCache.DeviceIdCache<Bdid> layers = new MultiLayerCache<Bdid>().cache;
    public volatile Bdid bdid = new Bdid();

    @Override
    public Bdid get() {
        return bdid;
    }

    /** Restores the id into the held Bdid; returns the name of the layer it came from, or "". */
    @Override
    public String loadDeviceId(LoadErrorCallback callback) {
        return layers.read(bdid, callback);
    }

    @Override
    public void store(Bdid info) {
        // Written to the layers before the field is replaced, so get returns the new id only after
        // the write call has returned.
        layers.write(info);
        bdid = info;
    }
}
