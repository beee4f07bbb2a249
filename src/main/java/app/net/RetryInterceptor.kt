/*
 * Retries an OkHttp request with delays that grow by one second per attempt. intercept makes the
 * first call through proceedSafely and retries while the result is null or neither successful nor
 * 400. If every attempt gave null, it makes one last unguarded call. proceedSafely turns an
 * IOException into one more try (over https when the URL was http), rethrows a
 * NullPointerException as an IOException, and turns any other throwable into null. intercept logs
 * a final code other than 200, and it logs and rethrows any throwable from its final block.
 */
package app.net

import android.util.Log
import app.device2.AppHelper
import kotlin.jvm.internal.Ref
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.HttpURLConnection
import java.util.Locale

class RetryInterceptor(val maxRetries: Int) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var responseHolder = Ref.ObjectRef<Response?>()
        responseHolder.element = proceedSafely(chain, request)
        var attemptCount = Ref.IntRef()
        attemptCount.element = 0
        // retry until a successful or 400 response, waiting one second longer each attempt
        while (attemptCount.element++ < this.maxRetries) {
            val currentResponse = responseHolder.element
            if (currentResponse != null && currentResponse.isSuccessful) {
                break
            }
            val code: Int? = currentResponse?.code()
            // Other failure codes, such as 404 or 500, are retried.
            if (code != null && code == HttpURLConnection.HTTP_BAD_REQUEST) {
                break
            }
            val delayTime = attemptCount.element * 1000L

            AppHelper.logDebug(
                RetryInfo(attemptCount, delayTime, responseHolder)
            )

            try {
                // The previous response is closed before the next call replaces it. If the sleep
                // is interrupted, the exception is printed and the retry starts at once.
                currentResponse?.close()
                Thread.sleep(delayTime)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            responseHolder.element = proceedSafely(chain, request)
        }
        try {
            var response = responseHolder.element
            if (response == null) {
                // This call is outside proceedSafely, so its exception reaches the catch below and
                // is rethrown.
                response = chain.proceed(request)
            }
            val finalCode: Int? = response.code()
            // The check is for exactly 200, so successful codes such as 204 are logged as well.
            if (finalCode == null || finalCode != HttpURLConnection.HTTP_OK) {
                AppHelper.logError(
                    ResponseInfo(this, chain, finalCode, responseHolder)
                )
            }
            return response
        } catch (th: Throwable) {
            val logger = AppHelper.statLogger
            val msg = "Response from server: ${serverAddress(chain)}, error: $th"
            if (logger != null) {
                logger.error(msg)
            } else {
                Log.e("StatClient", msg)
            }
            throw th
        }
    }

    /**
     * Exceptions from the second call in the IOException branch are not caught here. Neither is
     * the IOException thrown from the NullPointerException branch. Both propagate out of
     * intercept.
     */
    fun proceedSafely(chain: Interceptor.Chain, request: Request): Response? {
        try {
            return chain.proceed(request)
        } catch (e: IOException) {
            // try once more, over https if the request was plain http
            return chain.proceed(swapScheme(request))
        } catch (e: NullPointerException) {
            val logger = AppHelper.statLogger
            val msg = "Process SSLSessionNPEFix error: $e, serverIP: ${serverAddress(chain)}"
            if (logger != null) {
                logger.error(msg)
            } else {
                Log.e("StatClient", msg)
            }
            val message = e.message
            if (message == null || message.isEmpty()) {
                throw IOException(e)
            }
            val lowerMessage = message.lowercase(Locale.getDefault())
            // The match runs on the lowercased message, so "SSL_SESSION == null" matches. The new
            // IOException then carries only the message text, not the original exception.
            if (lowerMessage.contains(Regex("ssl_session.*null"))) {
                throw IOException(message)
            } else {
                throw IOException(e)
            }
        } catch (th: Throwable) {
            // any other failure is logged and reported as no response
            AppHelper.logDebug(
                ProceedErrorInfo(this, th, request, chain)
            )
            return null
        }
    }

    fun serverAddress(chain: Interceptor.Chain): String {
        val address = chain.connection()?.route()?.socketAddress()?.toString()
        // The result is "unknown" when the chain has no connection or any link in the route lookup
        // is null.
        return address ?: "unknown"
    }

    fun swapScheme(request: Request): Request {
        val currentUrl = request.url()
        if (currentUrl.scheme() != "http") {
            return request
        }
        val builder = currentUrl.newBuilder()
        builder.scheme("https")
        val requestBuilder = request.newBuilder()
        requestBuilder.url(builder.build())
        return requestBuilder.build()
    }
}
