/*
 * Receives download events for one page's video. On success it switches to the UI thread with a
 * VideoReadyTask that carries the page's position and path. On failure it removes the URL's entry
 * from the shared task map so a later selection can download it again; the other events are
 * ignored.
 */
package app.guide3;

import java.io.File;
import java.util.Map;

import app.util.ThreadUtils;
import download.DownloadListener;
import download.VideoDownloadTask;
import app.log.LogFacade;
import repository.GuideConstants;
import runtime.ParamChecks;

public final class VideoDownloadCallback implements DownloadListener {
   public final GuideFragment fragment;
   public final int position;
   public final String filePath;
   public final String videoUrl;

   @Override
   public final void onFailure(int errCode) {
      String videoUrl = this.videoUrl;
      ParamChecks.checkParameter("videoUrl", videoUrl);
      Map<String, VideoDownloadTask> tasks = GuideConstants.downloadTasks;
      if (tasks.containsKey(videoUrl)) {
         VideoDownloadTask task = tasks.get(videoUrl);
         // Only a running, uncanceled task's entry is removed here; a canceled task's entry was
         // already removed by cancelDownloadVideo.
         if (task != null && !task.canceled && task.running) {
            tasks.remove(videoUrl);
            LogFacade.info("GuideRepository", "videoUrl:" + videoUrl + " onFailed remove from map");
         }
      }

      LogFacade.info("GuideAnimationFragment", "position:" + this.position + " downloadVideo onFailed errCode:" + errCode);
   }

   public VideoDownloadCallback(GuideFragment fragment, int position, String filePath, String videoUrl) {
      this.fragment = fragment;
      this.position = position;
      this.filePath = filePath;
      this.videoUrl = videoUrl;
   }

   @Override
   public final void onStart() {
   }

   @Override
   public final void onSuccess(File file) {
      // VideoReadyTask plays filePath; the File is used only in a log line.
      ThreadUtils.runOnUiThread(new VideoReadyTask(file, this.fragment, this.position, this.filePath));
   }

   @Override
   public final void onProgressChanged() {
   }

   @Override
   public final void onFileSizeKnown() {
   }
}
