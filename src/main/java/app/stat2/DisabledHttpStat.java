/*
 * An HttpSender that differs only in reporting STAT-DISABLED-HTTP as its type, which tells it
 * apart from the main sender.
 */
package app.stat2;

import stat.http.HttpSender;

public final class DisabledHttpStat extends HttpSender {
    public static final String STAT_TYPE = "STAT-DISABLED-HTTP";

    public DisabledHttpStat(HttpSender.HttpSenderBuilder builder) {
        super(builder);
    }

    @Override
    public final String getType() {
        return STAT_TYPE;
    }
}
