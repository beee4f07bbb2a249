package app.report;

import android.content.Context;
import android.content.pm.PackageManager;

import a1.g;
import app.module.AppContext;
import app.util.LogFileUtils;
import app.log.GlobalLogger;

import java.lang.reflect.Method;

public final class StorageStatTask implements Runnable {
    public final StorageStatReporter owner;
    public final SizeListener listener;

    public StorageStatTask(StorageStatReporter owner, StorageSizeCallback listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public final void run() {

        g.f("this$0", owner);
        SizeListener listener = this.listener;
        g.f("$listener", listener);

        try {
            Context context = AppContext.getContext();
            // getPackageSizeInfo 为隐藏 API，只能通过反射调用
            Method method = PackageManager.class.getMethod("getPackageSizeInfo", String.class, a.a_2.class);
            g.e("PackageManager::class.ja\u2026:class.java\n            )", method);
            method.invoke(context.getPackageManager(), LogFileUtils.getPackageName(), new SizeListenerHolder(listener));
        } catch (Exception e) {
            listener.onSizeComputed(0L);
            GlobalLogger.error("StorageStatReporter", "getPackageSizeImpl()", e);
        }
    }
}
