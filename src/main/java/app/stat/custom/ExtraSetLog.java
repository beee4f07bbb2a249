/*
 * Formats, only when invoked, a log line showing the extras map being set, printed via its
 * toString, and the append flag.
 */
package app.stat.custom;

import kotlin.jvm.functions.Function0;

import java.util.Map;

public final class ExtraSetLog implements Function0<String> {
    public final Map extras;
    public final boolean append;

    public ExtraSetLog(Map extras, boolean append) {
        this.extras = extras;
        this.append = append;
    }

    @Override
    public final String invoke() {
        return "Set Extra: " + this.extras + ", append: " + this.append;
    }
}
