package app.event;

import o.h_2;
import o.n;

public final class CacheTrimStatement extends n {
    public CacheTrimStatement(h_2 database) {
        super(database);
    }

    @Override
    public final String b() {
        // AND binds tighter than OR, so this reads as (low priority AND older than the age) OR
        // (low priority AND outside the kept set).
        return "DELETE FROM data_cache WHERE priority <= ? AND (? - createdTs) > ? \n        OR priority <=? AND id NOT IN (SELECT id FROM data_cache WHERE priority<=? ORDER BY priority DESC, createdTs DESC LIMIT ?)";
    }
}
