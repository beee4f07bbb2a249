/*
 * Links the pager's scroll and selection events to playback and downloads. onPageSelected maps the
 * endless pager position to a list index and plays the cached file if there is one. Otherwise it
 * starts a download keyed by URL and cancels the download of the page just left.
 * onPageScrollStateChanged pauses on drag and restarts the same player on idle only when no page
 * was selected, then sends one report per drag. The fragment's isSettling, resumePlayback and
 * currentPosition carry state between these two callbacks in the order drag, select, idle.
 */
package app.guide3;

import android.media.MediaPlayer;

import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import app.report.VideoLoadReporter;
import download.VideoDownloadTask;
import repository.GuideConstants;
import runtime.ParamChecks;

import sg.bigo.core.task.AppExecutors;

import video.like.wallpaper.data.GuideItemModel;

public final class GuidePageChangeListener extends ViewPager2.OnPageChangeCallback {
   public final GuideFragment fragment;
   public final ViewPager2 pager;

   @Override
   public final void onPageScrollStateChanged(int state) {
      GuideFragment fragment = this.fragment;
      // A drag pauses the current video and shows its cover. It also clears isSettling and marks
      // that playback should resume when the pager goes idle.
      if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
         VideoGuideAdapter adapter = fragment.adapter;
         if (adapter == null) {
            ParamChecks.throwUninitialized("videoGuideAdapter");
            throw null;
         }

         // Players are indexed by list index, not by the raw pager position.
         MediaPlayer player = adapter.players[fragment.currentPosition];
         if (player != null) {
            player.pause();
         }

         adapter = fragment.adapter;
         if (adapter == null) {
            ParamChecks.throwUninitialized("videoGuideAdapter");
            throw null;
         }

         adapter.showCover(fragment.currentPosition);
         fragment.isSettling = false;
         fragment.resumePlayback = true;
      }

      // onPageSelected sets isSettling when a page is selected, so going idle restarts the old player only when no
      // new page was picked. A new page starts through playVideo.
      if (state == ViewPager2.SCROLL_STATE_IDLE && !fragment.isSettling) {
         VideoGuideAdapter adapter = fragment.adapter;
         if (adapter == null) {
            ParamChecks.throwUninitialized("videoGuideAdapter");
            throw null;
         }

         MediaPlayer player = adapter.players[fragment.currentPosition];
         if (player != null && !player.isPlaying()) {
            adapter = fragment.adapter;
            if (adapter == null) {
               ParamChecks.throwUninitialized("videoGuideAdapter");
               throw null;
            }

            // The cover fades out before the same player restarts.
            adapter.showCoverFade(fragment.currentPosition);
            adapter = fragment.adapter;
            if (adapter == null) {
               ParamChecks.throwUninitialized("videoGuideAdapter");
               throw null;
            }

            MediaPlayer currentPlayer = adapter.players[fragment.currentPosition];
            if (currentPlayer != null) {
               currentPlayer.start();
            }
         }

         // The report is sent once for each drag, not on every idle state.
         if (fragment.resumePlayback) {
            fragment.resumePlayback = false;
            (new VideoLoadReporter(6)).report();
         }
      }

   }

   @Override
   public final void onPageSelected(int position) {
      GuideFragment fragment = this.fragment;
      // Setting this first stops a following idle state from restarting the previous page's player.
      fragment.isSettling = true;
      ArrayList videoList = fragment.videoList;
      if (!videoList.isEmpty()) {
         int size = videoList.size();
         // Example: position 1073741823 with 5 videos gives index 3, because 1073741820 is a
         // multiple of 5.
         int index = fragment.currentPosition = position % size;
         if (fragment.adapter == null) {
            ParamChecks.throwUninitialized("videoGuideAdapter");
            throw null;
         }

         String fileName = VideoGuideAdapter.getVideoFileName((GuideItemModel)videoList.get(index));
         // An item with an empty file name is neither played nor downloaded.
         if (fileName.length() > 0) {
            if (fragment.adapter == null) {
               ParamChecks.throwUninitialized("videoGuideAdapter");
               throw null;
            }

            String cacheFilePath = VideoGuideAdapter.getCacheFilePath(fileName);
            File file = new File(cacheFilePath);
            if (!file.exists()) {
               String absolutePath = file.getAbsolutePath();
               ParamChecks.checkExpression("file.absolutePath", absolutePath);
               String videoUrl = ((GuideItemModel)videoList.get(fragment.currentPosition)).getVideoUrl();
               // The callback keeps the raw pager position, so VideoReadyTask can check whether
               // the user is still on this page when the download ends.
               VideoDownloadCallback callback = new VideoDownloadCallback(fragment, position, absolutePath, videoUrl);
               ParamChecks.checkParameter("videoUrl", videoUrl);
               Map<String, VideoDownloadTask> tasks = GuideConstants.downloadTasks;
               // The URL-keyed map stops a second download of the same video; entries are removed
               // on cancel and on failure.
               if (!tasks.containsKey(videoUrl)) {
                  VideoDownloadTask task = new VideoDownloadTask(videoUrl, absolutePath, callback);
                  tasks.put(videoUrl, task);
                  // The download runs on the executor through GuideDispatchTask's default branch.
                  AppExecutors.get().execute(2, new GuideDispatchTask(task, videoUrl, 2));
               }

               int lastPosition = fragment.lastPosition;
               // Comparing raw positions gives the swipe direction. Example: 1073741820 to
               // 1073741821 is forward, so the page at currentPosition − 1 has its download
               // cancelled.
               if (lastPosition > position) {
                  GuideFragment.cancelDownloadVideo(fragment, size, false);
               } else if (lastPosition < position) {
                  GuideFragment.cancelDownloadVideo(fragment, size, true);
               }

               fragment.lastPosition = position;
               return;
            }

            VideoGuideAdapter adapter = fragment.adapter;
            if (adapter == null) {
               ParamChecks.throwUninitialized("videoGuideAdapter");
               throw null;
            }

            int currentPosition = fragment.currentPosition;
            String absolutePath = file.getAbsolutePath();
            ParamChecks.checkExpression("file.absolutePath", absolutePath);
            // The adapter gets the list index, the raw position and the cached file's path.
            adapter.playVideo(currentPosition, this.pager, position, absolutePath);
         }
      }
   }

   public GuidePageChangeListener(GuideFragment fragment, ViewPager2 pager) {
      this.fragment = fragment;
      this.pager = pager;
   }
}
