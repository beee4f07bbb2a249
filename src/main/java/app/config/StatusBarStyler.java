/*
 * Sets the given window's status bar color to white.
 */
package app.config;

import android.graphics.Color;
import android.view.Window;

/**
 * White status bar, matching the light status bar flag BaseActivity sets next.
 */
public final class StatusBarStyler {

    public static void apply(Window window) {
        window.setStatusBarColor(Color.WHITE);
    }
}
