/*
 * Supplies defaults for 25 of the 34 InfoProvider methods, mostly empty strings, zeros and null
 * maps, so a subclass needs to fill in only the remaining nine: advertising id, country code,
 * device id, hdid, link type, MAC, uid, user id and user type.
 */
package sg.bigo.sdk.stat.config;

import runtime.ParamChecks;

import java.util.Map;


public abstract class StatInfoProvider implements InfoProvider {
    public static final Companion Companion = new Companion();

    public static final class Companion {
    }

    @Override
    public String getAccountCountryCode() {
        return "";
    }

    @Override
    public long getAdjustedTs() {
        // Zero unless overridden; no clock is read here.
        return 0;
    }

    @Override
    public String getAppChannel() {
        return "";
    }

    @Override
    public String getAppsflyerId() {
        return "";
    }

    @Override
    public Map<String, String> getBasicEventMap(int type, Map<String, String> map) {
        // The map goes to ParamChecks.checkNotNull under the name curReadOnlyBasicEventMap before
        // the fixed null return.
        ParamChecks.checkNotNull("curReadOnlyBasicEventMap", map);
        return null;
    }

    @Override
    public int getClientIP() {
        return 0;
    }

    @Override
    public Map<String, String> getCommonEventMapExtraInfo(String eventId, Map<String, String> map) {
        // eventId is checked before the map; after both checks the result is null, which callers
        // must handle unless a subclass overrides this.
        ParamChecks.checkNotNull("eventId", eventId);
        ParamChecks.checkNotNull("curReadOnlyEventInfoMap", map);
        return null;
    }

    @Override
    public Map<String, String> getCommonReserveMap() {
        return null;
    }

    @Override
    public Map<String, String> getDauReserveMap() {
        return null;
    }

    @Override
    public String getImei() {
        return "";
    }

    @Override
    public String getImsi() {
        return "";
    }

    @Override
    public int getLatitude() {
        return 0;
    }

    @Override
    public int getLinkdState() {
        return 0;
    }

    @Override
    public int getLoginState() {
        return 0;
    }

    @Override
    public int getLongitude() {
        return 0;
    }

    @Override
    public String getMarketSource() {
        return "";
    }

    @Override
    public String getOSDesc() {
        // Fixed OS values; a subclass overrides these to report anything else.
        return "Android";
    }

    @Override
    public String getOSType() {
        return "0";
    }

    @Override
    public String getPhoneNo() {
        return "";
    }

    @Override
    public String getProvince() {
        return "";
    }

    @Override
    public String getSIMCountryCode() {
        return "";
    }

    @Override
    public long getUid64() {
        return 0;
    }

    @Override
    public int getVersionCode() {
        return 0;
    }

    @Override
    public String getViewerGender() {
        return "";
    }

    @Override
    public String getYySDKVer() {
        return "";
    }
}
