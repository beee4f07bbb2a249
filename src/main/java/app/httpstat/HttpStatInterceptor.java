/*
 * An OkHttp interceptor that times each call and reports its outcome to HttpStatCollector. It
 * derives a stat type from the URL by dropping the query, shortening paths by suffix or length,
 * and masking listed domains. Then it stores a new HttpStatRecord in HttpStatManager's
 * pendingStats and in the thread-local currentStat before calling proceed. Interceptors further
 * down the chain run on the same thread during proceed and can fill the record, as
 * ServerIpInterceptor does for serverIp. A thrown IOException is classified into codes 1000 to
 * 1003, while a response records its HTTP status. Either way the record is reported at most once
 * and the current record is cleared.
 */
package app.httpstat;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import app.device2.AppHelper;

/** Marks start, failure and response of each request for the http stat. */
public final class HttpStatInterceptor implements Interceptor
{
    @Override
    public final Response intercept(Chain chain) throws IOException
    {
        Request request = chain.request();
        HttpStatManager manager = HttpStatManager.ManagerHolder.instance;
        HttpUrl url = request.url();
        manager.getClass();

        if (url != null)
        {
            // The full URL is the starting point for the stat type; it is sanitized before use.
            String statType = url.toString();
            boolean empty = TextUtils.isEmpty(statType);
            HttpStatRecord record = null;
            if (!empty)
            {
                // Labeled block so a URI parse failure can skip domain masking and keep the
                // path-shortened type.
                sanitize:
                {
                    if (!TextUtils.isEmpty(statType))
                    {
                        // Drop the query.
                        int queryIndex = statType.indexOf('?');
                        if (queryIndex >= 0)
                        {
                            statType = statType.substring(0, queryIndex);
                        }

                        int dotIndex = statType.lastIndexOf('.');
                        String suffix;
                        if (dotIndex > 0)
                        {
                            suffix = statType.substring(dotIndex);
                        }
                        else
                        {
                            suffix = "";
                        }
                        if (statType.length() > 1000 || manager.truncateSuffixes.contains(suffix))
                        {
                            int pathIndex = statType.indexOf("/", 8);
                            if (pathIndex > 0)
                            {
                                statType = statType.substring(0, pathIndex) + "/<removed-path>";
                            }
                        }

                        if (manager.stripLastSegmentSuffixes.contains(suffix))
                        {
                            int slashIndex = statType.lastIndexOf("/");
                            // Requiring an index above 7 keeps the cut out of the scheme's
                            // slashes.
                            if (slashIndex > 7)
                            {
                                statType = statType.substring(0, slashIndex) + "/<removed-path>";
                            }
                        }

                        URI uri;
                        try
                        {
                            uri = new URI(statType);
                        }
                        catch (Throwable throwable)
                        {
                            break sanitize;
                        }
                        String host = uri.getHost();
                        // The domain suffix starts at the host's first dot, so
                        // "cdn1.media.example" yields ".media.example", and its host part is
                        // replaced when that suffix is listed.
                        if (host != null && host.indexOf(".") >= 0)
                        {
                            String domainSuffix = host.substring(host.indexOf("."));
                            if (manager.maskedDomainSuffixes.contains(domainSuffix))
                            {
                                statType = statType.replace(host, "<replace-domain>" + domainSuffix);
                            }
                        }
                    }
                    else
                    {
                        statType = null;
                    }
                }

                if (!TextUtils.isEmpty(statType))
                {
                    // The record is created fresh for every call, so the started check below is
                    // met for any call whose type is not empty.
                    record = new HttpStatRecord();
                    record.statType = statType;
                    System.currentTimeMillis();
                    record.startTime = SystemClock.elapsedRealtime();
                    // Keyed by stat type, so two concurrent calls with the same sanitized type
                    // share one entry and the later one overwrites it.
                    manager.pendingStats.put(statType, record);
                    // Makes the record reachable from the rest of this call on the same thread,
                    // including the failure and response handling below.
                    manager.currentStat.set(record);
                }
            }

            // Marking the start records the start time used for duration, plus the unsanitized
            // host for the host tally.
            if (record != null && !record.started)
            {
                AppHelper.forwardInfo("HttpStatManager", "mark->onStart->statType:" + record.statType);
                record.startTime = SystemClock.elapsedRealtime();
                record.started = true;
                record.hostName = url.host();
            }
        }

        // Read back from the thread-local, not from the local variable, so a record left by an
        // earlier call on this thread is also picked up.
        HttpStatRecord current = HttpStatManager.ManagerHolder.instance.currentStat.get();
        if (current != null)
        {
            try
            {
                current.clientIp = 0;
            }
            catch (Exception e)
            {
                current.clientIp = 0;
            }
        }

        Response response;
        try
        {
            response = chain.proceed(request);
        }
        catch (IOException exception)
        {
            HttpStatManager failedManager = HttpStatManager.ManagerHolder.instance;
            HttpStatRecord failed = failedManager.currentStat.get();
            if (failed != null)
            {
                // Failures while the device has no network are marked invalid and not reported.
                if (!AppHelper.isNetworkConnected())
                {
                    failed.invalid = true;
                }
                // The record is reported only when it has started, is valid, and was not already
                // reported.
                if (failed.started && !failed.invalid && !failed.reported)
                {
                    failed.bodyReadFinish = false;
                    try
                    {
                        failed.exceptionName = exception.getClass().getSimpleName();
                    }
                    catch (Exception e)
                    {
                        exception.printStackTrace();
                    }

                    // The codes match the collector's switch: 1001 DNS, 1002 connect, 1003 SSL,
                    // and 1000 for anything else, which also tallies the exception name there.
                    String exceptionType;
                    if (exception instanceof UnknownHostException)
                    {
                        failed.statusCode = 1001;
                        exceptionType = "UnknownHostException";
                    }
                    else if (exception instanceof SocketTimeoutException)
                    {
                        failed.statusCode = 1002;
                        exceptionType = "SocketTimeoutException";
                    }
                    else if (exception instanceof SSLException)
                    {
                        failed.statusCode = 1003;
                        exceptionType = "SSLException";
                    }
                    else
                    {
                        failed.statusCode = 1000;
                        exceptionType = "UnknownException";
                    }

                    // Elapsed-realtime difference, in milliseconds, from the start mark.
                    failed.duration = SystemClock.elapsedRealtime() - failed.startTime;
                    AppHelper.forwardError("HttpStatManager", "mark->onFailure->statType:" + failed.statType + ", exception:" + exceptionType + ", vaild:" + !failed.invalid);
                    // Set before addStat, so the record cannot be added a second time.
                    failed.reported = true;
                    HttpStatCollector.CollectorHolder.instance.addStat(failed);
                }
                // Cleared even when nothing was reported, so the next call on this thread starts
                // without a record.
                failedManager.clearCurrent();
            }
            // The original exception is rethrown unchanged to the caller.
            throw exception;
        }

        HttpStatManager doneManager = HttpStatManager.ManagerHolder.instance;
        int statusCode = response.code();
        HttpStatRecord done = doneManager.currentStat.get();
        if (done != null)
        {
            // As on failure, a reply that arrives while the device has no network is not counted.
            if (!AppHelper.isNetworkConnected())
            {
                done.invalid = true;
            }
            // A received response counts as a finished body here, with the HTTP status kept as
            // statusCode.
            if (done.started && !done.invalid && !done.reported)
            {
                done.bodyReadFinish = true;
                done.statusCode = statusCode;
                done.duration = SystemClock.elapsedRealtime() - done.startTime;

                StringBuilder message = new StringBuilder();
                message.append("mark->onRespone->statType:");
                message.append(done.statType);
                message.append(", statusCode:");
                message.append(done.statusCode);
                message.append(", hostName:");
                message.append(done.hostName);
                message.append(", vaild:");
                message.append(!done.invalid);
                AppHelper.forwardInfo("HttpStatManager", message.toString());

                if (done.started && !done.invalid && !done.reported)
                {
                    done.reported = true;
                    HttpStatCollector.CollectorHolder.instance.addStat(done);
                }
            }
            // Removes the pendingStats entry and the thread-local on every path where a record
            // exists.
            doneManager.clearCurrent();
        }
        return response;
    }
}
