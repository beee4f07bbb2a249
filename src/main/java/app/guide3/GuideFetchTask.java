/*
 * Type 0 runs off the UI thread. It posts a JSON request with an app id and region to the
 * hot-wallpaper endpoint and parses the reply into a GuideListModel. It then always hands the
 * result, null on any failure, to GuideDispatchTask type 0 on the UI thread. Any other type just
 * calls the fragment's fetchGuideList again; the fragment's network listener uses this to retry.
 */
package app.guide3;

import android.util.Log;

import app.module.AppContext;
import app.util.ThreadUtils;
import app.lifecycle.PageController;
import app.resource.InstanceProvider;
import app.log.LogFacade;
import http.client.HttpSender;
import app.device2.AppHelper;
import app.core.init.ComponentRegistry;
import repository.GuideConstants;
import runtime.ParamChecks;
import app.service.ServiceLocator;
import v4.FeatureFlags;

import org.json.JSONException;
import org.json.JSONObject;

import video.like.wallpaper.data.GuideListModel;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class GuideFetchTask implements Runnable {
   public final int taskType;
   public final GuideFragment fragment;

   @Override
   public final void run() {
      int taskType = this.taskType;
      GuideFragment fragment = this.fragment;
      switch(taskType) {
         case 0:
            ParamChecks.checkParameter("this$0", fragment);
            GuideListModel guideList = null;

            try {
               Log.d("GuideRepository", "fetchGuideList execute -->");
               JSONObject jsonObject = new JSONObject();

               // A JSONException while filling the fields is only printed, and the request is
               // still sent with whatever fields were set.
               try {
                  jsonObject.put("appid", "YOUR_APP_ID");
                  jsonObject.put("region", AppHelper.getBusinessRegion(AppHelper.getCountryCode(AppContext.getContext())));
               } catch (JSONException e) {
                  e.printStackTrace();
               }

               String json = jsonObject.toString();
               ParamChecks.checkExpression("jsonObject.toString()", json);
               RequestBody body = RequestBody.create(GuideConstants.mediaType, json);
               HttpSender sender = ComponentRegistry.get(HttpSender.class);
               boolean isRelease = FeatureFlags.isRelease;
               String baseUrl = "https://api.service.example";
               // Non-release builds switch to the gray host when the PageController reports index
               // 0; release builds always use the main host.
               if (!isRelease) {
                  PageController controller = ServiceLocator.load(PageController.class);
                  ParamChecks.checkExpression("load(T::class.java)", controller);
                  if (controller.getIndex() == 0) {
                     baseUrl = "https://gray-api.service.example";
                  }
               }

               String url = baseUrl.concat("/welog/task/get_hot_wall_paper_video");
               Response response = sender.postRequest(url, body);
               LogFacade.info("GuideRepository", "fetchGuideList response --> " + response);
               // A null or unsuccessful response leaves guideList null, which the UI branch treats
               // as no data.
               if (response != null && response.isSuccessful()) {
                  ResponseBody responseBody = response.body();
                  String data = null;
                  if (responseBody != null) {
                     // string() reads the whole body into memory; a missing body leaves data null.
                     data = responseBody.string();
                  }

                  LogFacade.info("GuideRepository", "fetchGuideList response.body --> " + data);
                  guideList = InstanceProvider.getInstance().fromJson(data, GuideListModel.class);
               }
            } catch (Exception e) {
               e.printStackTrace();
               LogFacade.error("GuideRepository", "fetchGuideList error", e);
               // Network, I/O and parse failures all collapse to null, so the loading view stays
               // up and a later network event can trigger a retry.
               guideList = null;
            }

            LogFacade.info("GuideAnimationFragment",
                  "guideDataList=" + String.valueOf(guideList != null ? guideList.getGuideDataList() : null));
            // The result goes to the UI thread because GuideDispatchTask type 0 changes views and
            // sets the pager adapter.
            ThreadUtils.runOnUiThread(new GuideDispatchTask(guideList, fragment, 0));
            return;
         default:
            ParamChecks.checkParameter("this$0", fragment);
            // fetchGuideList shows the loading view and queues a new type-0 fetch.
            fragment.fetchGuideList();
      }
   }

   public GuideFetchTask(GuideFragment fragment, int taskType) {
      this.taskType = taskType;
      this.fragment = fragment;
   }
}
