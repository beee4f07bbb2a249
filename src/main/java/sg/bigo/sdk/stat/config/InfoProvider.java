/*
 * Declares the account, device, location, network and app values a Config must be given; Config
 * rejects a null provider.
 */
package sg.bigo.sdk.stat.config;

import java.util.Map;


public interface InfoProvider {
    String getAccountCountryCode();

    long getAdjustedTs();

    String getAdvertisingId();

    String getAppChannel();

    String getAppsflyerId();

    /**
     * Receives the current map for a given type; the default in StatInfoProvider checks the map
     * and returns null.
     */
    Map<String, String> getBasicEventMap(int type, Map<String, String> map);

    int getClientIP();

    /**
     * Receives an event id and that event's current map; the default in StatInfoProvider checks
     * both and returns null.
     */
    Map<String, String> getCommonEventMapExtraInfo(String eventId, Map<String, String> map);

    Map<String, String> getCommonReserveMap();

    String getCountryCode();

    Map<String, String> getDauReserveMap();

    String getDeviceId();

    String getHdid();

    String getImei();

    String getImsi();

    int getLatitude();

    String getLinkType();

    int getLinkdState();

    int getLoginState();

    int getLongitude();

    String getMac();

    String getMarketSource();

    String getOSDesc();

    String getOSType();

    String getPhoneNo();

    String getProvince();

    String getSIMCountryCode();

    int getUid();

    long getUid64();

    String getUserId();

    String getUserType();

    int getVersionCode();

    String getViewerGender();

    String getYySDKVer();
}
