/*
 * Groups many aliases onto two checks. Each name-first overload forwards to checkNotNullParameter,
 * and each expression-first one forwards to checkNotNullExpressionValue, so each message format is
 * written in one place. The class also offers null-tolerant equality and a lateinit failure.
 */
package runtime;

/**
 * Null checks for parameters and expression values; the name or expression text comes first.
 * A failed check throws NullPointerException naming it.
 */
public final class ParamChecks {

    /**
     * Private, so no instance is made; every member is static.
     */
    private ParamChecks() {
    }

    /** A parameter (or argument, property) that must not be null. */
    public static void checkNotNullParameter(String name, Object value) {
        if (value == null) {
            // Example: a null argument named context gives "Parameter specified as non-null is
            // null: context".
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkParam(String name, Object value) {
        checkNotNullParameter(name, value);
    }

    public static void checkParameter(String name, Object value) {
        checkNotNullParameter(name, value);
    }

    public static void checkParameterNotNull(String name, Object value) {
        checkNotNullParameter(name, value);
    }

    /**
     * With a name this reports a parameter; the one-argument overload below throws without a
     * message.
     */
    public static void checkNotNull(String name, Object value) {
        checkNotNullParameter(name, value);
    }

    public static void checkArg(String name, Object value) {
        checkNotNullParameter(name, value);
    }

    public static void checkArgument(String name, Object value) {
        checkNotNullParameter(name, value);
    }

    public static void checkProperty(String name, Object value) {
        checkNotNullParameter(name, value);
    }

    /**
     * No name is given, so the exception carries no message.
     */
    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    /** The value of an expression (a platform call's result) that must not be null. */
    public static void checkNotNullExpressionValue(String expression, Object value) {
        if (value == null) {
            // Example: expression "getIntent()" gives "getIntent() must not be null".
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static void checkExpression(String expression, Object value) {
        checkNotNullExpressionValue(expression, value);
    }

    public static void checkExpressionNotNull(String expression, Object value) {
        checkNotNullExpressionValue(expression, value);
    }

    public static void checkResult(String expression, Object value) {
        checkNotNullExpressionValue(expression, value);
    }

    public static void checkValue(String expression, Object value) {
        checkNotNullExpressionValue(expression, value);
    }

    public static boolean areEqual(Object a, Object b) {
        // Null equals only null; otherwise a.equals(b) decides, so areEqual(null, null) is true
        // and areEqual("a", null) asks String.equals.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isSameThread(Object a, Object b) {
        // Plain equality of the two values; nothing about threads is checked.
        return areEqual(a, b);
    }

    public static void throwUninitialized(String propertyName) {
        // Always throws, so a call to it never returns normally.
        throw new kotlin.UninitializedPropertyAccessException("lateinit property " + propertyName + " has not been initialized");
    }
}
