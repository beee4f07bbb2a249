package app.lifecycle;

/**
 * The guide API host switch of non-release builds: getIndex gives the host, stop flips it.
 */
public interface PageController extends FeatureModuleImpl {
    int getIndex();

    void stop();
}
