/*
 * Formats dates and compares calendar days. A set of fixed-pattern formatters is kept as
 * ThreadLocalDateFormat instances, each giving every thread its own SimpleDateFormat built on
 * first use. Alongside them are a one-off formatter for any pattern, a packed year-and-day number
 * for today, and a same-day test on two Calendars. The fixed formatters capture the default locale
 * once, when the class initializes.
 */
package app.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class CalendarUtils {

    /**
     * A ThreadLocal that remembers its pattern and locale so it can build a SimpleDateFormat
     * lazily on whichever thread asks first.
     */
    public static final class ThreadLocalDateFormat extends ThreadLocal<SimpleDateFormat> {
        public final String pattern;
        public final Locale locale;

        public ThreadLocalDateFormat(String pattern, Locale locale) {
            this.pattern = pattern;
            this.locale = locale;
        }

        /**
         * Builds the formatter on a thread's first call and stores it with set, so later calls on
         * that thread reuse it. SimpleDateFormat is not safe to share between threads, which is
         * why each thread gets its own.
         */
        @Override
        public final SimpleDateFormat get() {
            SimpleDateFormat sdf = super.get();
            if (sdf == null) {
                sdf = new SimpleDateFormat(pattern, locale);
                set(sdf);
            }
            return sdf;
        }
    }

    /**
     * Locale.getDefault() is read once here, so a later change of the default locale does not
     * reach this or the other fixed formatters.
     */
    private static final ThreadLocalDateFormat LEGACY_TLDF =
            new ThreadLocalDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    private static final ThreadLocalDateFormat YMD_TLDF =
            new ThreadLocalDateFormat("yyyy-MM-dd", Locale.getDefault());

    private static final ThreadLocalDateFormat YM_TLDF =
            new ThreadLocalDateFormat("yyyy-MM", Locale.getDefault());

    private static final ThreadLocalDateFormat Y_TLDF =
            new ThreadLocalDateFormat("yyyy", Locale.getDefault());

    private static final ThreadLocalDateFormat DATE_M_TLDF =
            new ThreadLocalDateFormat("MM", Locale.getDefault());

    private static final ThreadLocalDateFormat DATE_D_TLDF =
            new ThreadLocalDateFormat("dd", Locale.getDefault());

    private static final ThreadLocalDateFormat DATE_MDHM_TLDF =
            new ThreadLocalDateFormat("MM/dd HH:mm", Locale.getDefault());

    private static final ThreadLocalDateFormat DATE_MD_TLDF =
            new ThreadLocalDateFormat("MM/dd", Locale.getDefault());

    private static final ThreadLocalDateFormat DATE_YMD_SLASH_TLDF =
            new ThreadLocalDateFormat("yyyy/MM/dd", Locale.getDefault());

    private static final ThreadLocalDateFormat DATE_HMS_TLDF =
            new ThreadLocalDateFormat("HH:mm:ss", Locale.getDefault());

    private static final ThreadLocalDateFormat DATE_HM_TLDF =
            new ThreadLocalDateFormat("HH:mm", Locale.getDefault());

    private static final ThreadLocalDateFormat DATE_YMD_COMPACT_TLDF =
            new ThreadLocalDateFormat("yyyyMMdd", Locale.getDefault());

    private static final ThreadLocalDateFormat DATE_YMD_HMS_COMPACT_TLDF =
            new ThreadLocalDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());

    private static final ThreadLocalDateFormat DATE_SHORT_YMD_HMS_COMPACT_TLDF =
            new ThreadLocalDateFormat("yyMMdd_HHmmss", Locale.getDefault());

    /** @param pattern may be null */
    public static String formatDate(Date date, String pattern) {
        if (TextUtils.isEmpty(pattern)) {
            pattern = "yyyy-MM-dd";
        }
        // A new formatter is built on each call, using the default locale. A malformed pattern
        // throws IllegalArgumentException here, outside the try, so it reaches the caller.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        String result = "";
        // Any exception while formatting is printed and the method returns the empty string set
        // above.
        try {
            result = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static int getCurrentYearDay() {
        Calendar calendar = Calendar.getInstance();
        int curYear = calendar.get(Calendar.YEAR);
        int curDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        // Day-of-year (1..366) fills the low three digits, so day 45 of year Y gives Y*1000 + 45
        // and the numbers sort in calendar order.
        return curYear * 1000 + curDayOfYear;
    }

    public static boolean isSameDay(Calendar c1, Calendar c2) {
        // A null c2 yields false; c1 must not be null. ERA is compared too, so matching year
        // numbers in different eras do not count as the same day.
        return c2 != null
                && c1.get(Calendar.ERA) == c2.get(Calendar.ERA)
                && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

}
