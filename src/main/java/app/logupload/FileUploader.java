/*
 * Uploads one file as a multipart POST and turns the HTTP outcome into stat reports and
 * UploadCallback calls. postFile builds the body, picks a client and enqueues the call.
 * PostFileCallback then runs on OkHttp's callback thread: it parses a "url" field from a 200 reply
 * and deletes the file on success, and otherwise reports a failure code through UploadReporter. A
 * 401 can hand the call to TokenManager, whose PostFileRetry posts again once with a fresh token.
 * ClientHolder lazily builds the shared default client and, from it, an upload client with longer
 * timeouts, each under its own lock.
 */
package app.logupload;

import dfs.TokenManager;

import app.guide.PathBuilder;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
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
 * Process-wide singleton obtained through getInstance; client, when set, takes priority over the
 * lazily built upload client.
 */
public final class FileUploader {
    public static FileUploader instance;
    public final ClientHolder clientHolder = new ClientHolder();
    /**
     * Read once per postFile; volatile, so a client set on another thread is seen here without
     * locking.
     */
    public volatile OkHttpClient client;

    /**
     * The token travels as an "Authorization" form part, not as a request header. When retryOnAuth
     * is true, a 401 triggers one token refresh and retry.
     */
    public final void postFile(int channel, String url, File file, String token, long triggerTime, int retryTime, boolean retryOnAuth, String customInfo, UploadCallback callback) {
        // Time-based hex string used only inside the extra "Content-Type" form field below; the
        // body's real boundary is the UUID built a few lines down.
        String hexString = Long.toHexString(System.currentTimeMillis());
        MediaType fileType = MediaType.get("multipart/form-data");
        // Checked before RequestBody.create touches the file, so a null file fails on the caller's
        // thread with this message instead of inside the call.
        if (file == null) {
            throw new NullPointerException("file == null");
        }
        RequestBody fileBody = RequestBody.create(fileType, file);
        // Separates the parts in the body; a random UUID makes a clash with the file's bytes
        // unlikely.
        String boundary = UUID.randomUUID().toString();
        ArrayList<MultipartBody.Part> parts = new ArrayList<>();
        // Part order is fixed: the Authorization token first, then the file under field name
        // "file" with its own name, then the extra fields.
        parts.add(MultipartBody.Part.createFormData("Authorization", null, RequestBody.create(null, token)));
        parts.add(MultipartBody.Part.createFormData("file", file.getName(), fileBody));
        MediaType formType = MultipartBody.FORM;
        HashMap<String, String> formFields = new HashMap<>();
        // Sent as an ordinary form part named "Content-Type", not as the request header; OkHttp
        // sets the real header itself from the builder's type and boundary.
        formFields.put("Content-Type", "multipart/form-data; boundary=" + hexString);
        if (!formFields.isEmpty()) {
            for (String name : formFields.keySet()) {
                // Headers.of trims the values and rejects nulls.
                Headers headers = Headers.of("Content-Disposition", "form-data; name=\"" + name + "\"");
                // Part.create refuses headers that hold Content-Type or Content-Length, so only
                // Content-Disposition is set and the field name travels inside it.
                parts.add(MultipartBody.Part.create(headers, RequestBody.create(null, formFields.get(name))));
            }
        }
        // build() throws when there is no part.
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder(boundary).setType(formType);
        for (MultipartBody.Part part : parts) {
            bodyBuilder.addPart(part);
        }
        MultipartBody multipartBody = bodyBuilder.build();
        Request.Builder requestBuilder = new Request.Builder().url(url);
        // A File body is read when the request is written, so the file must stay at its path until
        // the call completes.
        requestBuilder.method("POST", multipartBody);
        Request request = requestBuilder.build();
        OkHttpClient okHttpClient = this.client;
        // Fallback when no client was set: the shared upload client, built once.
        if (okHttpClient == null) {
            LogFacade.warn("HttpManager", "use ok http client in postFileToDfs");
            ClientHolder clientHolder = this.clientHolder;
            // Double-checked under uploadLock so concurrent first uploads build one client;
            // createClient takes clientLock inside, so keep the order uploadLock then clientLock
            // to avoid deadlock.
            synchronized (clientHolder.uploadLock) {
                if (clientHolder.uploadClient == null) {
                    // newBuilder keeps the default client's 20 s connect timeout, its
                    // RetryInterceptor and its connection pool; only the timeouts below change.
                    OkHttpClient.Builder uploadBuilder = clientHolder.createClient().newBuilder();
                    // Read may wait 300000 ms, five minutes, for the reply to a large body; write
                    // gets 45000 ms, 45 s.
                    uploadBuilder.readTimeout(300000L, TimeUnit.MILLISECONDS);
                    uploadBuilder.writeTimeout(45000L, TimeUnit.MILLISECONDS);
                    clientHolder.uploadClient = uploadBuilder.build();
                }
                okHttpClient = clientHolder.uploadClient;
            }
        }
        // Asynchronous, so postFile returns at once; the token is not kept in the callback, so a
        // retry must fetch a new one from TokenManager.
        okHttpClient.newCall(request).enqueue(new FileUploader.PostFileCallback(this, channel, url, file, triggerTime, retryTime, retryOnAuth, customInfo, callback));
    }

