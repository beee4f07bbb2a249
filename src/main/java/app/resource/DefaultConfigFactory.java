/*
 * Kotlin zero-argument function whose invoke returns a new GsonBuilder that serializes nulls and
 * parses leniently; InstanceProvider builds its Gson from it.
 */
package app.resource;

import com.google.gson.GsonBuilder;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DefaultConfigFactory extends Lambda implements Function0 {

    public static final DefaultConfigFactory INSTANCE = new DefaultConfigFactory();

    public DefaultConfigFactory() {
        super(0);
    }

    @Override
    public final Object invoke() {
        GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();
        builder.setLenient();
        return builder;
    }
}
