/*
 * Runs on the UI thread after a page's video download finishes. It plays the file only if the user
 * is still on the page that asked for it.
 */
package app.guide3;

import androidx.viewpager2.widget.ViewPager2;

import java.io.File;

import app.log.LogFacade;
import runtime.ParamChecks;

public final class VideoReadyTask implements Runnable {
   public final File file;
   public final GuideFragment fragment;
   public final int position;
   public final String filePath;

   @Override
   public final void run() {
      GuideFragment fragment = this.fragment;
      ParamChecks.checkParameter("this$0", fragment);
      String filePath = this.filePath;
      ParamChecks.checkParameter("$filePath", filePath);
      File file = this.file;
      String fileName;
      if (file != null) {
         fileName = file.getName();
      } else {
         // A null file affects only the log line.
         fileName = null;
      }

      int currentPosition = fragment.currentPosition;
      int position = this.position;
      LogFacade.info("GuideAnimationFragment", "downloadVideo success --> " + fileName + ",currentPosition=" + currentPosition + ",position=" + position);
      // Example: a download started at position 1073741826 with 5 videos has index 1, so it plays
      // only if currentPosition is still 1. Otherwise the file stays at filePath, and a later
      // selection of that page finds it and plays it.
      if (fragment.currentPosition == position % fragment.videoList.size()) {
         VideoGuideAdapter adapter = fragment.adapter;
         if (adapter != null) {
            currentPosition = fragment.currentPosition;
            ViewPager2 pager = fragment.viewPager;
            ParamChecks.checkNotNull(pager);
            adapter.playVideo(currentPosition, pager, position, filePath);
         } else {
            ParamChecks.throwUninitialized("videoGuideAdapter");
            throw null;
         }
      }
   }

   public VideoReadyTask(File file, GuideFragment fragment, int position, String filePath) {
      this.file = file;
      this.fragment = fragment;
      this.position = position;
      this.filePath = filePath;
   }
}
