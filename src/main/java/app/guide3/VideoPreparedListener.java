/*
 * Starts a page's video as soon as its MediaPlayer is prepared: muted, with the page's cover
 * fading out.
 */
package app.guide3;

import android.media.MediaPlayer;

import app.log.LogFacade;
import runtime.ParamChecks;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
   public final VideoGuideAdapter adapter;
   public final int position;

   @Override
   public final void onPrepared(MediaPlayer player) {
      VideoGuideAdapter adapter = this.adapter;
      ParamChecks.checkParameter("this$0", adapter);
      // Zero volume on both channels, so every guide video plays muted.
      player.setVolume(0.0F, 0.0F);
      int position = this.position;
      adapter.showCoverFade(position);
      player.start();
      LogFacade.info("VideoGuideAdapter", "pos:" + position + ",start");
   }

   public VideoPreparedListener(VideoGuideAdapter adapter, int position) {
      this.adapter = adapter;
      this.position = position;
   }
}
