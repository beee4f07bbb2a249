package app.resource;

import mapping.Collector;
import mapping.CollectorBuilder;

import core.LazyValue;

/**
 * Holds one Collector built from the builder that lazyInstance supplies.
 */
public final class InstanceProvider {

    public static volatile Collector instance;

    public static final InstanceProvider INSTANCE = new InstanceProvider();

    public static final LazyValue lazyInstance = new LazyValue<>(DefaultConfigFactory.INSTANCE);

    /**
     * The volatile field and the re-check under the class lock keep concurrent first calls from
     * building two collectors.
     */
    public static Collector getInstance() {
        if (instance == null) {
            synchronized (InstanceProvider.class) {
                if (instance == null) {
                    INSTANCE.getClass();
                    instance = ((CollectorBuilder) lazyInstance.getValue())
                            .build();
                }
            }
        }
        Collector instance_ = instance;
        return instance_;
    }
}
