/*
 * Uploads stat event records over HTTP with OkHttp and decides which events may be uploaded at
 * all. sendEnabled screens an event by step, by per-uri blacklist patterns and by an optional
 * caller filter. send chooses a URL from the record's pack type, gzips and AES-encrypts the data,
 * tags the request with the record key and enqueues it. It reports every outcome to the
 * SendCallback. The OkHttpClient comes from a DnsResolver created on the first send or cancel and
 * is then shared, so cancel can find the calls that send started by their tags.
 */
package stat.http;

import runtime.ParamChecks;

import android.net.NetworkInfo;
import android.util.Log;
import android.util.LruCache;
import android.util.SparseArray;

import app.crypto.AesCipher;
import app.core.telephony.ConfigCache;
import app.core.telephony.NetworkUtils;
import app.device2.AppHelper;
import app.event.EventRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import logging.LogPrinter;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.parcel.MarshallException;

import sg.bigo.sdk.stat.config.Config;
import sg.bigo.sdk.stat.sender.SendCallback;
import sg.bigo.sdk.stat.sender.Sender;
import sg.bigo.sdk.stat.StatClient;

public class HttpSender implements Sender {
    /**
     * Optional caller hook that takes the uri and event id. A false answer rejects an event that
     * passed the other checks; a null hook or a null answer lets it through.
     */
    public final Function2<Integer, String, Boolean> eventFilter;
    public final HttpSenderBuilder builder;
    /**
     * Default upload URL, also used for PB records when pbUrl is empty.
     */
    public final String yyUrl;
    public final String pbUrl;
    /**
     * Created lazily by send or cancel from a DnsResolver, then reused for every later request, so
     * cancel sees the same dispatcher that send used.
     */
    public OkHttpClient client;

    /**
     * Keeps the DnsResolver whose client is in use, so a later call can take that client instead
     * of building another.
     */
    public DnsResolver resolver;

    public HttpSender(HttpSenderBuilder builder) {
        this.builder = builder;
        this.yyUrl = builder.yyUrl;
        this.pbUrl = builder.pbUrl;
        this.eventFilter = (Function2<Integer, String, Boolean>) builder.eventFilter;
        this.client = null;
        new ConcurrentHashMap();
    }

