/*
 * Surface listener for one guide slot's TextureView. When the surface becomes available, it
 * attaches the surface to the adapter's media player for that slot. It then resolves the slot's
 * cached video file and stores that file's path in the adapter. Playback starts only for slot 0,
 * and only when the file exists and the adapter's autoPlay flag is still set. Any slot-0 surface
 * clears autoPlay afterwards, whether or not it played, so later slot-0 surfaces never start
 * playback automatically. The other surface callbacks only null-check their argument.
 */
package app.guide3;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;
import android.view.TextureView;

import java.io.File;
import java.util.List;

import app.log.LogFacade;
import runtime.ParamChecks;
import video.like.wallpaper.data.GuideItemModel;

public final class SurfaceReadyListener implements TextureView.SurfaceTextureListener {
    public final int adapterPosition;
    public final VideoGuideAdapter adapter;
    public final int pos;

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        boolean needAutoPlay;
        ParamChecks.checkNotNull("p0", surfaceTexture);
        int pos = this.pos;
        LogFacade.info("VideoGuideAdapter", "onSurfaceTextureAvailable(),pos:" + pos);
        VideoGuideAdapter adapter = this.adapter;
        // players is indexed by the slot pos, not the adapter position; a slot with no player
        // simply skips surface attachment.
        MediaPlayer player = adapter.players[pos];
        if (player != null) {
            player.setSurface(new Surface(surfaceTexture));
        }

        boolean isEmpty = adapter.guideList.isEmpty();
        List<GuideItemModel> guideList = adapter.guideList;
        if (!isEmpty) {
            // The list is non-empty here, and pos is assumed to be a valid index into it.
            String videoFileName = VideoGuideAdapter.getVideoFileName(guideList.get(pos));
            // An empty file name means there is no cache entry to check, so autoplay is ruled out.
            boolean fileValid = videoFileName.length() > 0;
            if (fileValid) {
                File file = new File(VideoGuideAdapter.getCacheFilePath(videoFileName));
                String absolutePath = file.getAbsolutePath();
                ParamChecks.checkNotNullExpressionValue("file.absolutePath", absolutePath);
                // currentPath is written before the existence check, so it holds this slot's path
                // even when the file is missing.
                adapter.currentPath = absolutePath;
                needAutoPlay = file.exists();
            } else {
                needAutoPlay = false;
            }
        } else {
            needAutoPlay = false;
        }

        // All three must hold: the cached file exists, autoPlay is still set, and this is slot 0.
        if (needAutoPlay && adapter.autoPlay && this.pos == 0) {
            String currentPath = adapter.currentPath;
            int adapterPosition = this.adapterPosition;
            adapter.playVideo(this.pos, adapter.pager, adapterPosition, currentPath);
            LogFacade.info("VideoGuideAdapter", "onSurfaceTextureAvailable() pos:" + pos + ", play");
        }

        if (pos == 0) {
            adapter.autoPlay = false;
        }
    }

    /**
     * Parameter order differs from field order: the first int is pos and the last is adapterPosition.
     */
    public SurfaceReadyListener(int pos, VideoGuideAdapter adapter, int adapterPosition) {
        this.pos = pos;
        this.adapter = adapter;
        this.adapterPosition = adapterPosition;
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        ParamChecks.checkNotNull("p0", surfaceTexture);
        // Returning true lets the TextureView release the SurfaceTexture after it is destroyed.
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        ParamChecks.checkNotNull("p0", surfaceTexture);
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        ParamChecks.checkNotNull("p0", surfaceTexture);
    }
}
