package app.logupload;

import android.content.Context;

import app.module.AppContext;

import dfs.TokenManager;

import app.guide.PathBuilder;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.log.LogFacade;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import app.stat2.StatManager;

/**
 * Sends files as a multipart POST and reports the outcome through UploadReporter and the caller's
 * callback.
 */
public final class FileUploader {
    public static FileUploader instance;
    public final ClientHolder clientHolder = new ClientHolder();
    public volatile OkHttpClient client;

    /**
     * The token in str2 travels as an "Authorization" form part, not as a request header. When z
     * is true, a 401 triggers one token refresh and retry.
     */
    public final void postFile(int i9, String str, File file, String str2, long j, int i10, boolean z, String str3, UploadCallback uploadCallback) {
        String hexString = Long.toHexString(System.currentTimeMillis());
        MediaType fileType = MediaType.get("multipart/form-data");
        // Fails before the body or request is built.
        if (file == null) {
            throw new NullPointerException("file == null");
        }
        RequestBody fileBody = RequestBody.create(fileType, file);
        String boundary = UUID.randomUUID().toString();
        ArrayList<MultipartBody.Part> parts = new ArrayList<>();
        parts.add(MultipartBody.Part.createFormData("Authorization", null, RequestBody.create(null, str2)));
        parts.add(MultipartBody.Part.createFormData("file", file.getName(), fileBody));
        MediaType formType = MultipartBody.FORM;
        // Each map entry becomes an extra form-data part named after its key, with the value as
        // the part body.
        HashMap hashMap = new HashMap();
        hashMap.put("Content-Type", "multipart/form-data; boundary=" + hexString);
        if (!hashMap.isEmpty()) {
            for (String str5 : (Set<String>) hashMap.keySet()) {
                // Headers.of trims the values and rejects nulls.
                Headers headers = Headers.of("Content-Disposition", "form-data; name=\"" + str5 + "\"");
                parts.add(MultipartBody.Part.create(headers, RequestBody.create(null, (String) hashMap.get(str5))));
            }
        }
        // build() throws when there is no part.
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder(boundary).setType(formType);
        for (MultipartBody.Part part : parts) {
            bodyBuilder.addPart(part);
        }
        MultipartBody multipartBody = bodyBuilder.build();
        Request.Builder builder2 = new Request.Builder().url(str);
        builder2.method("POST", multipartBody);
        Request build = builder2.build();
        // The shared client is used if one has been set. Otherwise an upload client is built once,
        // under uploadLock, and reused afterwards.
        OkHttpClient okHttpClient = this.client;
        if (okHttpClient == null) {
            LogFacade.warn("HttpManager", "use ok http client in postFileToDfs");
            ClientHolder clientHolder = this.clientHolder;
            synchronized (clientHolder.uploadLock) {
                if (clientHolder.uploadClient == null) {
                    OkHttpClient.Builder builder3 = clientHolder.createClient().newBuilder();
                    // The default client's 20000 ms settings are raised here to 300000 ms (5 min)
                    // and 45000 ms (45 s) for large files.
                    builder3.readTimeout(300000L, TimeUnit.MILLISECONDS);
                    builder3.writeTimeout(45000L, TimeUnit.MILLISECONDS);
                    clientHolder.uploadClient = builder3.build();
                }
                okHttpClient = clientHolder.uploadClient;
            }
        }
        // The callback stores every argument so that PostFileRetry can repeat the same upload.
        okHttpClient.newCall(build).enqueue(new FileUploader.PostFileCallback(this, i9, str, file, j, i10, z, str3, uploadCallback));
    }

    /**
     * Turns an HTTP result into a report code and a callback. The file is deleted only on a
     * confirmed success.
     */
    public final class PostFileCallback implements Callback {
        public final UploadCallback callback;
        public final int channel;
        public final String customInfo;
        public final File file;
        public final FileUploader uploader;
        public final long triggerTime;
        public final boolean retryOnAuth;
        public final String url;
        public final int retryTime;

