/*
 * Builds the split-install object graph by hand, in the style of dependency injection. Each built
 * provider is wrapped with Providers.singleton and wired from the AppContext-based ServiceFactory
 * and the shared executor, callbackExecutor, clock and handler providers. Two DelegateFactory
 * placeholders break dependency cycles. They are handed to providers before their real target
 * exists and are filled in once that target is built. Only cacheDirectory and installManager are
 * kept as fields; the other providers are reachable only through the providers that take them.
 */
package app.splitinstall2;

import app.core.DelegateFactory;
import app.core.Provider;
import app.core.Providers;

public final class SplitComponent {

    public final AppContext appContext;

    public final Provider<CacheDirectory> cacheDirectory;
    public final Provider<InstallManager> installManager;

    public SplitComponent(AppContext appContext) {
        this.appContext = appContext;
        ServiceFactory serviceFactory = new ServiceFactory(appContext);
        Provider factoryProvider2 = Providers.singleton(new FactoryProvider(serviceFactory, 2));
        this.cacheDirectory = Providers.singleton(new ProvidersFactory(serviceFactory, factoryProvider2, 1));
        Provider executor = Providers.singleton(DefaultProviders.executor);
        Provider providersFactory0 = Providers.singleton(new ProvidersFactory(serviceFactory, executor, 0));
        Provider factoryProvider4 = Providers.singleton(new FactoryProvider(serviceFactory, 4));
        // Placeholder for guardedProvider1, which needs sessionProvider and so, indirectly,
        // providers that are built with this placeholder.
        DelegateFactory delegateFactory = new DelegateFactory();
        Provider callbackExecutor = Providers.singleton(DefaultProviders.callbackExecutor);
        Provider switchedProvider1 = Providers.singleton(new SwitchedProvider(this.cacheDirectory, delegateFactory, executor, callbackExecutor, 1));
        // Placeholder for moduleProvider0, which needs moduleProvider1 and so switchedProvider0,
        // and switchedProvider0 itself takes this placeholder.
        DelegateFactory delegateFactory2 = new DelegateFactory();
        Provider switchedProvider0 = Providers.singleton(new SwitchedProvider(this.cacheDirectory, delegateFactory, delegateFactory2, executor, 0));
        Provider factoryProvider3 = Providers.singleton(new FactoryProvider(this.cacheDirectory, 3));
        Provider factoryProvider1 = Providers.singleton(new FactoryProvider(this.cacheDirectory, 1));
        Provider installProvider = Providers.singleton(new InstallProvider(this.cacheDirectory, delegateFactory, switchedProvider1, callbackExecutor, executor));
        Provider providersFactory2 = Providers.singleton(new ProvidersFactory(this.cacheDirectory, delegateFactory, 2));
        Provider factoryProvider0 = Providers.singleton(new FactoryProvider(delegateFactory, 0));
        Provider guardedProvider0 = Providers.singleton(new GuardedProvider(switchedProvider1, this.cacheDirectory, factoryProvider0, 0));
        Provider moduleProvider1 = Providers.singleton(new ModuleProvider(switchedProvider1, delegateFactory, switchedProvider0, factoryProvider3, factoryProvider1, installProvider, providersFactory2, guardedProvider0, 1));
        Provider clock = Providers.singleton(DefaultProviders.clock);
        Provider handler = Providers.singleton(DefaultProviders.handler);
        Provider moduleProvider0 = Providers.singleton(new ModuleProvider(serviceFactory, switchedProvider1, moduleProvider1, delegateFactory, executor, clock, callbackExecutor, handler, 0));
        // Each placeholder may be assigned only once; a delegate that is already set stops
        // construction with IllegalStateException.
        if (delegateFactory2.delegate != null) {
            throw new IllegalStateException();
        }
        // Must be set before sessionProvider is built, since sessionProvider takes
        // delegateFactory2.
        delegateFactory2.delegate = moduleProvider0;
        Provider sessionProvider = Providers.singleton(new SessionProvider(factoryProvider4, delegateFactory2, executor, serviceFactory, factoryProvider2, callbackExecutor));
        Provider guardedProvider1 = Providers.singleton(new GuardedProvider(serviceFactory, providersFactory0, sessionProvider, 1));
        if (delegateFactory.delegate != null) {
            throw new IllegalStateException();
        }
        // Closes the second cycle: providers built earlier with delegateFactory now have
        // guardedProvider1 as its delegate.
        delegateFactory.delegate = guardedProvider1;
        Provider factoryProvider5 = Providers.singleton(new FactoryProvider(serviceFactory, 5));
        this.installManager = Providers.singleton(new ModuleProvider(this.cacheDirectory, delegateFactory, delegateFactory2, factoryProvider5, switchedProvider1, executor, clock, callbackExecutor, 2));
        // Built last because it takes installManager, which needs both placeholders.
        Providers.singleton(new ProvidersFactory(this.installManager, serviceFactory, 3));
    }
}
