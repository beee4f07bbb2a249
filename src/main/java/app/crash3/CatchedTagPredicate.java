package app.crash3;

import java.util.Map;

import app.crash2.CrashInfoBase;

public final class CatchedTagPredicate extends a1.h_2 implements z0.l {

    // fields --------------------------------------------------
    public final CrashInfoBase crash;

    // constructors --------------------------------------------------
    public CatchedTagPredicate(CrashInfoBase crash) {
        this.crash = crash;
    }

    // methods --------------------------------------------------
    // 标签是否与当前崩溃同属catched/uncatched
    @Override
    public final Object d(Object o) {
        Map.Entry entry = (Map.Entry) o;
        // True when the key's result against "_catched", the suffix crashTag adds, matches the
        // catched state of this crash. This keeps totals separate for each group.
        return crash.isCatchedException() == i1.f_2.v0((String) entry.getKey(), "_catched");
    }
}
