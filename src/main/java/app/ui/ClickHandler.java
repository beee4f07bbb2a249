/*
 * One click listener whose behaviour is chosen by type. Type 0 tries to open the partner app from
 * a MainFragment. If the app is missing, it opens a download page. If the app is present but too
 * old, or its deeplink cannot be resolved to an exported activity, it falls back to an app market,
 * picked by vendor flags. Type 1 shows a LoadingDialog on the fragment and pauses FragmentPage.
 * Any other type dismisses the LoadingDialog and resumes FragmentPage. Both the cancel listener
 * and the dismiss path resume the same page.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import app.device2.AppHelper;
import app.dialog.LoadingDialog;
import app.httpstat.StatUtils;
import app.lifecycle.FragmentPage;
import app.log.GlobalLogger;
import app.log.LogFacade;
import app.report.VideoLoadReporter;
import app.service.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

/**
 * target is cast by type, so a type that does not match the object passed in throws
 * ClassCastException. Both Fragment and Dialog implement OnCreateContextMenuListener.
 */
public final class ClickHandler implements View.OnClickListener {
    public final int type;
    public final View.OnCreateContextMenuListener target;
    
    @Override
    public final void onClick(View view) {
        int kind = type;
        View.OnCreateContextMenuListener target = this.target;
        switch (kind) {
            case 0:
                MainFragment mainFragment = (MainFragment) target;
                // break startLikee leaves the whole try block but still reaches the report after
                // it, so report 2 runs after every path, including the caught exception.
                startLikee:
                try {
                    Activity activity = mainFragment.getActivity();
                    // The installed and version flags read next are checked right after this call.
                    AppHelper.checkPartnerVersion(activity);
                    if (!AppHelper.isPartnerInstalled) {
                        LogFacade.info("MainFragment", "checkLikeeApp not installed, go download likee");
                        Activity downloadActivity = mainFragment.getActivity();
                        AppHelper.openPartnerWallpaper(downloadActivity);
                        break startLikee;
                    }
                    // An installed but too-old app skips the deeplink and goes straight to the
                    // market fallback.
                    if (!AppHelper.isVersionOk) {
                        LogFacade.info("MainFragment", "checkLikeeApp version old, go download likee");
                    } else {
                        String deeplink = StatUtils.buildDeeplink(AppHelper.isVersionAtLeast5055);
                        LogFacade.info("MainFragment", "final deeplink --> " + deeplink);
                        Uri uri = Uri.parse(deeplink);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // Opening the deeplink is attempted only when it resolves to an exported
                        // activity; a null or non-exported match falls through to the market code.
                        ActivityInfo resolveActivityInfo = intent.resolveActivityInfo(mainFragment.getActivity().getPackageManager(), intent.getFlags());
                        if (resolveActivityInfo != null && resolveActivityInfo.exported) {
                            mainFragment.startActivity(intent, null);
                            break startLikee;
                        }
                    }
                    // The app could not be opened directly: fall back to an app market
                    Activity marketActivity = mainFragment.getActivity();
                    // setPackage limits the intent to that vendor's market app; if starting it
                    // throws, the download page opens instead.
                    if (AppHelper.isHuaweiVariant) {
                        String deepLink = "appmarket://details?id=video.like.huawei";
                        Uri uri = Uri.parse(deepLink);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage("com.huawei.appmarket");
                        boolean success = false;
                        try {
                            marketActivity.startActivity(intent);
                            success = true;
                        } catch (Exception e) {
                            GlobalLogger.error("MarketManager", "sGoMarket: " + e);
                        }
                        LogFacade.info("MarketManager", "likee huawei channel pkg onelink download: " + success);
                        if (!success) {
                            AppHelper.openPartnerWallpaper(marketActivity);
                        }

                    } else if (AppHelper.isSamsungVariant) {
                        String deepLink = "samsungapps://ProductDetail/" + "video.like.samsung";
                        Uri uri = Uri.parse(deepLink);
                        boolean success = false;
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            marketActivity.startActivity(intent);
                            success = true;
                        } catch (Exception e) {
                            GlobalLogger.error("MarketManager", "sGoMarket: " + e);
                        }
                        LogFacade.info("MarketManager", "likee samsung channel pkg onelink download: " + success);
                        if (!success) {
                            AppHelper.openPartnerWallpaper(marketActivity);
                        }

                    } else {
                        // The generic market path records report 3 before trying any store.
                        new VideoLoadReporter(3).report();
                        String marketLink = "market://details?id=" + "video.like";
                        Uri uri = Uri.parse(marketLink);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        ArrayList<String> marketPackages = new ArrayList<>();
                        if (!TextUtils.isEmpty("gp") && StringsKt.equals("gp", "gp", true)) {
                            marketPackages.add("com.android.vending");
                            marketPackages.add("com.google.market");
                        }
                        // Stays null when market packages are listed but none of them handles the intent
                        Intent launchIntent = null;
                        if (!marketPackages.isEmpty()) {
                            List<ResolveInfo> handlers = marketActivity.getPackageManager().queryIntentActivities(intent, 0);
                            findMarket:
                            for (ResolveInfo resolveInfo : handlers) {
                                String packageName = resolveInfo.activityInfo.applicationInfo.packageName;

                                for (String marketPackage : marketPackages) {
                                    if (TextUtils.isEmpty(marketPackage) || !TextUtils.equals(marketPackage, packageName)) {
                                        continue;
                                    }
                                    ComponentName componentName = new ComponentName(packageName, resolveInfo.activityInfo.name);
                                    // These flags start the store in its own task, and
                                    // setComponent pins the intent to the matched activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.setComponent(componentName);
                                    launchIntent = intent;
                                    break findMarket;
                                }
                            }
                        } else {
                            launchIntent = intent;
                        }
                        boolean success = false;
                        if (launchIntent != null) {
                            try {
                                marketActivity.startActivity(launchIntent);
                                success = true;
                            } catch (Exception e) {
                                GlobalLogger.error("MarketManager", "sGoMarket: " + e);
                            }
                        }
                        // When no store matched, or starting it threw, the download page is opened
                        // as the last fallback.
                        if (success) {
                            GlobalLogger.debug("MarketManager", "likee gp download success");
                        } else {
                            GlobalLogger.debug("MarketManager", "likee gp download fail, try onelink download");
                            AppHelper.openPartnerWallpaper(marketActivity);
                        }

                    }
                } catch (Exception e) {
                    LogFacade.error("MainFragment", "startLikee Error", e);
                }
                new VideoLoadReporter(2).report();
                break;
            case 1:
                MainFragment fragment = (MainFragment) target;
                Activity activity = fragment.getActivity();
                // The new dialog is stored on the fragment, so the default case can later be given
                // it to dismiss.
                fragment.dialog = new LoadingDialog(activity);
                Dialog dialog = fragment.dialog;
                if (dialog != null) {
                    dialog.show();
                }
                Dialog dialog2 = fragment.dialog;
                if (dialog2 != null) {
                    // Cancelling the dialog resumes the page, as dismissing it in the default
                    // case does.
                    dialog2.setOnCancelListener(new DialogCancelListener());
                }
                // The page is paused after the dialog is shown, and is resumed again by either
                // cancel or dismiss.
                ServiceLocator.load(FragmentPage.class).pause();
                new VideoLoadReporter(4).report();
                break;
            default:
                LoadingDialog loadingDialog = (LoadingDialog) target;
                // The dialog is dismissed before the page is resumed.
                loadingDialog.dismiss();
                ServiceLocator.load(FragmentPage.class).resume();
                break;
        }
    }
    /**
     * The argument order is target then type, the reverse of the field order.
     */
    public ClickHandler(View.OnCreateContextMenuListener target, int type) {
        this.type = type;
        this.target = target;
    }
}
