/*
 * Holds the single shared instance plus two integer preference delegates, each reading and writing
 * that instance's SharedPreferences under its own key.
 */
package app.prefs;

import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.reflect.KProperty;

/**
 * 配置
 */
public final class AppPrefs extends DefaultPrefsProvider {

    /**
     * Declared before the delegates because static fields initialize in textual order; otherwise
     * the delegates would receive a null provider.
     */
    public static final AppPrefs instance = new AppPrefs();

    public static final KProperty<Object>[] properties = new KProperty[]{new MutablePropertyReference1Impl(AppPrefs.class, "lastDayReportAppInstalledApp", "getLastDayReportAppInstalledApp()I", 0), new MutablePropertyReference1Impl(AppPrefs.class, "lastStorageInfoReportedTime", "getLastStorageInfoReportedTime()I", 0)};

    /**
     * 上次上报已安装应用的日期
     */
    public static final PrefDelegate lastDayAppReportedPref = new PrefDelegate(instance, "LAST_DAY_REPORT_APP_INSTALLED_APP");

    /**
     * 上次上报存储信息的时间
     */
    public static final PrefDelegate lastStorageReportedPref = new PrefDelegate(instance, "LAST_STORAGE_INFO_REPORTED_TIME");
}
