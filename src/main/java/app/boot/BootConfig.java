package app.boot;

import a1.p_2;
import a1.u;

import app.observable.f_2;

import java.util.List;

import r0.d_2;

public final class BootConfig {
    // 自定义属性委托
    public static final f_2[] dynamicConfigProperties;

    static {
        dynamicConfigProperties = new f_2[]{
                new p_2(u.a(BootConfig.class), "dynamicConfig", "getDynamicConfig()Lorg/json/JSONObject;")
        };
    }


    public final List<PageRoute> items;
    public final long version;

    /**
     * Built once per BootConfig from DynamicConfigLoader.INSTANCE, the single shared loader.
     */
    public final d_2 configLazy = new d_2<>(DynamicConfigLoader.INSTANCE);

    public static final class Builder {

        public Builder() {
        }

        public List<? extends PageRoute> items;

        public long timestamp;

    }

    public BootConfig(Builder builder) {
        // The builder's list is not copied, so later changes to builder.items show through here.
        this.items = (List<PageRoute>) builder.items;
        // version takes the builder's timestamp unchanged.
        this.version = builder.timestamp;
    }
}