        public PostFileCallback(FileUploader uploader, int i9, String str, File file, long j, int i10, boolean z, String str2, UploadCallback uploadCallback) {
            this.uploader = uploader;
            this.channel = i9;
            this.url = str;
            this.file = file;
            this.triggerTime = j;
            this.retryTime = i10;
            this.retryOnAuth = z;
            this.customInfo = str2;
            this.callback = uploadCallback;
        }

        /**
         * Only a 200 response whose JSON body has a non-empty "url" counts as success.
         */
        @Override
        public final void onResponse(Call call, Response response) throws IOException {
            LogFacade.debug("HttpManager", "postFileToDfs onResponse : " + response.toString());
            ResponseBody responseBody = response.body();
            // The body is read once here. A missing body becomes "", which then fails JSON
            // parsing.
            String string = responseBody != null ? responseBody.string() : "";
            UploadCallback uploadCallback = this.callback;
            File file = this.file;
            String str = response.message();
            int i9 = response.code();
            if (i9 == 200) {
                String str2 = "";
                try {
                    String string2 = new JSONObject(string).getString("url");
                    LogFacade.debug("HttpManager", "the fileUrl is " + string2);
                    str2 = string2;
                } catch (JSONException e10) {
                    e10.printStackTrace();
                }
                // Unparsable JSON or a missing "url" leaves this empty and leads to report code
                // 14.
                if (!str2.isEmpty()) {
                    LogFacade.debug("HttpManager", "success, and the upload file is " + file.getAbsolutePath());
                    UploadReporter uploadReporter = UploadReporter.getInstance();
                    String valueOf = String.valueOf(file.length());
                    uploadReporter.getClass();
                    int i10 = this.channel;
                    long j = this.triggerTime;
                    int i11 = this.retryTime;
                    LogFacade.debug("UploadFileReporterV2", "reportUploadFileSuccess = uploadChannel:" + i10 + " responseCode:0 uploadTriggerTime:" + j + " fileSize:" + valueOf + " fileUrl:" + str2 + " retryTime:" + i11);
                    if (UploadReporter.listener != null) {
                        HashMap<String, String> hashMap = new HashMap<>();
                        hashMap.put("channel", String.valueOf(i10));
                        hashMap.put("response_code", "0");
                        hashMap.put("error_message", "");
                        hashMap.put("upload_trigger_time", String.valueOf(j));
                        hashMap.put("upload_file_size", valueOf);
                        hashMap.put("file_url", str2);
                        hashMap.put("retry_time", String.valueOf(i11));
                        String str3 = this.customInfo;
                        if (str3 != null && !str3.isEmpty()) {
                            hashMap.put("custom_info", str3);
                        }
                        ((PathBuilder) UploadReporter.listener).getClass();
                        StatManager.getStatClient().reportDefer("05842090", hashMap);
                    }
                    file.delete();
                    if (uploadCallback != null) {
                        uploadCallback.onSuccess(i9, str);
                    }
                } else {
                    LogFacade.error("HttpManager", "post file failed: fileUrl is empty");
                    UploadReporter uploadReporter2 = UploadReporter.getInstance();
                    int i12 = this.channel;
                    long j10 = this.triggerTime;
                    String valueOf2 = String.valueOf(file.length());
                    int i13 = this.retryTime;
                    String str3 = this.customInfo;
                    uploadReporter2.getClass();
                    UploadReporter.reportFailure(i12, 14, "the file url is empty", j10, valueOf2, i13, str3);
                    if (uploadCallback != null) {
                        uploadCallback.onFailure(i9, str, null);
                    }
                }
            } else if (i9 == 401) {
                // Returns early; the retry reports its own outcome later.
                if (this.retryOnAuth) {
                    TokenManager.requestToken(new PostFileRetry(this));
                    return;
                } else {
                    UploadReporter uploadReporter3 = UploadReporter.getInstance();
                    int i14 = this.channel;
                    String str4 = response.message();
                    long j11 = this.triggerTime;
                    String valueOf3 = String.valueOf(file.length());
                    int i15 = this.retryTime;
                    String str5 = this.customInfo;
                    uploadReporter3.getClass();
                    // HTTP statuses are reported with 10000 added, for example 500 becomes 10500.
                    // The callback receives the raw status.
                    UploadReporter.reportFailure(i14, i9 + 10000, str4, j11, valueOf3, i15, str5);
                    if (uploadCallback != null) {
                        uploadCallback.onFailure(i9, str, null);
                    }
                }
            } else {
                LogFacade.error("HttpManager", "post file failed: " + str);
                UploadReporter uploadReporter4 = UploadReporter.getInstance();
                int i16 = this.channel;
                String str6 = response.message();
                long j12 = this.triggerTime;
                String valueOf4 = String.valueOf(file.length());
                int i17 = this.retryTime;
                String str7 = this.customInfo;
                uploadReporter4.getClass();
                UploadReporter.reportFailure(i16, i9 + 10000, str6, j12, valueOf4, i17, str7);
                if (uploadCallback != null) {
                    uploadCallback.onFailure(i9, str, null);
                }
            }
            // A failure while closing is printed and does not reach the caller.
            if (responseBody != null) {
                try {
                    responseBody.close();
                } catch (Exception e11) {
                    e11.printStackTrace();
                }
            }
        }

