/*
 * Subclass of OkHttp's Request.Builder that logs a bad URL under the HTTPRequestExt tag and
 * substitutes one fixed placeholder address. Building the request therefore succeeds, and the
 * failure shows up only when the placeholder host is called.
 */
package http.client;

import runtime.ParamChecks;

import app.log.GlobalLogger;

import okhttp3.HttpUrl;
import okhttp3.Request;

// Falls back to a placeholder URL instead of failing when the given URL cannot be parsed
public final class SafeRequestBuilder extends Request.Builder {
    
    @Override
    public final Request.Builder url(String url) {
        ParamChecks.checkArg("url", url);
        Request.Builder result;
        // Any Throwable from parsing is caught, such as the IllegalArgumentException OkHttp raises
        // for an unknown scheme.
        try {
            result = super.url(url);
            ParamChecks.checkResult("{\n                super.url(url)\n            }", result);
        } catch (Throwable e) {
            GlobalLogger.error("HTTPRequestExt", "url error:".concat(url));
            result = super.url("http://err.url.fake.example?nothing");
            ParamChecks.checkResult("{\n                Log.e(\u2026KE_ERR_URL)\n            }", result);
        }
        return result;
    }

    @Override
    public final Request.Builder url(HttpUrl url) {
        Request.Builder result;
        // This overload catches only Exception, and on success it returns this builder rather than
        // the value super returned.
        try {
            super.url(url);
            result = this;
        } catch (Exception e) {
            GlobalLogger.error("HTTPRequestExt", "url error:" + url);
            result = super.url("http://err.url.fake.example?nothing");
            ParamChecks.checkResult("{\n                Log.e(\u2026KE_ERR_URL)\n            }", result);
        }
        return result;
    }
}
