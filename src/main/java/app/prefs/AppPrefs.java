package app.prefs;

import runtime.ActivityRule;

import app.observable.ConfigProperty;

/**
 * 配置
 */
public final class AppPrefs extends DefaultPrefsProvider {

    /**
     * Declared before the delegates so static initialization passes them a non-null provider.
     * Touching AppPrefs runs the constructor.
     */
    public static final AppPrefs instance = new AppPrefs();

    public static final ConfigProperty<Object>[] properties = new ConfigProperty[]{new ActivityRule("lastDayReportAppInstalledApp", "getLastDayReportAppInstalledApp()I"), new ActivityRule("lastStorageInfoReportedTime", "getLastStorageInfoReportedTime()I")};

    /**
     * 上次上报已安装应用的日期
     */
    public static final PrefDelegate lastDayAppReportedPref = new PrefDelegate(instance, "LAST_DAY_REPORT_APP_INSTALLED_APP");

    /**
     * 上次上报存储信息的时间
     */
    public static final PrefDelegate lastStorageReportedPref = new PrefDelegate(instance, "LAST_STORAGE_INFO_REPORTED_TIME");
}
