/*
 * Opens the app's private preferences file once at construction and returns that same
 * SharedPreferences object on every getPreferences call.
 */
package app.prefs;

import runtime.ParamChecks;

import android.content.Context;
import android.content.SharedPreferences;

import app.module.AppContext;

/**
 * 默认配置
 */
public class DefaultPrefsProvider implements PrefsProvider {

    public final SharedPreferences preferences;

    /**
     * Creates a default prefs provider.
     */
    public DefaultPrefsProvider() {
        // MODE_PRIVATE keeps the file readable and writable only by this app.
        SharedPreferences sharedPreferences = AppContext.getContext().getSharedPreferences("PrefFile_App", Context.MODE_PRIVATE);
        ParamChecks.checkResult("getContext().getSharedPr\u2026e\", Context.MODE_PRIVATE)", sharedPreferences);
        this.preferences = sharedPreferences;
    }

    @Override
    public final SharedPreferences getPreferences() {
        return preferences;
    }
}
