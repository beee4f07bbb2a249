/*
 * Reports readiness as whether the wallpaper service's static running flag is set.
 */
package app.listener;

import app.lifecycle.ReadinessCheck;

import wallpaper.service.LikeeWallPaperService;

public final class ReadinessChecker implements ReadinessCheck {

    @Override
    public boolean isReady() {
        return LikeeWallPaperService.isRunning;
    }
}
