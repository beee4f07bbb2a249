/*
 * Converts Date values to and from strings using a list of DateFormat instances built once per
 * handler; the factory b creates a handler only for exactly Date.class. Writing always uses the
 * first format, while reading tries each format in turn and then one last fallback.
 */
package l0;

import i0.j_2;
import i0.u;
import i0.x_2;
import i0.y_2;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import app.httpstat.StatUtils;

public final class c_2 extends x_2 {

    public static final y_2 b = new y_2() {
        @Override
        public final <T> x_2<T> a(j_2 jsonContext, o0.a_2<T> typeToken) {
            if (typeToken.a == Date.class) {
                return new c_2();
            }
            return null;
        }
    };

    /**
     * Order: US medium date-time, then the default-locale medium style when that locale is not US,
     * then the StatUtils format when k0.n.a is at least 9.
     */
    public final ArrayList a;

    public c_2() {
        ArrayList arrayList = new ArrayList();
        this.a = arrayList;
        Locale locale = Locale.US;
        arrayList.add(DateFormat.getDateTimeInstance(2, 2, locale));
        if (!Locale.getDefault().equals(locale)) {
            this.a.add(DateFormat.getDateTimeInstance(2, 2));
        }
        if (k0.n.a >= 9) {
            this.a.add(StatUtils.getDateTimeFormat(2, 2));
        }
    }

    @Override
    public final void b(p0.b_2 jsonOutput, Object obj) throws IOException {
        Date date = (Date) obj;
        // DateFormat instances are not thread-safe, so formatting and parsing both run under this
        // handler's lock.
        synchronized (this) {
            if (date == null) {
                jsonOutput.A();
            } else {
                jsonOutput.G(((DateFormat) this.a.get(0)).format(date));
            }
        }
    }

    @Override
    public final Object a(p0.a_2 jsonInput) throws IOException {
        if (jsonInput.N() == 9) {
            jsonInput.J();
            return null;
        }
        String nextString = jsonInput.L();
        synchronized (this) {
            Iterator it = this.a.iterator();
            while (it.hasNext()) {
                try {
                    // The first format that parses wins; a ParseException just moves on to the
                    // next one.
                    return ((DateFormat) it.next()).parse(nextString);
                } catch (ParseException unused) {
                }
            }
            try {
                // m0.a_2.b receives the raw string from position 0; if it fails too, the string
                // and the cause are rethrown wrapped in u.
                return m0.a_2.b(nextString, new ParsePosition(0));
            } catch (ParseException e) {
                throw new u((String) nextString, (Throwable) e);
            }
        }
    }
}
