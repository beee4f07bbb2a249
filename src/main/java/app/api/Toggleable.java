/*
 * Extends the feature module contract with a query for whether the module is enabled.
 */
package app.api;

import app.lifecycle.FeatureModuleImpl;

public interface Toggleable extends FeatureModuleImpl {

  boolean isEnabled();
}
