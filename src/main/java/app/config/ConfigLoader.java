/*
 * Lazily resolves a ConfigSource and forwards calls to it. getOrCreateDelegate builds the source
 * once under the instance lock and caches it in the volatile delegate field. It picks a
 * file-backed source when manifest metadata names a local testing directory, and LastDrawView
 * otherwise. runRequest reads that field without locking: once it is set, a request runs against
 * it at once; before that, the request is chained onto a promise and work is queued on the
 * executor.
 */
package app.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import app.module.ModuleStateListener;
import app.splitinstall.FakeSplitInstallManagerHolder;
import app.splitinstall2.LogDispatcher;
import app.splitinstall2.TaskDispatcher;
import app.tasks.Holder;
import app.tasks.ListenerRegistration;
import app.tasks.Promise;
import app.tasks.TaskExecutor;
import app.tasks.TaskExecutors;
import app.util.SequenceGenerator;

public final class ConfigLoader implements ConfigSource {

    public final Context context;
    public final Executor executor;
    public volatile ConfigSource delegate;

    public ConfigLoader(Context context, ThreadPoolExecutor executor) {
        Context applicationContext = context.getApplicationContext();
        // getApplicationContext can return null, so the passed context is kept in that case;
        // otherwise the application context is stored instead.
        this.context = applicationContext != null ? applicationContext : context;
        this.executor = executor;
    }

    public final <T> Promise runRequest(ConfigRequest<T> configRequest) {
        ConfigSource configSource = this.delegate;
        if (configSource != null) {
            return configRequest.execute(configSource);
        }
        final Holder holder = new Holder();
        final Holder holder2 = new Holder();
        Promise promise = (Promise) holder2.promise;
        // No delegate yet: the request runs once holder2's promise completes
        SequenceGenerator generator = new SequenceGenerator(configRequest, holder);
        TaskExecutor taskExecutor = TaskExecutors.defaultExecutor;
        ListenerRegistration registration = new ListenerRegistration(taskExecutor, generator);
        promise.listeners.add(registration);
        promise.flushListeners();
        // The listener is registered on holder2's promise before the TaskDispatcher is handed to
        // the executor, so it is already in place when the dispatched work runs; the caller
        // receives holder's promise, not holder2's.
        this.executor.execute(new TaskDispatcher(this, holder2, 4));
        return (Promise) holder.promise;
    }

    /**
     * Synchronized so that concurrent first callers build only one source; the re-check of the
     * volatile field returns the cached one.
     */
    public final synchronized ConfigSource getOrCreateDelegate() {
        ConfigSource source;
        ConfigSource configSource = this.delegate;
        if (configSource != null) {
            return configSource;
        }
        Context context = this.context;
        File externalFilesDir = null;
        try {
            Bundle bundle = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
            if (bundle != null) {
                String string = bundle.getString("local_testing_dir");
                if (string != null) {
                    // The metadata value is resolved under the external files directory; if
                    // getExternalFilesDir returns null, File treats the value as a plain relative
                    // path. NameNotFoundException leaves the directory null, which selects
                    // LastDrawView.
                    externalFilesDir = new File(context.getExternalFilesDir(null), string);
                }
            }
        } catch (PackageManager.NameNotFoundException unused) {
        }
        if (externalFilesDir == null) {
            source = new LastDrawView(new ProcessUtils(context), context);
        } else {
            source = FakeSplitInstallManagerHolder.getInstance(context, externalFilesDir);
        }
        this.delegate = source;
        return source;
    }

    @Override
    public final Set<String> getKeys() {
        // Forces the delegate to be created synchronously, unlike requestUpdate, which may defer
        // its request.
        return getOrCreateDelegate().getKeys();
    }

    @Override
    public final void requestUpdate(ModuleStateListener module) {
        runRequest(new LogDispatcher(2, module));
    }
}
