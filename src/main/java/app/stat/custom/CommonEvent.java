/*
 * Holds the device, app, locale and screen attributes that accompany a batch of custom events. It
 * fills them from the Config's info provider, AppHelper, Build and the default TimeZone. Screen
 * resolution, density and language are cached in static AppHelper fields, so every instance in the
 * process reads and reuses the same values. sessionId is not set here; DefaultCommonEvent extends
 * this class, sets it in fillExtraFields and adds serialization.
 */
package app.stat.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;

import app.core.telephony.NetworkUtils;
import app.device2.AppHelper;
import app.parcel.Marshallable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import runtime.ParamChecks;
import sg.bigo.sdk.stat.config.Config;
import sg.bigo.sdk.stat.event.Event;

/**
 * Declared abstract and implementing neither uri() nor the Marshallable methods, so a concrete
 * subclass has to supply them.
 */
public abstract class CommonEvent implements Event, Marshallable, Serializable {

    // properties

    /**
     * UID
     */
    public int uid;

    /**
     * identifier
     */
    public String deviceId;

    /**
     * OS description
     */
    public String os;

    /**
     * OS version
     */
    public String osVersion;

    /**
     * IMEI
     */
    public String imei;

    /**
     * IMSI
     */
    public String imsi;

    /**
     * client version code
     */
    public String clientVersion;

    /**
     * session ID
     */
    public String sessionId;

    /**
     * timezone offset in hours
     */
    public String timezone;

    /**
     * language code
     */
    public String locale;

    /**
     * country code
     */
    public String country;

    /**
     * screen width and height
     */
    public String resolution;

    /**
     * screen DPI
     */
    public int dpi;

    /**
     * ISP
     */
    public String isp;

    /**
     * channel ID
     */
    public String channel;

    /**
     * device model
     */
    public String model;

    /**
     * device vendor
     */
    public String vendor;

    /**
     * SDK version
     */
    public String sdkVersion;

    /**
     * Application key
     */
    public String appKey;

    /**
     * Random UUID generated on each fill
     */
    public String guid;

    /**
     * Hardware Id
     */
    public String hdid;

    /**
     * Mac address
     */
    public String mac;

    /**
     * custom events carried by this common event
     */
    public List<? extends CustomEvent> events = new ArrayList<CustomEvent>();

    /**
     * 1 when the config is in debug mode, else 0
     */
    public byte debug;

    // class interfaces

    @Override
    public void fillNecessaryFields(Context context, Config config) {
        ParamChecks.checkNotNullParameter("context", context);
        ParamChecks.checkNotNullParameter("config", config);

        uid = config.getInfoProvider().getUid();
        String imeiValue = config.getInfoProvider().getImei();
        // Provider strings that come back null are stored as empty strings, and imsi, hdid,
        // sdkVersion, country, os and channel follow the same rule, so none of these is null after
        // a fill.
        imei = imeiValue == null ? "" : imeiValue;
        String imsiValue = config.getInfoProvider().getImsi();
        imsi = imsiValue == null ? "" : imsiValue;
        String hdidValue = config.getInfoProvider().getHdid();
        hdid = hdidValue == null ? "" : hdidValue;
        String sdkVersionValue = config.getInfoProvider().getYySDKVer();
        sdkVersion = sdkVersionValue == null ? "" : sdkVersionValue;
        // mac and deviceId come from AppHelper as returned and get no empty-string substitution
        // here.
        mac = AppHelper.getMacAddress(config);
        debug = (byte) (config.isDebug() ? 1 : 0);
        String countryValue = config.getInfoProvider().getCountryCode();
        country = countryValue == null ? "" : countryValue;
        deviceId = AppHelper.getDeviceId(context, config);
        String osValue = config.getInfoProvider().getOSDesc();
        os = osValue == null ? "" : osValue;
        osVersion = Build.VERSION.RELEASE;
        // The numeric version code is stored as decimal text.
        clientVersion = String.valueOf(AppHelper.getVersionCode(context));
        isp = NetworkUtils.getOperatorName(context);
        String channelValue = config.getInfoProvider().getAppChannel();
        channel = channelValue != null ? channelValue : "";
        // screen resolution and density are computed once and cached
        if (AppHelper.cachedResolution.length() == 0) {
            Point point = AppHelper.getScreenSize(context);
            // Stored as width_height, so a 1080x2340 screen gives 1080_2340. An empty cached
            // string means the size has not been computed yet.
            AppHelper.cachedResolution = point.x + "_" + point.y;
        }
        resolution = AppHelper.cachedResolution;
        // Zero marks the density as not yet read, so a device that reports 0 would be queried
        // again on every fill.
        if (AppHelper.cachedDensityDpi == 0) {
            Resources resources = context.getResources();
            AppHelper.cachedDensityDpi = resources.getDisplayMetrics().densityDpi;
        }
        dpi = AppHelper.cachedDensityDpi;
        // Converts the raw offset in ms to whole hours by integer division, which drops fractions
        // and ignores daylight saving: UTC+5:30 (19800000 ms) yields 5 and UTC-3:30 yields -3.
        timezone = String.valueOf(TimeZone.getDefault().getRawOffset() / 3600000);
        // the cached language is refreshed at most every 10 min
        if (AppHelper.cachedLanguage.length() == 0
                || System.currentTimeMillis() - AppHelper.languageUpdateTime >= 600000L) {
            Resources resources = context.getResources();
            Locale current = resources.getConfiguration().locale;
            // When the configuration has no locale, US is used, which yields the language code en.
            if (current == null) {
                current = Locale.US;
            }
            // The language is lowercased with the default locale's rules, and stamping
            // languageUpdateTime restarts the refresh window.
            AppHelper.cachedLanguage = current.getLanguage().toLowerCase(Locale.getDefault());
            AppHelper.languageUpdateTime = System.currentTimeMillis();
        }
        locale = AppHelper.cachedLanguage;
        model = Build.MODEL;
        vendor = Build.MANUFACTURER;
        appKey = String.valueOf(config.getAppKey());
        guid = UUID.randomUUID().toString();
    }

    @Override
    public String toString() {
        // Labels use snake_case and tz rather than the Java field names, and events prints through
        // each element's own toString.
        return "CommonEvent(uid=" + uid + ", deviceId=" + deviceId + ", os=" + os
                + ", os_version=" + osVersion + ", imei=" + imei + ", imsi=" + imsi
                + ", client_version=" + clientVersion + ", session_id=" + sessionId
                + ", tz=" + timezone + ", locale=" + locale + ", country=" + country
                + ", resolution=" + resolution + ", dpi=" + dpi + ", isp=" + isp
                + ", channel=" + channel + ", model=" + model + ", vendor=" + vendor
                + ", sdk_version=" + sdkVersion + ", appkey=" + appKey
                + ", guid=" + guid + ", hdid=" + hdid + ", mac=" + mac
                + ", events=" + events + ", debug=" + debug + ")";
    }
}
