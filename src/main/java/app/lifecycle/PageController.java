package app.lifecycle;

/**
 * A page with a position index that can be stopped.
 */
public interface PageController extends FeatureModuleImpl {
    int getIndex();

    void stop();
}
