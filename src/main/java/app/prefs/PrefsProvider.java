/*
 * Supplies the SharedPreferences that PrefDelegate reads and writes through.
 */
package app.prefs;

import android.content.SharedPreferences;

/**
 * 配置获取
 */
public interface PrefsProvider {

    SharedPreferences getPreferences();
}
