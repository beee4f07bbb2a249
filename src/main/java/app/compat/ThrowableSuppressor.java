/*
 * Attaches one throwable to another as suppressed, choosing the path at call time. The nested
 * SdkVersion holder reads the platform SDK level once by reflection. addSuppressed then uses that
 * level to choose between a reflective call to Throwable.addSuppressed and the superclass
 * implementation.
 */
package app.compat;

import runtime.ParamChecks;
import app.reflect2.SuppressionHelper;

public class ThrowableSuppressor extends SuppressionHelper {
    public static final class SdkVersion {
        public static final Integer SDK_INT;

        static {
            Integer num;
            Object obj;
            Integer valueOf;
            try {
                Object obj2 = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (!(obj2 instanceof Integer)) {
                    obj2 = null;
                }
                num = (Integer) obj2;
            } catch (Throwable th) {
                num = null;
            }
            if (num != null) {
                valueOf = num.intValue() <= 0 ? null : num;
            } else {
                valueOf = null;
            }
            if (valueOf != null) {
                obj = valueOf;
            } else {
                obj = null;
            }
            SDK_INT = (Integer) obj;
        }
    }

    @Override
    public final void addSuppressed(Throwable th, Throwable th2) {
        // z stays true when the level is unknown (null), so reflection is used when SDK_INT is
        // null or at least 19; for example, 18 goes to super.addSuppressed instead.
        boolean z = true;
        ParamChecks.checkParameterNotNull("cause", th);
        ParamChecks.checkParameterNotNull("exception", th2);
        Integer num = SdkVersion.SDK_INT;
        if (num != null && num.intValue() < 19) {
            z = false;
        }
        if (z) {
            try {
                // Any exception from the reflective lookup or call is swallowed, so a failure
                // leaves th unchanged and the caller gets no signal.
                Throwable.class.getDeclaredMethod("addSuppressed", new Class[]{Throwable.class}).invoke(th, new Object[]{th2});
            } catch (Exception e) {
            }
        } else {
            super.addSuppressed(th, th2);
        }
    }
}
