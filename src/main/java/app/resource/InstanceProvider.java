package app.resource;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * Holds one Gson built from the builder that lazyInstance supplies.
 */
public final class InstanceProvider {

    public static volatile Gson instance;

    public static final InstanceProvider INSTANCE = new InstanceProvider();

    public static final Lazy lazyInstance = LazyKt.lazy(DefaultConfigFactory.INSTANCE);

    /**
     * The volatile field and the re-check under the class lock keep concurrent first calls from
     * building two instances.
     */
    public static Gson getInstance() {
        if (instance == null) {
            synchronized (InstanceProvider.class) {
                if (instance == null) {
                    instance = ((GsonBuilder) lazyInstance.getValue())
                            .create();
                }
            }
        }
        return instance;
    }
}
