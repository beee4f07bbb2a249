/*
 * Shows the guide videos in a ViewPager2 that scrolls endlessly. onCreateView stores the root
 * view, and onViewCreated then starts the first fetch and registers a network listener. While the
 * loading view is still shown, that listener refetches whenever the network comes back;
 * onDestroyView unregisters it. The public fields hold state shared with GuideDispatchTask,
 * GuidePageChangeListener, VideoDownloadCallback and VideoReadyTask, while onPause and onResume
 * pause and restart the current player.
 */
package app.guide3;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.Map;

import app.module.AppContext;
import app.common.BroadcastHelper;
import app.util.ThreadUtils;
import download.VideoDownloadTask;
import func.Mapper;
import app.log.LogFacade;
import network.NetworkStatusUtil;
import repository.GuideConstants;
import runtime.ParamChecks;

import sg.bigo.core.task.AppExecutors;

import kotlin.Unit;
import okhttp3.Call;

import video.like.wallpaper.data.GuideItemModel;
import video.like.wallpaper.guide.R;

public final class GuideFragment extends Fragment {
   public ViewPager2 viewPager;
   public LinearLayout loadingLayout;
   public VideoGuideAdapter adapter;
   public View rootView;
   /**
    * List index of the shown page, the pager position modulo videoList's size; it also indexes
    * adapter.players.
    */
   public int currentPosition;
   /**
    * Set by onPageSelected and cleared when a drag starts; while set, the idle state does not
    * restart the old player.
    */
   public boolean isSettling;
   /**
    * Makes the first onResume a no-op; later resumes restart the current player.
    */
   public boolean firstResume = true;
   /**
    * Set when a drag starts. Cleared once the idle report is sent.
    */
   public boolean resumePlayback;
   /**
    * Starts at the pager's initial item so that the first selection is not read as a move in
    * either direction.
    */
   public int lastPosition = 1073741820;
   /**
    * Filled once by GuideDispatchTask with GuideItemModel entries, in the order the pager shows
    * them.
    */
   public final ArrayList videoList = new ArrayList();

   /**
    * Finds the list index of the page just left and cancels its download if one is running.
    * Example with size 5: moving forward from index 0 gives prePos 4, and moving back from index 4
    * gives prePos 0.
    */
   public static final void cancelDownloadVideo(GuideFragment fragment, int size, boolean isDirectionNext) {
      int prePos;
      if (isDirectionNext) {
         prePos = fragment.currentPosition;
         if (prePos == 0) {
            prePos = size - 1;
         } else {
            prePos--;
         }
      } else {
         prePos = fragment.currentPosition;
         if (prePos == size - 1) {
            prePos = 0;
         } else {
            prePos++;
         }
      }

      String videoUrl = ((GuideItemModel)fragment.videoList.get(prePos)).getVideoUrl();
      ParamChecks.checkParameter("videoUrl", videoUrl);
      Map<String, VideoDownloadTask> tasks = GuideConstants.downloadTasks;
      if (tasks.containsKey(videoUrl)) {
         VideoDownloadTask task = tasks.get(videoUrl);
         // Only a running, uncanceled task is stopped and removed; entries in any other state stay
         // in the map.
         if (task != null && !task.canceled && task.running) {
            VideoDownloadTask runningTask = tasks.get(videoUrl);
            if (runningTask != null) {
               Log.d("VideoDownloadTask", "stop");
               // The cancel flag and the OkHttp call cancel are set together under the task's
               // monitor.
               synchronized (runningTask) {
                  runningTask.canceled = true;
                  Call call = runningTask.call;
                  if (call != null && !call.isCanceled()) {
                     runningTask.call.cancel();
                  }
               }
            }

            tasks.remove(videoUrl);
            LogFacade.info("GuideRepository", "videoUrl:" + videoUrl + " cancelDownloadVideo");
         }
      }

      LogFacade.info("GuideAnimationFragment", "prePos:" + prePos + " cancelDownloadVideo");
   }

