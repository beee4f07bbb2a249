/*
 * Restarts video playback on the wallpaper engine whenever a MediaPlayer reports completion, so
 * the video loops.
 */
package app.listener;

import android.media.MediaPlayer;

import wallpaper.service.LikeeWallPaperService;

public final class CompletionHandler implements MediaPlayer.OnCompletionListener {
    public final LikeeWallPaperService.WallPaperEngine owner;

    public CompletionHandler(LikeeWallPaperService.WallPaperEngine owner) {
        this.owner = owner;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        // The completed player argument is ignored; the engine decides how to resume.
        owner.resumeVideo();
    }
}
