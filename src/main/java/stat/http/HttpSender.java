package stat.http;

import a1.g;
import a1.h_2;

import android.net.NetworkInfo;
import android.util.Log;
import android.util.SparseArray;

import app.crypto.AesCipher;
import app.core.telephony.ConfigCache;
import app.core.telephony.NetworkUtils;
import app.device2.AppHelper;
import app.event.EventRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import log.LogPrinter;

import m1.Call;
import m1.Callback;
import m1.Dispatcher;
import m1.Dns;
import m1.HttpUrl;
import m1.MediaType;
import m1.OkHttpClient;
import m1.RealCall;
import m1.Request;
import m1.RequestBody;
import m1.Response;
import m1.a0_2;

import marshal.MarshallException;

import s0.b_2;

import sg.bigo.sdk.stat.config.Config;
import sg.bigo.sdk.stat.sender.SendCallback;
import sg.bigo.sdk.stat.sender.Sender;

import func.a_2;
import func.p_2;

public class HttpSender implements Sender {
    public final p_2<Integer, String, Boolean> eventFilter;
    public final HttpSenderBuilder builder;
    public final String yyUrl;
    public final String pbUrl;
    public OkHttpClient client;

    public DnsResolver resolver;

    public HttpSender(HttpSenderBuilder builder) {
        this.builder = builder;
        this.yyUrl = builder.yyUrl;
        this.pbUrl = builder.pbUrl;
        this.eventFilter = (p_2<Integer, String, Boolean>) builder.eventFilter;
        this.client = null;
        new ConcurrentHashMap();
    }

