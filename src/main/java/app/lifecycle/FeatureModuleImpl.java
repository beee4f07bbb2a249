package app.lifecycle;

/**
 * Marker of the interfaces that ServiceLocator hands out.
 */
public interface FeatureModuleImpl {
}
