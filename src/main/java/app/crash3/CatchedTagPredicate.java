/*
 * Kotlin predicate that keeps a reportedTags entry when its key ends in _catched exactly when the
 * crash is a caught exception, so handleCrash can sum counts per kind.
 */
package app.crash3;

import java.util.Map;

import app.crash2.CrashInfoBase;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class CatchedTagPredicate implements Function1 {

    // fields --------------------------------------------------
    public final CrashInfoBase crash;

    // constructors --------------------------------------------------
    public CatchedTagPredicate(CrashInfoBase crash) {
        this.crash = crash;
    }

    // methods --------------------------------------------------
    // 标签是否与当前崩溃同属catched/uncatched
    @Override
    public final Object invoke(Object arg) {
        Map.Entry entry = (Map.Entry) arg;
        // For example, a caught crash keeps java_catched but not java; the suffix match is
        // case-sensitive.
        return crash.isCatchedException() == StringsKt.endsWith((String) entry.getKey(), "_catched", false);
    }
}