        /**
         * Transport failure. UnknownHostException, or any message containing "dns", is reported as
         * 13; everything else is reported as 10.
         */
        @Override
        public final void onFailure(Call call, IOException iOException) {
            LogFacade.error("HttpManager", "postFileToDfs onFailure : " + iOException.getMessage());
            if ((iOException instanceof UnknownHostException) || (iOException.getMessage() != null && iOException.getMessage().contains("dns"))) {
                UploadReporter uploadReporter = UploadReporter.getInstance();
                int i9 = this.channel;
                String str = iOException.getClass().getName() + ":" + iOException.getMessage();
                long j = this.triggerTime;
                String valueOf = String.valueOf(this.file.length());
                int i10 = this.retryTime;
                String str2 = this.customInfo;
                uploadReporter.getClass();
                UploadReporter.reportFailure(i9, 13, str, j, valueOf, i10, str2);
            } else {
                UploadReporter uploadReporter2 = UploadReporter.getInstance();
                int i11 = this.channel;
                String str3 = iOException.getClass().getName() + ":" + iOException.getMessage();
                long j10 = this.triggerTime;
                String valueOf2 = String.valueOf(this.file.length());
                int i12 = this.retryTime;
                String str4 = this.customInfo;
                uploadReporter2.getClass();
                UploadReporter.reportFailure(i11, 10, str3, j10, valueOf2, i12, str4);
            }
            UploadCallback uploadCallback = this.callback;
            if (uploadCallback != null) {
                // The callback always receives code 10 here, whichever report code was used.
                uploadCallback.onFailure(10, iOException.getMessage(), iOException);
            }
        }
    }

    /**
     * Both clients are created lazily, each guarded by its own lock.
     */
    public static final class ClientHolder {
        public OkHttpClient defaultClient;
        public final Object clientLock = new Object();
        public final Object uploadLock = new Object();
        public OkHttpClient uploadClient;

        /**
         * Built once: 20000 ms for all three timeouts, plus RetryInterceptor. Later calls return
         * the same instance.
         */
        public final OkHttpClient createClient() {
            synchronized (this.clientLock) {
                if (this.defaultClient == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(20000L, TimeUnit.MILLISECONDS);
                    builder.readTimeout(20000L, TimeUnit.MILLISECONDS);
                    builder.writeTimeout(20000L, TimeUnit.MILLISECONDS);
                    Context context = AppContext.context;
                    builder.addInterceptor(new RetryInterceptor());
                    this.defaultClient = builder.build();
                }
                return this.defaultClient;
            }
        }
    }

    public static synchronized FileUploader getInstance() {
        FileUploader fileUploader;
        synchronized (FileUploader.class) {
            if (instance == null) {
                instance = new FileUploader();
            }
            fileUploader = instance;
        }
        return fileUploader;
    }
}