    @Override
    public final boolean sendEnabled(int net, SparseArray<Set<String>> eventBlackList, int uri, String eventId) {
        g.g("eventId", eventId);

        boolean toSend = true;
        if (net == 2) {
            if (eventBlackList != null) {
                Set<String> set = eventBlackList.get(uri);
                if (set != null) {
                    if (eventId.length() == 0) {
                        toSend = false;
                    } else {
                        for (String pattern : set) {
                            g.g("uriEventIdPatternStr", pattern);
                            if (!i1.h_2.A0(pattern, "*")) {
                                if (g.a(eventId, pattern)) {
                                    toSend = false;
                                    break;
                                }
                            } else {
                                f.d_2<String, i1.c_2> cache = ConfigCache.cache;
                                if (cache.a(pattern) == null) {
                                    String regex;
                                    if (i1.h_2.A0(pattern, "*")) {
                                        regex = i1.f_2.y0(pattern, "*", "[0-9]*?");
                                    } else {
                                        regex = pattern;
                                    }
                                    cache.b(pattern, new i1.c_2(regex));
                                }
                                i1.c_2 compiledPattern = cache.a(pattern);
                                boolean result;
                                if (compiledPattern != null) {
                                    result = compiledPattern.b.matcher(eventId).matches();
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

        if (net == 3 || net == 6) {
            toSend = false;
        }

        if (toSend) {
            p_2<Integer, String, Boolean> filter = this.eventFilter;
            boolean support = true;
            if (filter != null) {
                Boolean invoke = filter.b(uri, eventId);
                if (invoke != null) {
                    support = invoke.booleanValue();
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

    @Override
    public final void send(Config config, final EventRecord record, final SendCallback sendCallback) {
        g.g("config", config);
        g.g("dataCache", record);
        g.g("callback", sendCallback);
        if (!NetworkUtils.skipNetworkCheck) {
            NetworkInfo info = NetworkUtils.getNetworkInfo(NetworkUtils.context, true);
            if (info == null || !info.isConnected()) {
                sendCallback.onFailed(getType(), record, -1L, new MarshallException(3, "Network unavailable"));
                return;
            }
        }

        String url;
        if (!g.a(record.packType, "PB") || this.pbUrl.length() <= 0) {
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
        if (record.priority >= 100) {
            isMaxPriority = true;
        } else {
            isMaxPriority = false;
        }

        if (isMaxPriority) {
            if (AppHelper.logLevel <= 4) {
                LogPrinter logger = AppHelper.statLogger;
                String message = getType() + " Sending MAX_P: " + record;
                if (logger != null) {
                    logger.info(message);
                } else {
                    Log.i("StatClient", message);
                }
            }
        } else if (AppHelper.logLevel <= 3) {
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
        String tag = record.key();

        g.g("data", data);
        g.g("tag", tag);
        Request.Builder builder = new Request.Builder();
        if (builder.tags.isEmpty()) {
            builder.tags = new LinkedHashMap();
        }
        builder.tags.put(Object.class, Object.class.cast(tag));

        byte[] compressedData;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            Throwable th = null;
            try {
                gZIPOutputStream.write(data);
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
            } catch (Throwable th2) {
                th = th2;
                throw th2;
            } finally {
                d3.c_2.A(gZIPOutputStream, th);
            }
            compressedData = byteArrayOutputStream.toByteArray();
        } catch (IOException unused) {
            compressedData = null;
        }

        if (compressedData != null) {
            builder.headers.c("Content-Encoding", "gzip");
        }

        byte[] dataToSend = data;
        if (compressedData != null) {
            dataToSend = compressedData;
        }
        String length = String.valueOf(dataToSend.length);
        builder.headers.c("data-len", length);

        // encrypt
        byte[] encryptedData = null;
        AesCipher encryptor = HttpConstants.encryptor;
        if (compressedData != null) {
            try {
                if (AesCipher.cipher == null) {
                    AesCipher.cipher = (Cipher) AesCipher.threadCipher.get();
                    SecretKeySpec secretKeySpec = new SecretKeySpec(encryptor.key, "AES");
                    Cipher cipher2 = AesCipher.cipher;
                    byte[] key = encryptor.key;
                    byte[] bytes = new byte[key.length];
                    System.arraycopy(key, 0, bytes, 0, key.length);
                    cipher2.init(1, secretKeySpec, new IvParameterSpec(bytes));
                }
                Cipher cipher = AesCipher.cipher;
                // pad to the 16-byte block size
                int remainder = compressedData.length % 16;
                if (remainder != 0) {
                    byte[] newBytes = new byte[(compressedData.length + 16) - remainder];
                    System.arraycopy(compressedData, 0, newBytes, 0, compressedData.length);
                    compressedData = newBytes;
                }
                encryptedData = cipher.doFinal(compressedData);
            } catch (Throwable th3) {
                th3.printStackTrace();
            }
        }

        boolean encodeResult = false;
        if (encryptedData != null) {
            encodeResult = true;
        }

        String httpUrl = url;
        if (!(url.length() == 0) && encodeResult) {
            HttpUrl parse = null;

            try {
                HttpUrl.Builder urlBuilder = new HttpUrl.Builder();
                urlBuilder.parse(null, url);
                parse = urlBuilder.a();
            } catch (IllegalArgumentException unused) {
            }

            if (parse != null) {
                HttpUrl.Builder newBuilder = parse.newBuilder();

                if (newBuilder.g == null) {
                    newBuilder.g = new ArrayList<>();
                }
                newBuilder.g.add(HttpUrl.canonicalize("encrypt", " !\"#$&'(),/:;<=>?@[]\\^`{|}~", false, false, true, true));
                newBuilder.g.add(HttpUrl.canonicalize("1", " !\"#$&'(),/:;<=>?@[]\\^`{|}~", false, false, true, true));

                httpUrl = newBuilder.a().h;
                g.b("httpUrl.newBuilder().add\u2026              .toString()", httpUrl);
            }
        }

        String intentKey = httpUrl;
        builder.d(intentKey);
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
        builder.method("POST", new a0_2(bodyLength, mediaType, dataToSend));
        final Request request = builder.a();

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

        RealCall.newRealCall(okHttpClient, request, false).enqueue(new Callback() {
            @Override
            public final void onResponse(RealCall call, Response response) throws IOException {
                g.g("call", call);
                g.g("response", response);
                response.close();
                int code = response.code;
                if (code != 200 && code != 400) {
                    String type = HttpSender.this.getType();
                    String message = response.message;
                    g.b("message", message);
                    sendCallback.onFailed(type, record, -1L, new MarshallException(2, message));
                } else {
                    String type = HttpSender.this.getType();
                    RequestBody body = request.body;
                    sendCallback.onSuccess(type, record, -1L, body != null ? body.a() : 0L);
                }
            }

            @Override
            public final void onFailure(RealCall call, IOException e) {
                g.g("call", call);
                g.g("e", e);
                sendCallback.onFailed(HttpSender.this.getType(), record, -1L, e);
            }
        });
    }

    @Override
    public final void cancel(List<EventRecord> list) {
        g.g("eventCaches", list);
        if (list.isEmpty()) {
            return;
        }
        Iterable iterable = (Iterable) list;
        final ArrayList arrayList = new ArrayList(b_2.v0(iterable));
        for (EventRecord eventRecord : list) {
            arrayList.add(eventRecord.key());
        }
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
            Dispatcher dispatcher = okHttpClient.dispatcher;
            List<Call> queuedCalls = dispatcher.queuedCalls();
            g.b("dispatcher.queuedCalls()", queuedCalls);
            for (Call call : queuedCalls) {
                if (arrayList.contains(call.request().b())) {
                    call.cancel();
                }
            }

            // cancel running calls
            List<Call> runningCalls = dispatcher.runningCalls();
            g.b("dispatcher.runningCalls()", runningCalls);
            for (Call call : runningCalls) {
                if (arrayList.contains(call.request().b())) {
                    call.cancel();
                }
            }
            final class CancelLogMessage extends h_2 implements a_2 {
                @Override
                public final Object a() {
                    StringBuilder sb = new StringBuilder();
                    sb.append(HttpSender.this.getType()).append(" Sender Canceled ").append(arrayList.size()).append(" requests, queued: ");
                    Dispatcher dispatcher = okHttpClient.dispatcher;
                    int queuedSize;
                    synchronized (dispatcher) {
                        queuedSize = dispatcher.d.size();
                    }

                    return sb.append(queuedSize).append(", running: ").append(dispatcher.i()).toString();
                }
            }
            AppHelper.logWarning(new CancelLogMessage());
        } catch (Throwable e) {
            LogPrinter logger = AppHelper.statLogger;
            String message = getType() + " Sender Canceled " + arrayList.size() + " requests error: " + e;
            if (logger != null) {
                logger.error(message);
            } else {
                Log.e("StatClient", message);
            }
        }
    }

    @Override
    public String getType() {
        return "HTTP";
    }

    @Override
    public final String toString() {
        return this.builder.toString();
    }

    public static final class HttpSenderBuilder {
        public String yyUrl = "";
        public final String pbUrl = "";

        public p_2<? super Integer, ? super String, Boolean> eventFilter;
        public final int maxRetryTimes = 3;

        public Dns dns;

        public HttpSenderBuilder() {
        }

        @Override
        public final String toString() {
            return "HttpSender(YYUrl=" + this.yyUrl + ", PBUrl=" + this.pbUrl + ", Interceptors=null, MaxRetryTimes=" + this.maxRetryTimes + ", EventListener=null, HttpDns=" + this.dns + ", BackupAddressIp=null, BackupHostJson=null)";
        }
    }
}