    /**
     * Decides whether one event may be uploaded at the given step. STEP_2 applies the per-uri
     * blacklist, and STEP_3 and STEP_6 always refuse. Any event still allowed is then passed to
     * eventFilter. Blacklist entries are either exact ids or ids containing '*' wildcards.
     */
    @Override
    public final boolean sendEnabled(int step, SparseArray<Set<String>> eventBlackList, int uri, String eventId) {
        ParamChecks.checkNotNullParameter("eventId", eventId);

        boolean toSend = true;
        if (step == STEP_2) {
            if (eventBlackList != null) {
                Set<String> set = eventBlackList.get(uri);
                if (set != null) {
                    // When the uri has a blacklist, an empty event id is refused outright, before
                    // any pattern is tried.
                    if (eventId.length() == 0) {
                        toSend = false;
                    } else {
                        for (String pattern : set) {
                            ParamChecks.checkNotNullParameter("uriEventIdPatternStr", pattern);
                            // A pattern without '*' needs an exact match, and the first match ends
                            // the scan.
                            if (!pattern.contains("*")) {
                                if (ParamChecks.areEqual(eventId, pattern)) {
                                    toSend = false;
                                    break;
                                }
                            } else {
                                // Compiled wildcard patterns are kept in the shared ConfigCache
                                // LRU, keyed by the raw pattern, so each pattern is compiled once
                                // until it is evicted.
                                LruCache<String, Pattern> cache = ConfigCache.cache;
                                if (cache.get(pattern) == null) {
                                    String regex;
                                    if (pattern.contains("*")) {
                                        // Each '*' stands for any run of digits, including none.
                                        // For example, "12*" becomes "12[0-9]*?", which matches
                                        // "12" and "1234" but not "12a", because matches() needs
                                        // the whole id to fit.
                                        regex = pattern.replace("*", "[0-9]*?");
                                    } else {
                                        regex = pattern;
                                    }
                                    cache.put(pattern, Pattern.compile(regex));
                                }
                                // The pattern is read back from the cache rather than held in a
                                // local. If it was evicted in between, the lookup gives null and
                                // the event counts as not matched.
                                Pattern compiledPattern = cache.get(pattern);
                                boolean result;
                                if (compiledPattern != null) {
                                    result = compiledPattern.matcher(eventId).matches();
                                } else {
                                    result = false;
                                }
                                if (result) {
                                    toSend = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // These steps never send, whatever the blacklist decided.
        if (step == STEP_3 || step == STEP_6) {
            toSend = false;
        }

        // The filter runs only for events that are still allowed, so it can turn a yes into a no
        // but never the reverse.
        if (toSend) {
            Function2<Integer, String, Boolean> filter = this.eventFilter;
            boolean support = true;
            if (filter != null) {
                Boolean allowed = filter.invoke(uri, eventId);
                if (allowed != null) {
                    support = allowed.booleanValue();
                }
            }
            if (support) {
                toSend = true;
            } else {
                toSend = false;
            }
        }

        return toSend;
    }

    /**
     * Builds one compressed, encrypted POST for the record and enqueues it. The outcome always
     * reaches sendCallback: early failures report right away, and everything else reports from
     * OkHttp's callback. Early failures use MarshallException code 3 for no network and code 5 for
     * an empty URL, with -1 as the size.
     */
    @Override
    public final void send(Config config, final EventRecord record, final SendCallback sendCallback) {
        ParamChecks.checkNotNullParameter("config", config);
        ParamChecks.checkNotNullParameter("dataCache", record);
        ParamChecks.checkNotNullParameter("callback", sendCallback);
        // When skipNetworkCheck is off, a missing or disconnected network fails the record before
        // any request is built.
        if (!NetworkUtils.skipNetworkCheck) {
            NetworkInfo info = NetworkUtils.getNetworkInfo(NetworkUtils.appContext, true);
            if (info == null || !info.isConnected()) {
                sendCallback.onFailed(getType(), record, -1L, new MarshallException(3, "Network unavailable"));
                return;
            }
        }

        String url;
        // PB records go to pbUrl only when it is non-empty. Every other record, and PB records
        // when pbUrl is empty, go to yyUrl.
        if (!ParamChecks.areEqual(record.packType, "PB") || this.pbUrl.length() <= 0) {
            url = this.yyUrl;
        } else {
            url = this.pbUrl;
        }

        boolean urlEmpty;

        if (url.length() == 0) {
            urlEmpty = true;
        } else {
            urlEmpty = false;
        }


        if (urlEmpty) {
            sendCallback.onFailed(getType(), record, -1L, new MarshallException(5, "Url is empty, original url: " + url + ", fixed url: " + url));
            return;
        }

        boolean isMaxPriority;
        // Records at or above MAX_PRIORITY are logged at INFO; the others only at DEBUG, together
        // with their target URL.
        if (record.priority >= StatClient.MAX_PRIORITY) {
            isMaxPriority = true;
        } else {
            isMaxPriority = false;
        }

        if (isMaxPriority) {
            if (AppHelper.logLevel <= Log.INFO) {
                LogPrinter logger = AppHelper.statLogger;
                String message = getType() + " Sending MAX_P: " + record;
                if (logger != null) {
                    logger.info(message);
                } else {
                    Log.i("StatClient", message);
                }
            }
        } else if (AppHelper.logLevel <= Log.DEBUG) {
            LogPrinter logger = AppHelper.statLogger;
            String message = getType() + " Sending: " + record + " to " + url;
            if (logger != null) {
                logger.debug(message);
            } else {
                Log.d("StatClient", message);
            }
        }

        MediaType mediaType = HttpConstants.MEDIA_TYPE_TEXT;
        byte[] data = record.data;
        // The record key becomes the request tag, which cancel later matches against.
        String tag = record.key();

        ParamChecks.checkNotNullParameter("data", data);
        ParamChecks.checkNotNullParameter("tag", tag);
        Request.Builder builder = new Request.Builder();
        builder.tag(tag);

        byte[] compressedData;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            Throwable failure = null;
            try {
                gZIPOutputStream.write(data);
            } catch (Throwable e) {
                failure = e;
                throw e;
            } finally {
                // closeFinally closes the gzip stream, which writes its trailer, so toByteArray
                // must come after it or the output would be cut short. A failure in write is
                // rethrown after the stream is closed.
                CloseableKt.closeFinally(gZIPOutputStream, failure);
            }
            compressedData = byteArrayOutputStream.toByteArray();
        } catch (IOException unused) {
            compressedData = null;
        }

        if (compressedData != null) {
            builder.addHeader("Content-Encoding", "gzip");
        }

        byte[] dataToSend = data;
        if (compressedData != null) {
            dataToSend = compressedData;
        }
        // data-len holds the length before encryption padding. For example, 100 raw bytes gzipped
        // to 70 give data-len 70, while the encrypted body is 80 bytes.
        String length = String.valueOf(dataToSend.length);
        builder.addHeader("data-len", length);

        // encrypt
        byte[] encryptedData = null;
        AesCipher encryptor = HttpConstants.encryptor;
        if (compressedData != null) {
            try {
                // Each sending thread encrypts with its own Cipher, since one keeps state between
                // calls and uploads run on several threads at once.
                Cipher cipher = (Cipher) AesCipher.threadCipher.get();
                SecretKeySpec secretKeySpec = new SecretKeySpec(encryptor.key, "AES");
                byte[] key = encryptor.key;
                byte[] bytes = new byte[key.length];
                System.arraycopy(key, 0, bytes, 0, key.length);
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(bytes));
                // pad to the 16-byte block size
                int remainder = compressedData.length % 16;
                if (remainder != 0) {
                    // The extra bytes are zeros. For a 70-byte input, 70 % 16 = 6, so the new
                    // array is 70 + 16 - 6 = 80 bytes. A length already divisible by 16 is left as
                    // is.
                    byte[] newBytes = new byte[(compressedData.length + 16) - remainder];
                    System.arraycopy(compressedData, 0, newBytes, 0, compressedData.length);
                    compressedData = newBytes;
                }
                encryptedData = cipher.doFinal(compressedData);
            } catch (Throwable e) {
                // Any encryption failure is printed and leaves encryptedData null, so the
                // compressed bytes are sent without the encrypt flag.
                e.printStackTrace();
            }
        }

        boolean encodeResult = false;
        if (encryptedData != null) {
            encodeResult = true;
        }

        String httpUrl = url;
        // encrypt=1 is added only when encryption succeeded. If the URL cannot be parsed, it is
        // used unchanged.
        if (!(url.length() == 0) && encodeResult) {
            HttpUrl parsedUrl = null;

            parsedUrl = HttpUrl.parse(url);

            if (parsedUrl != null) {
                HttpUrl.Builder newBuilder = parsedUrl.newBuilder();

                newBuilder.addQueryParameter("encrypt", "1");

                httpUrl = newBuilder.build().toString();
                ParamChecks.checkNotNullExpressionValue("httpUrl.newBuilder().add\u2026              .toString()", httpUrl);
            }
        }

        builder.url(httpUrl);
        if (encryptedData != null) {
            dataToSend = encryptedData;
        }
        int bodyLength = dataToSend.length;
        long byteCount = dataToSend.length;
        long offset = 0L;
        long count = bodyLength;
        if ((offset | count) < 0L || offset > byteCount || byteCount - offset < count) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // The body is the encrypted bytes when present, otherwise the compressed or raw bytes, and
        // it is always sent as text/plain.
        builder.method("POST", RequestBody.create(mediaType, dataToSend));
        final Request request = builder.build();

        // The first use builds the DnsResolver and takes its OkHttpClient; later sends reuse the
        // stored client.
        if (client == null) {
            if (resolver == null) {//第一次
                DnsResolver dnsResolver = new DnsResolver(this.builder);
                resolver = dnsResolver;
                client = dnsResolver.client;
            } else {
                OkHttpClient okHttpClient = resolver.client;
                if (okHttpClient != null) {
                    client = okHttpClient;
                } else {
                    DnsResolver dnsResolver = new DnsResolver(this.builder);
                    resolver = dnsResolver;
                    client = dnsResolver.client;
                }
            }
        }

        OkHttpClient okHttpClient = client;

        // enqueue returns at once, and the callback below runs on an OkHttp dispatcher thread.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public final void onResponse(Call call, Response response) throws IOException {
                ParamChecks.checkNotNullParameter("call", call);
                ParamChecks.checkNotNullParameter("response", response);
                // Closing first releases the connection. Code and message are still readable
                // afterwards because they do not come from the body.
                response.close();
                int code = response.code();
                // Both 200 and 400 report success. Any other status fails with code 2 and the
                // server's status message.
                if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_BAD_REQUEST) {
                    String type = HttpSender.this.getType();
                    String message = response.message();
                    ParamChecks.checkNotNullExpressionValue("message", message);
                    sendCallback.onFailed(type, record, -1L, new MarshallException(2, message));
                } else {
                    String type = HttpSender.this.getType();
                    RequestBody body = request.body();
                    // The reported size is the request body length, meaning the bytes actually
                    // posted after compression, padding and encryption.
                    sendCallback.onSuccess(type, record, -1L, body != null ? body.contentLength() : 0L);
                }
            }

            @Override
            public final void onFailure(Call call, IOException e) {
                ParamChecks.checkNotNullParameter("call", call);
                ParamChecks.checkNotNullParameter("e", e);
                // Network errors, timeouts and calls aborted by cancel all arrive here as an
                // IOException.
                sendCallback.onFailed(HttpSender.this.getType(), record, -1L, e);
            }
        });
    }

    /**
     * Aborts every queued or running request whose tag equals the key of one of the records. Each
     * aborted call then reports through onFailure of its own send callback. An empty list returns
     * before the client is touched.
     */
    @Override
    public final void cancel(List<EventRecord> records) {
        ParamChecks.checkNotNullParameter("eventCaches", records);
        if (records.isEmpty()) {
            return;
        }
        final ArrayList tags = new ArrayList(records.size());
        for (EventRecord eventRecord : records) {
            tags.add(eventRecord.key());
        }
        // Uses the same lazy client setup as send, so a cancel that comes before any send still
        // has a dispatcher to inspect.
        if (this.client == null) {
            if (this.resolver == null) {//第一次
                DnsResolver dnsResolver = new DnsResolver(this.builder);
                this.resolver = dnsResolver;
                this.client = dnsResolver.client;
            } else {
                OkHttpClient okHttpClient = this.resolver.client;
                if (okHttpClient != null) {
                    this.client = okHttpClient;
                } else {
                    DnsResolver dnsResolver = new DnsResolver(this.builder);
                    this.resolver = dnsResolver;
                    this.client = dnsResolver.client;
                }
            }
        }
        final OkHttpClient okHttpClient = this.client;
        try {
            // cancel queued calls
            Dispatcher dispatcher = okHttpClient.dispatcher();
            // Queued and running calls are checked separately, because the dispatcher keeps them
            // in two lists.
            List<Call> queuedCalls = dispatcher.queuedCalls();
            ParamChecks.checkNotNullExpressionValue("dispatcher.queuedCalls()", queuedCalls);
            for (Call call : queuedCalls) {
                if (tags.contains(call.request().tag())) {
                    call.cancel();
                }
            }

            // cancel running calls
            List<Call> runningCalls = dispatcher.runningCalls();
            ParamChecks.checkNotNullExpressionValue("dispatcher.runningCalls()", runningCalls);
            for (Call call : runningCalls) {
                if (tags.contains(call.request().tag())) {
                    call.cancel();
                }
            }
            // The message is built inside invoke, so its counts reflect the dispatcher after the
            // cancellations, and the string is produced only when logWarning calls it.
            final class CancelLogMessage implements Function0<String> {
                @Override
                public final String invoke() {
                    StringBuilder sb = new StringBuilder();
                    sb.append(HttpSender.this.getType()).append(" Sender Canceled ").append(tags.size()).append(" requests, queued: ");
                    Dispatcher dispatcher = okHttpClient.dispatcher();
                    int queuedSize = dispatcher.queuedCallsCount();

                    return sb.append(queuedSize).append(", running: ").append(dispatcher.runningCallsCount()).toString();
                }
            }
            AppHelper.logWarning(new CancelLogMessage());
        } catch (Throwable e) {
            // Any failure while cancelling is logged at error level, regardless of logLevel.
            LogPrinter logger = AppHelper.statLogger;
            String message = getType() + " Sender Canceled " + tags.size() + " requests error: " + e;
            if (logger != null) {
                logger.error(message);
            } else {
                Log.e("StatClient", message);
            }
        }
    }

    @Override
    public String getType() {
        // Sender type name passed to every callback and written into every log line from this
        // sender.
        return "HTTP";
    }

    @Override
    public final String toString() {
        return this.builder.toString();
    }

    /**
     * Settings read by HttpSender when it is constructed and by DnsResolver when it is created
     * lazily. Changes to dns or eventFilter made after that point do not reach an existing sender
     * or client.
     */
    public static final class HttpSenderBuilder {
        public String yyUrl = "";
        public final String pbUrl = "";

        /**
         * Handed to HttpSender as eventFilter.
         */
        public Function2<? super Integer, ? super String, Boolean> eventFilter;
        public final int maxRetryTimes = 3;

        /**
         * Custom resolver that FallbackDns tries first; null means lookups start at the system
         * resolver.
         */
        public Dns dns;

        public HttpSenderBuilder() {
        }

        @Override
        public final String toString() {
            return "HttpSender(YYUrl=" + this.yyUrl + ", PBUrl=" + this.pbUrl + ", Interceptors=null, MaxRetryTimes=" + this.maxRetryTimes + ", EventListener=null, HttpDns=" + this.dns + ", BackupAddressIp=null, BackupHostJson=null)";
        }
    }
}
