/*
 * Runs one of three actions on two untyped arguments, chosen by taskType. Type 0 runs on the UI
 * thread after GuideFetchTask finishes. It builds the fragment's video list and wires up the
 * ViewPager2, or keeps the loading view shown when no data came back. Type 1 passes an image-load
 * error to the loader's callback. Any other type, which GuidePageChangeListener sends as 2 on an
 * executor, runs a video download and then logs its URL. Each branch casts arg1 and arg2 to its
 * own types, so a caller must pair the right objects with the type.
 */
package app.guide3;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import app.module.AppContext;
import download.VideoDownloadTask;
import app.imageloader.ImageCallback;
import app.imageloader.SimpleImageLoader;
import app.log.LogFacade;
import runtime.ParamChecks;
import kotlin.collections.CollectionsKt;
import transform.GuidePageTransformer;

import video.like.wallpaper.data.GuideItemModel;
import video.like.wallpaper.data.GuideListModel;
import video.like.wallpaper.guide.R;

public final class GuideDispatchTask implements Runnable {
   /**
    * Selects the branch in run; arg1 and arg2 must match the casts that branch makes, or run
    * throws ClassCastException.
    */
   public final int taskType;
   public final Object arg1;
   public final Object arg2;

   @Override
   public final void run() {
      int taskType = this.taskType;
      Object arg2 = this.arg2;
      Object arg1 = this.arg1;
      switch(taskType) {
         case 0: {
            GuideListModel guideList = (GuideListModel)arg1;
            GuideFragment fragment = (GuideFragment)arg2;
            ParamChecks.checkParameter("this$0", fragment);
            List<GuideItemModel> guideDataList;
            boolean hasData;
            // A failed fetch arrives from GuideFetchTask as null, so hasData is true only when the
            // model and its item list are both non-null and the list is non-empty.
            if (guideList != null && (guideDataList = guideList.getGuideDataList()) != null
                  && !guideDataList.isEmpty()) {
               hasData = true;
            } else {
               hasData = false;
            }

            if (hasData) {
               View loadingLayout = fragment.loadingLayout;
               if (loadingLayout != null) {
                  loadingLayout.setVisibility(View.GONE);
               }

               int guideSize = guideList.getGuideDataList().size();
               ArrayList videoList = fragment.videoList;
               RecyclerView recyclerView = null;
               // Example: with items A, B, C, D, E the list becomes A, B, D, E, C. A list of three
               // or fewer items is copied unchanged.
               if (guideSize > 3) {
                  ArrayList reordered = new ArrayList();
                  int index = 0;
                  for (GuideItemModel item : guideList.getGuideDataList()) {
                     int next = index + 1;
                     // The counter can only go negative if it wraps past Integer.MAX_VALUE; the
                     // guard aborts instead of indexing with a negative value.
                     if (index < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                     }

                     // the third item is moved to the end of the list
                     if (index != 2) {
                        reordered.add(item);
                     }
                     index = next;
                  }

                  // Appends to the fragment's shared list. The adapter and the page listener both
                  // index this list by pager position modulo its size.
                  videoList.addAll(reordered);
                  videoList.add(guideList.getGuideDataList().get(2));
               } else {
                  videoList.addAll(guideList.getGuideDataList());
               }

               LogFacade.info("GuideAnimationFragment", "videList=" + videoList);
               View rootView = fragment.rootView;
               if (rootView == null) {
                  // rootView is set in onCreateView, so reaching this point without it throws
                  // instead of binding to a missing view.
                  ParamChecks.throwUninitialized("rootView");
                  throw null;
               }

               ViewPager2 pager = rootView.findViewById(R.id.view_pager);
               fragment.viewPager = pager;
               if (pager != null) {
                  // ViewPager2 holds its pages in an internal RecyclerView as child 0. Padding
                  // that view with clipToPadding off lets the neighbouring pages show at the
                  // edges.
                  View child = pager.getChildAt(0);
                  if (child instanceof RecyclerView) {
                     recyclerView = (RecyclerView)child;
                  }

                  if (recyclerView != null) {
                     Context context = AppContext.currentActivity();
                     // Uses the current activity's resources when there is one, otherwise the
                     // application context's.
                     double width = (context == null ? AppContext.getContext() : context).getResources().getDisplayMetrics().widthPixels;
                     // Example: on a 1080 px wide screen, 1080 × 0.18 = 194.4, cast to 194, halved
                     // to 97 px on each side.
                     int padding = (int)(width * 0.18) / 2;
                     recyclerView.setPadding(padding, 0, padding, 0);
                     recyclerView.setClipToPadding(false);
                  }

                  pager.setPageTransformer(new GuidePageTransformer());
                  // The adapter is stored on the fragment before the page callback is registered,
                  // because the callback throws if fragment.adapter is null.
                  pager.setAdapter(fragment.adapter = new VideoGuideAdapter(pager, videoList));
                  GuidePageChangeListener listener = new GuidePageChangeListener(fragment, pager);
                  pager.registerOnPageChangeCallback(listener);
                  // large start index so the pages can be swiped in both directions
                  pager.setCurrentItem(1073741820, false);
               }
            } else {
               View loadingLayout = fragment.loadingLayout;
               if (loadingLayout != null) {
                  // The loading view stays up so a network callback can retry.
                  loadingLayout.setVisibility(View.VISIBLE);
               }
            }
            return;
         }
         case 1: {
            SimpleImageLoader loader = (SimpleImageLoader)arg1;
            Exception error = (Exception)arg2;
            ParamChecks.checkParameter("this$0", loader);
            ParamChecks.checkParameter("$e", error);
            // A loader with no callback drops the error silently.
            ImageCallback callback = loader.params.callback;
            if (callback != null) {
               callback.onError(error);
            }
            return;
         }
         default: {
            VideoDownloadTask task = (VideoDownloadTask)arg1;
            String videoUrl = (String)arg2;
            ParamChecks.checkParameter("$task", task);
            ParamChecks.checkParameter("$videoUrl", videoUrl);
            // The log line is written only after run returns on this executor thread.
            task.run();
            LogFacade.info("GuideRepository", "videoUrl:" + videoUrl + " downloadVideo");
            return;
         }
      }
   }

   public GuideDispatchTask(Object arg1, Object arg2, int taskType) {
      this.taskType = taskType;
      this.arg1 = arg1;
      this.arg2 = arg2;
   }
}
