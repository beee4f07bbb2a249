/*
 * Reads and writes one integer preference under a fixed key through the provider's
 * SharedPreferences, returning 0 when the key is absent.
 */
package app.prefs;

import runtime.ParamChecks;

import android.content.SharedPreferences;

import kotlin.reflect.KProperty;

/**
 * 配置代理
 */
public final class PrefDelegate {

    public final PrefsProvider provider;
    public final String key;
    public final int defaultValue;

    /**
     * Accepts an AppPrefs but keeps it only as a PrefsProvider; the default is always 0.
     */
    public PrefDelegate(final AppPrefs provider, final String key) {
        this.provider = provider;
        this.key = key;
        this.defaultValue = 0;
    }

    public final Integer getValue(final AppPrefs thisRef, final KProperty property) {
        ParamChecks.checkProperty("property", property);
        SharedPreferences preferences = this.provider.getPreferences();
        return preferences.getInt(key, defaultValue);
    }

    public final void setValue(final AppPrefs thisRef, final KProperty property, final int value) {
        ParamChecks.checkProperty("property", property);
        // apply() updates memory at once, so the next getValue sees the new value, but writes to
        // disk asynchronously.
        this.provider.getPreferences().edit().putInt(key, value).apply();
    }

}
