/*
 * Acts as one ValueProvider whose get builds a different object depending on providerIndex, and it
 * resolves its two inner providers again on every call. Index 0 builds a ModuleManager from a
 * Context and a TaskRegistry. Index 1 builds a CacheDirectory from a Context and a FileRegistry.
 * Index 2 builds a PatchTaskHandler from a CacheDirectory and the second provider wrapped lazily.
 * Any other index enables two components and returns the AssetPackServiceClient. Each branch casts
 * its providers, so the index must match the provider types passed in, or a ClassCastException
 * follows.
 */
package app.splitinstall2;

import android.content.ComponentName;
import android.content.Context;

import app.core.ContextRecovery;
import app.core.LazyProviders;
import app.core.LazyValue;
import app.core.ValueProvider;

import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

/** Provider that builds one of several objects, selected by {@code providerIndex}. */
public final class ProvidersFactory implements ValueProvider {

  public final ValueProvider firstProvider;
  public final ValueProvider secondProvider;
  public final int providerIndex;

  public ProvidersFactory(ValueProvider firstProvider, ValueProvider secondProvider, int providerIndex) {
    this.providerIndex = providerIndex;
    this.firstProvider = firstProvider;
    this.secondProvider = secondProvider;
  }

  @Override
  public final Object get() {

    // Nothing is cached here, so each call to get constructs a new object, or for the default
    // branch resolves the client again.
    switch (this.providerIndex) {
      case 0:
        ServiceFactory firstProvider = (ServiceFactory) this.firstProvider;
        Context context = firstProvider.get();

        ValueProvider registry = this.secondProvider;
        TaskRegistry taskRegistryProvider = (TaskRegistry) registry.get();
        return new ModuleManager(context, taskRegistryProvider);

      case 1:
        ServiceFactory serviceFactory = (ServiceFactory) this.firstProvider;
        Context context1 = serviceFactory.get();

        ValueProvider fileRegistry = this.secondProvider;
        FileRegistry fileRegistryProvider = (FileRegistry) fileRegistry.get();
        return new CacheDirectory(context1, fileRegistryProvider);

      case 2:
        ValueProvider cacheRegistry = this.firstProvider;
        CacheDirectory cacheDirectoryProvider = (CacheDirectory) cacheRegistry.get();

        ValueProvider sessionRegistry = this.secondProvider;
        // The session provider is wrapped as a LazyValue instead of being resolved, so the
        // PatchTaskHandler gets it without it being created now.
        LazyValue sessionProvider = LazyProviders.of(sessionRegistry);
        return new PatchTaskHandler(cacheDirectoryProvider, sessionProvider);

      default:
        // The client is resolved first, so the component enabling below runs even when the client
        // turns out to be null.
        ValueProvider serverRegistry = this.firstProvider;
        AssetPackServiceClient serverProviderInstance = (AssetPackServiceClient) serverRegistry.get();

        ServiceFactory componentFactory = (ServiceFactory) this.secondProvider;
        Context applicationContext = componentFactory.get();

        // Both components are named within the app's own package, taken from the resolved Context.
        ContextRecovery.enableComponent(
            applicationContext.getPackageManager(),
            new ComponentName(
                applicationContext.getPackageName(),
                "com.google.android.play.core.assetpacks.AssetPackExtractionService"));

        // Reading a static field initializes the activity class.
        int dialogActivityValue = PlayCoreDialogWrapperActivity.b;
        ContextRecovery.enableComponent(
            applicationContext.getPackageManager(),
            new ComponentName(
                applicationContext.getPackageName(),
                "com.google.android.play.core.common.PlayCoreDialogWrapperActivity"));

        AssetPackServiceClient serverProvider = serverProviderInstance;
        // By this point both components are already enabled, even if this branch ends in the
        // NullPointerException.
        if (serverProvider == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        } else {
          return serverProvider;
        }
    }
  }
}