    /**
     * Carries every postFile argument except the token, so PostFileRetry can repeat the upload
     * with the same channel, file, counts and callback.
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
        /**
         * Passed unchanged into the stat reports; this class never lowers it.
         */
        public final int retryTime;

        public PostFileCallback(FileUploader uploader, int channel, String url, File file, long triggerTime, int retryTime, boolean retryOnAuth, String customInfo, UploadCallback callback) {
            this.uploader = uploader;
            this.channel = channel;
            this.url = url;
            this.file = file;
            this.triggerTime = triggerTime;
            this.retryTime = retryTime;
            this.retryOnAuth = retryOnAuth;
            this.customInfo = customInfo;
            this.callback = callback;
        }

        @Override
        public final void onResponse(Call call, Response response) throws IOException {
            LogFacade.debug("HttpManager", "postFileToDfs onResponse : " + response.toString());
            ResponseBody responseBody = response.body();
            // Reads the whole body once; a missing body becomes "", which then fails JSON parsing
            // in the 200 branch.
            String bodyText = responseBody != null ? responseBody.string() : "";
            UploadCallback uploadCallback = this.callback;
            File file = this.file;
            String message = response.message();
            int code = response.code();
            if (code == HttpURLConnection.HTTP_OK) {
                String fileUrl = "";
                try {
                    // Throws JSONException when the body is not a JSON object or has no "url";
                    // fileUrl then stays "" and the empty-url branch reports code 14, as does a
                    // body of {"url":""}.
                    String parsedUrl = new JSONObject(bodyText).getString("url");
                    LogFacade.debug("HttpManager", "the fileUrl is " + parsedUrl);
                    fileUrl = parsedUrl;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!fileUrl.isEmpty()) {
                    LogFacade.debug("HttpManager", "success, and the upload file is " + file.getAbsolutePath());
                    UploadReporter uploadReporter = UploadReporter.getInstance();
                    // Size is read before the file is deleted at the end of this branch, so the
                    // report carries the real length.
                    String fileSize = String.valueOf(file.length());
                    uploadReporter.getClass();
                    int channel = this.channel;
                    long triggerTime = this.triggerTime;
                    int retryTime = this.retryTime;
                    LogFacade.debug("UploadFileReporterV2", "reportUploadFileSuccess = uploadChannel:" + channel + " responseCode:0 uploadTriggerTime:" + triggerTime + " fileSize:" + fileSize + " fileUrl:" + fileUrl + " retryTime:" + retryTime);
                    if (UploadReporter.listener != null) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("channel", String.valueOf(channel));
                        // Success reports use response code "0"; failure reports use the codes
                        // chosen by callers of UploadReporter.reportFailure.
                        params.put("response_code", "0");
                        params.put("error_message", "");
                        params.put("upload_trigger_time", String.valueOf(triggerTime));
                        params.put("upload_file_size", fileSize);
                        params.put("file_url", fileUrl);
                        params.put("retry_time", String.valueOf(retryTime));
                        String customInfo = this.customInfo;
                        if (customInfo != null && !customInfo.isEmpty()) {
                            params.put("custom_info", customInfo);
                        }
                        ((PathBuilder) UploadReporter.listener).getClass();
                        StatManager.getStatClient().reportDefer("05842090", params);
                    }
                    // Only the success path deletes the file; no failure path in this class does,
                    // so wrappers such as UploadRecordCallback can record its path for another
                    // try.
                    file.delete();
                    if (uploadCallback != null) {
                        uploadCallback.onSuccess(code, message);
                    }
                } else {
                    LogFacade.error("HttpManager", "post file failed: fileUrl is empty");
                    UploadReporter uploadReporter = UploadReporter.getInstance();
                    int channel = this.channel;
                    long triggerTime = this.triggerTime;
                    String fileSize = String.valueOf(file.length());
                    int retryTime = this.retryTime;
                    String customInfo = this.customInfo;
                    uploadReporter.getClass();
                    // Code 14 marks a 200 reply without a usable url; the callback still receives
                    // the HTTP status, so it sees a failure with code 200.
                    UploadReporter.reportFailure(channel, 14, "the file url is empty", triggerTime, fileSize, retryTime, customInfo);
                    if (uploadCallback != null) {
                        uploadCallback.onFailure(code, message, null);
                    }
                }
            } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // Refreshes the token and re-posts through PostFileRetry; returning here means the
                // callback hears only the outcome of that second attempt, which runs with
                // retryOnAuth false.
                if (this.retryOnAuth) {
                    TokenManager.requestToken(new PostFileRetry(this));
                    return;
                } else {
                    UploadReporter uploadReporter = UploadReporter.getInstance();
                    int channel = this.channel;
                    String statusMessage = response.message();
                    long triggerTime = this.triggerTime;
                    String fileSize = String.valueOf(file.length());
                    int retryTime = this.retryTime;
                    String customInfo = this.customInfo;
                    uploadReporter.getClass();
                    // Adds 10000 to the HTTP status, so a 401 is reported as 10401 and a 500 as
                    // 10500.
                    UploadReporter.reportFailure(channel, code + 10000, statusMessage, triggerTime, fileSize, retryTime, customInfo);
                    if (uploadCallback != null) {
                        uploadCallback.onFailure(code, message, null);
                    }
                }
            } else {
                LogFacade.error("HttpManager", "post file failed: " + message);
                UploadReporter uploadReporter = UploadReporter.getInstance();
                int channel = this.channel;
                String statusMessage = response.message();
                long triggerTime = this.triggerTime;
                String fileSize = String.valueOf(file.length());
                int retryTime = this.retryTime;
                String customInfo = this.customInfo;
                uploadReporter.getClass();
                UploadReporter.reportFailure(channel, code + 10000, statusMessage, triggerTime, fileSize, retryTime, customInfo);
                if (uploadCallback != null) {
                    uploadCallback.onFailure(code, message, null);
                }
            }
            // Close failures are only printed and never reach the callback.
            if (responseBody != null) {
                try {
                    responseBody.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Called when the client gives no HTTP response at all, such as a connection or timeout
         * error.
         */
        @Override
        public final void onFailure(Call call, IOException e) {
            LogFacade.error("HttpManager", "postFileToDfs onFailure : " + e.getMessage());
            // UnknownHostException, or any message containing lowercase "dns", is reported as a
            // name-resolution failure with code 13; every other error is 10. A null message skips
            // the text test.
            if ((e instanceof UnknownHostException) || (e.getMessage() != null && e.getMessage().contains("dns"))) {
                UploadReporter uploadReporter = UploadReporter.getInstance();
                int channel = this.channel;
                String errorMessage = e.getClass().getName() + ":" + e.getMessage();
                long triggerTime = this.triggerTime;
                String fileSize = String.valueOf(this.file.length());
                int retryTime = this.retryTime;
                String customInfo = this.customInfo;
                uploadReporter.getClass();
                UploadReporter.reportFailure(channel, 13, errorMessage, triggerTime, fileSize, retryTime, customInfo);
            } else {
                UploadReporter uploadReporter = UploadReporter.getInstance();
                int channel = this.channel;
                String errorMessage = e.getClass().getName() + ":" + e.getMessage();
                long triggerTime = this.triggerTime;
                String fileSize = String.valueOf(this.file.length());
                int retryTime = this.retryTime;
                String customInfo = this.customInfo;
                uploadReporter.getClass();
                UploadReporter.reportFailure(channel, 10, errorMessage, triggerTime, fileSize, retryTime, customInfo);
            }
            UploadCallback uploadCallback = this.callback;
            if (uploadCallback != null) {
                // The callback gets 10 in both cases, so only the stat report tells DNS failures
                // apart.
                uploadCallback.onFailure(10, e.getMessage(), e);
            }
        }
    }

    /**
     * Holds the two shared clients; each is created at most once under its own lock and never
     * replaced.
     */
    public static final class ClientHolder {
        public OkHttpClient defaultClient;
        public final Object clientLock = new Object();
        public final Object uploadLock = new Object();
        public OkHttpClient uploadClient;

        /**
         * Default client: 20 s connect, read and write timeouts, and a RetryInterceptor that
         * repeats a failed call once.
         */
        public final OkHttpClient createClient() {
            synchronized (this.clientLock) {
                if (this.defaultClient == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(20000L, TimeUnit.MILLISECONDS);
                    builder.readTimeout(20000L, TimeUnit.MILLISECONDS);
                    builder.writeTimeout(20000L, TimeUnit.MILLISECONDS);
                    builder.addInterceptor(new RetryInterceptor());
                    this.defaultClient = builder.build();
                }
                return this.defaultClient;
            }
        }
    }

    /**
     * Static synchronized already locks FileUploader.class, the same monitor as the inner block,
     * so the singleton is created once across threads.
     */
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
