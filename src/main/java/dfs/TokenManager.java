/*
 * Fetches an upload token from a server and keeps it in static fields and in shared preferences.
 * requestToken posts the upload bucket as JSON to the token URL asynchronously and reports the
 * outcome to a TokenCallback. On HTTP 200 it takes the "data" field as the token and records the
 * time. isTokenValid compares that time with the current time to decide whether the token is still
 * usable.
 */
package dfs;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import app.device2.AppHelper;
import app.log.LogFacade;
import app.logupload.FileUploader;
import app.logupload.RetryInterceptor;
import app.logupload.TokenCallback;
import app.upload.UploadRecordManager;

import app.module.AppContext;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenManager
{
  public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json");
  /**
   * These fields are volatile because the OkHttp callback thread writes them and other threads
   * read them.
   */
  public static volatile String token;
  /**
   * -1 means no token has been requested yet.
   */
  public static volatile long tokenTimeMillis = -1L;
  
  public static void requestToken(final TokenCallback callback)
  {
    // In this case the failure is reported at once, on the caller's thread.
    if (!UploadRecordManager.isSdkInitialized())
    {
      callback.onFailure();
      return;
    }
    OkHttpClient okHttpClient = FileUploader.getInstance().client;
    // When the shared uploader has no client, a new one is built with 20 second timeouts and a
    // retry interceptor; it is local to this call and is not kept.
    if (okHttpClient == null)
    {
      LogFacade.warn("DfsTool", "use ok http client in requestTokenFromServer");
      synchronized (new Object())
      {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        clientBuilder.connectTimeout(20000L, unit);
        clientBuilder.readTimeout(20000L, unit);
        clientBuilder.writeTimeout(20000L, unit);
        clientBuilder.addInterceptor(new RetryInterceptor());
        okHttpClient = clientBuilder.build();
      }
    }
    JSONObject requestJson = new JSONObject();
    try
    {
      // A JSON error is only printed, and the request is still sent.
      requestJson.put("bucket", AppHelper.uploadBucket);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, requestJson.toString());
    Request.Builder requestBuilder = new Request.Builder().url(AppHelper.tokenUrl);
    requestBuilder.method("POST", requestBody);
    Request request = requestBuilder.build();
    LogFacade.debug("DfsTool", "begin request token");
    // enqueue returns at once; the callback methods run later on an OkHttp thread.
    okHttpClient.newCall(request).enqueue(new Callback()
    {
      @Override
      public final void onFailure(Call call, IOException e)
      {
        LogFacade.error("DfsTool", "request token failed");
        e.printStackTrace();
        callback.onFailure();
      }
      
      @Override
      public final void onResponse(Call call, Response response)
        throws IOException
      {
        TokenCallback tokenCallback = callback;
        if (response == null)
        {
          LogFacade.error("DfsTool", "request token failed for the response is null");
          tokenCallback.onFailure();
          return;
        }
        int code = response.code();
        ResponseBody responseBody = response.body();
        // Any status other than 200 fails the request without touching the stored token.
        if (code == HttpURLConnection.HTTP_OK)
        {
          String responseText = responseBody.string();
          LogFacade.info("DfsTool", "request success");
          LogFacade.debug("DfsTool", "request token success");
          try
          {
            // A parse failure leaves token and its time as they were and fails the request.
            token = new JSONObject(responseText).getString("data");
          }
          catch (JSONException e)
          {
            e.printStackTrace();
            tokenCallback.onFailure();
            return;
          }
          // The time is taken after parsing, so validity counts from when the response arrived.
          tokenTimeMillis = System.currentTimeMillis();
          String savedToken = token;
          long requestTime = tokenTimeMillis;
          // The token and its time are saved as two separate edits to the upload_file_sdk
          // preferences, and apply writes them asynchronously.
          SharedPreferences preferences = AppContext.getContext().getSharedPreferences("upload_file_sdk", Context.MODE_PRIVATE);
          preferences.edit().putString("key_token", savedToken).apply();
          preferences.edit().putLong("key_token_request_time", requestTime).apply();
          tokenCallback.onSuccess();
        }
        else
        {
          tokenCallback.onFailure();
        }
        // On the 200 path string() has already read the body before it is closed here.
        if (responseBody != null) {
          try
          {
            responseBody.close();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
    });
  }
  
  // A token is considered valid for two hours after it was requested
  public static boolean isTokenValid()
  {
    // Example: a token fetched at time T stays valid until T + 7,200,000 ms; while no token has
    // been set, the null check fails first.
    return (token != null) && (!token.isEmpty()) && (tokenTimeMillis + 7200000L >= System.currentTimeMillis());
  }
}
