/*
 * Holds one boot configuration: the page routes and timestamp taken from a Builder, plus a lazily
 * computed value from DynamicConfigLoader. The static array holds one Kotlin property reference
 * describing a getter named dynamicConfig.
 */
package app.boot;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class BootConfig {
    // 自定义属性委托
    public static final KProperty[] dynamicConfigProperties;

    static {
        dynamicConfigProperties = new KProperty[]{
                new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(BootConfig.class), "dynamicConfig", "getDynamicConfig()Lorg/json/JSONObject;")
        };
    }


    public final List<PageRoute> items;
    public final long timestamp;

    /**
     * Kotlin's default lazy runs the loader at most once, on the first getValue(), and
     * DynamicConfigLoader's invoke() returns null.
     */
    public final Lazy configLazy = LazyKt.lazy(DynamicConfigLoader.INSTANCE);

    public static final class Builder {

        public Builder() {
        }

        public List<? extends PageRoute> items;

        public long timestamp;

    }

    public BootConfig(Builder builder) {
        // The builder's list reference is cast and stored, not copied, so later changes to it show
        // up here.
        this.items = (List<PageRoute>) builder.items;
        // timestamp takes the builder's timestamp unchanged.
        this.timestamp = builder.timestamp;
    }
}
