package app.resource;

import support.BaseEvent;

import func.ValueFactory;

import mapping.CollectorBuilder;

/**
 * Supplies the builder behind InstanceProvider.lazyInstance.
 */
public final class DefaultConfigFactory extends BaseEvent implements ValueFactory {

    public static final DefaultConfigFactory INSTANCE = new DefaultConfigFactory();

    @Override
    public final Object create() {
        InstanceProvider.INSTANCE.getClass();
        CollectorBuilder builder = new CollectorBuilder();
        builder.primaryFlag = true;
        builder.secondaryFlag = true;
        return builder;
    }
}
