/*
 * Base application that sets up shared helpers before a subclass's own setup runs.
 * attachBaseContext stores the base context in AppContext before onCreate. onCreate then
 * initializes AppContext and the executors and registers broadcast prefixes. After that it calls
 * the abstract initialize, and only then registers the guide provider and the module initializer.
 * All broadcast registration and sending is routed through BroadcastHelper.
 */
package app.ui;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import app.module.AppContext;
import app.common.BroadcastHelper;
import app.guide.GuideModule;
import app.module.ModuleInitializer;

import sg.bigo.core.task.AppExecutors;

public abstract class BaseApplication extends Application {
    
    @Override
    public void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // Stored here so that code running before onCreate can already reach a context.
        AppContext.context = context;
    }

    public abstract void initialize();
    
    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.init(this);
        AppExecutors.init();
        BroadcastHelper.addPrefixes("video.like.wallpaper", "com.yy.iheima", "sg.bigo", "stat_sdk", "video.like");
        // Runs after the helpers above are set up, and before the guide and module registration
        // below.
        initialize();
        GuideModule.registerProvider(this);
        ModuleInitializer.init(this);
    }
    
    @Override
    public final Intent registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // Unlike BaseActivity, the two-argument form calls the plain registerReceiver helper, not
        // the permission variant.
        return BroadcastHelper.registerReceiver(receiver, intentFilter);
    }
    
    @Override
    public final Intent registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter, String permission, Handler handler) {
        return BroadcastHelper.registerReceiverWithPermission(receiver, intentFilter, permission, handler);
    }
    
    @Override
    public final void sendBroadcast(Intent intent) {
        BroadcastHelper.sendBroadcast(intent);
    }
    
    @Override
    public final void sendBroadcast(Intent intent, String receiverPermission) {
        BroadcastHelper.sendBroadcastWithPermission(intent, receiverPermission);
    }
    
    @Override
    public final void unregisterReceiver(BroadcastReceiver receiver) {
        BroadcastHelper.unregisterReceiver(receiver);
    }
}
