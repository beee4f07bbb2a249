/*
 * Base activity that styles the status bar on create and feeds lifecycle events to the stat
 * client. On stop, it turns the page trail collected in ViewPageTrackStatHelper's static state
 * into one report, then clears that trail so the next visible session starts empty. onStart and
 * onStop mark the app's lifetime as active and inactive. Broadcast registration and sending are
 * routed through BroadcastHelper.
 */
package app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.report.ViewPageTrackStatHelper;
import app.log.LogFacade;
import app.stat2.StatManager;

import app.common.BroadcastHelper;
import app.config.StatusBarStyler;

import video.like.commonlib.stat.LikeBaseReporter;

public class BaseActivity extends Activity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only from API 23 is the light status bar flag available, so older versions keep the
        // default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            StatusBarStyler.apply(window);
            // setSystemUiVisibility replaces the whole flag set, so any earlier visibility flags
            // on the decor view are dropped here.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
    
    @Override
    public final void onStop() {
        super.onStop();
        LikeBaseReporter reporter = ViewPageTrackStatHelper.instance;
        // Marking "end" first appends the closing step, so it is part of the trail reported below.
        ViewPageTrackStatHelper.markPage("end");
        StringBuilder trail = ViewPageTrackStatHelper.pageTrail;
        // An empty trail sends nothing and only logs; the reset below still runs either way.
        if (!TextUtils.isEmpty(trail)) {
            reporter.with("from", "0");
            reporter.with("actions", trail.toString());
            reporter.with("launch_type", String.valueOf(ViewPageTrackStatHelper.flags));
            reporter.with("begin_time", String.valueOf(ViewPageTrackStatHelper.firstMarkTime));
            // Seconds, not milliseconds: 12345678 ms becomes 12345.
            reporter.with("finish_time", String.valueOf(System.currentTimeMillis() / 1000));
            reporter.report();
        } else {
            LogFacade.info(ViewPageTrackStatHelper.TAG, "reportViewPageTrack failed for mViewPageTrackStrBuilder is empty");
        }
        // Clearing the trail and current page means each stop reports only the steps since the
        // previous stop.
        trail.setLength(0);
        ViewPageTrackStatHelper.currentPage = "";
        // After a stop with flags 0, it becomes 1, so later reports carry launch_type 1 unless
        // flags is changed elsewhere.
        if (ViewPageTrackStatHelper.flags == 0) {
            ViewPageTrackStatHelper.flags = 1;
        }
        StatManager.getStatClient().appLifeTimeChange(false);
    }
    
    @Override
    public final Intent registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // The two-argument form passes a null permission and handler to the permission variant.
        return BroadcastHelper.registerReceiverWithPermission(receiver, intentFilter, null, null);
    }
    
    @Override
    public final void onPause() {
        super.onPause();
        StatManager.getStatClient().onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        StatManager.getStatClient().onResume(getClass().getSimpleName());
    }
    
    @Override
    public final void onStart() {
        super.onStart();
        StatManager.getStatClient().appLifeTimeChange(true);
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
    public final void unregisterReceiver(BroadcastReceiver receiver) {
        BroadcastHelper.unregisterReceiver(receiver);
    }
}
