/*
 * Asks the platform for this app's package size through the hidden
 * PackageManager.getPackageSizeInfo, passing the listener wrapped in a SizeListenerHolder as the
 * stats observer. Any failure, from the reflective lookup or from the invoked call itself, is
 * reported to the listener as a size of 0 and logged.
 */
package app.report;

import runtime.ParamChecks;
import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;

import app.module.AppContext;
import app.util.LogFileUtils;
import app.log.GlobalLogger;

import java.lang.reflect.Method;

public final class StorageStatTask implements Runnable {
    public final StorageStatReporter owner;
    public final StorageStatReporter.SizeListener listener;

    public StorageStatTask(StorageStatReporter owner, StorageStatReporter.SizeListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void run() {

        ParamChecks.checkNotNullParameter("this$0", owner);
        StorageStatReporter.SizeListener listener = this.listener;
        ParamChecks.checkNotNullParameter("$listener", listener);

        try {
            Context context = AppContext.getContext();
            // getPackageSizeInfo 为隐藏 API，只能通过反射调用
            Method method = PackageManager.class.getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            ParamChecks.checkNotNullExpressionValue("PackageManager::class.ja\u2026:class.java\n            )", method);
            // Exceptions thrown by invoke, including those that wrap an error raised inside the
            // call, all land in the catch below.
            method.invoke(context.getPackageManager(), LogFileUtils.getPackageName(), new SizeListenerHolder(listener));
        } catch (Exception e) {
            // Calling back with 0 means the listener still receives a value when sizing fails.
            listener.onSizeComputed(0L);
            GlobalLogger.error("StorageStatReporter", "getPackageSizeImpl()", e);
        }
    }
}