   public final void pauseVideo() {
      VideoGuideAdapter adapter = this.adapter;
      if (adapter != null) {
         try {
            // players is indexed by list position. A bad index or a player in the wrong state is
            // caught and only logged.
            MediaPlayer player = adapter.players[this.currentPosition];
            if (player != null && player.isPlaying()) {
               player.pause();
               LogFacade.info("GuideAnimationFragment", "player pause()");
            }
         } catch (Exception e) {
            LogFacade.info("GuideAnimationFragment", "pause() exception " + e);
         }

      }
   }

   public final void resumeVideo() {
      if (this.firstResume) {
         this.firstResume = false;
      } else {
         VideoGuideAdapter adapter = this.adapter;
         if (adapter != null) {
            try {
               MediaPlayer player = adapter.players[this.currentPosition];
               if (player != null && !player.isPlaying()) {
                  player.start();
                  LogFacade.info("GuideAnimationFragment", "player resume");
               }
            } catch (Exception e) {
               LogFacade.info("GuideAnimationFragment", "resume() exception " + e);
            }
         }

      }
   }

   @Override
   public final void onDestroyView() {
      super.onDestroyView();
      NetworkStatusUtil.listener = null;

      try {
         // API 21 and above use a NetworkCallback, older versions a BroadcastReceiver. Whichever
         // applies is unregistered and its static reference cleared, and failures are only logged.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager.NetworkCallback networkCallback = NetworkStatusUtil.networkCallback;
            if (networkCallback != null) {
               ((ConnectivityManager)AppContext.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
            }

            NetworkStatusUtil.networkCallback = null;
         } else {
            BroadcastReceiver receiver = NetworkStatusUtil.receiver;
            if (receiver != null) {
               BroadcastHelper.unregisterReceiver(receiver);
            }

            NetworkStatusUtil.receiver = null;
         }
      } catch (Exception e) {
         LogFacade.error("NetworkStatusUtil", "failed to unregisterNetworkReceiver", e);
      }

   }

   @Override
   public final void onViewCreated(View view, Bundle savedInstanceState) {
      ParamChecks.checkParameter("view", view);
      super.onViewCreated(view, savedInstanceState);
      // onViewCreated runs after onCreateView, so rootView is already set when fetchGuideList
      // needs it.
      this.fetchGuideList();
      NetworkListener listener = new NetworkListener();
      NetworkStatusUtil.listener = listener;
      NetworkStatusUtil.registerNetworkReceiver();
   }

   public final void fetchGuideList() {
      View rootView = this.rootView;
      if (rootView == null) {
         ParamChecks.throwUninitialized("rootView");
         throw null;
      }

      // The loading view is looked up on each fetch and cached for GuideDispatchTask and the
      // network listener.
      LinearLayout loading = rootView.findViewById(R.id.loading_ll);
      this.loadingLayout = loading;
      if (loading != null) {
         loading.setVisibility(View.VISIBLE);
      }

      // The network request runs on the app executor so the UI thread is not blocked.
      AppExecutors.get().execute(3, new GuideFetchTask(this, 0));
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      ParamChecks.checkParameter("inflater", inflater);
      LogFacade.info("GuideAnimationFragment", "onCreateView -->");
      View view = inflater.inflate(R.layout.fragment_guide, container, false);
      ParamChecks.checkExpression("inflater.inflate(R.layou\u2026_guide, container, false)", view);
      this.rootView = view;
      return view;
   }

   @Override
   public final void onPause() {
      super.onPause();
      this.pauseVideo();
   }

   @Override
   public final void onResume() {
      super.onResume();
      this.resumeVideo();
   }

   private final class NetworkListener implements Mapper {
      @Override
      public final Object apply(Object value) {
         boolean isNetworkAvailable = (Boolean)value;
         Log.d("GuideAnimationFragment", "NetworkAvailable callback -->");
         // Only a network-available event can trigger a refetch. The type-1 task calls
         // fetchGuideList, which starts a new type-0 fetch.
         if (isNetworkAvailable) {
            GuideFragment fragment = GuideFragment.this;
            View loading = fragment.loadingLayout;
            // reload the list only while the loading view is still shown
            if (loading != null && loading.getVisibility() == View.VISIBLE) {
               ThreadUtils.post(new GuideFetchTask(fragment, 1));
            }
         }

         return Unit.INSTANCE;
      }
   }
}
