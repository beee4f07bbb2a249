package app.event;

import o.b_2;
import o.h_2;
import s.e_2;

public final class CacheDeleteAdapter extends b_2 {
    public CacheDeleteAdapter(h_2 database) {
        super(database);
    }

    @Override
    public final String b() {
        return "DELETE FROM `data_cache` WHERE `id` = ?";
    }

    @Override
    public final void d(e_2 statement, Object value) {
        // Only pid is bound, and it is matched against the id column.
        statement.n(1, ((EventRecord) value).pid);
    }
}
