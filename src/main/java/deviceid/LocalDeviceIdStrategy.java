/*
 * UUID.toString is lowercase, so every id is lowercase hex. Each call gives a different id, with
 * its source field set to Bdid.HFROM_NEW_INNER.
 */
package deviceid;

import java.util.UUID;

import star.universe.lanlezo.impl.bdid.Bdid;

/**
 * Makes a new device id on this device (no server hands one out): 32 random hex digits, stamped
 * with its creation time.
 */
public final class LocalDeviceIdStrategy implements DeviceIdStrategy<Bdid> {
    @Override
    public Bdid getBdid() {
        Bdid bdid = new Bdid();
        bdid.setBdid(UUID.randomUUID().toString().replace("-", ""));
        bdid.setCrtTime(System.currentTimeMillis());
        bdid.setHFrom(Bdid.HFROM_NEW_INNER);
        return bdid;
    }
}
