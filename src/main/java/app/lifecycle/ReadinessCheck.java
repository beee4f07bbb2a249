/*
 * Contract for a check that reports whether something is ready.
 */
package app.lifecycle;

public interface ReadinessCheck extends FeatureModuleImpl {
    boolean isReady();
}
