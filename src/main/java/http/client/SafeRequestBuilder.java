package http.client;

import runtime.ParamChecks;

import app.log.GlobalLogger;

import m1.s_2;
import m1.z_2;

// Falls back to a placeholder URL instead of failing when the given URL cannot be parsed
public final class SafeRequestBuilder extends z_2.a_2 {
    
    /**
     * Any Throwable, errors included, is logged and replaced, so a bad URL never throws out of
     * this method.
     */
    @Override
    public final z_2.a_2 d(String url) {
        ParamChecks.checkArg("url", url);
        z_2.a_2 result;
        try {
            result = super.d(url);
            ParamChecks.checkResult("{\n                super.url(url)\n            }", result);
        } catch (Throwable e) {
            GlobalLogger.error("HTTPRequestExt", "url error:".concat(url));
            result = super.d("http://err.url.fake.example?nothing");
            ParamChecks.checkResult("{\n                Log.e(\u2026KE_ERR_URL)\n            }", result);
        }
        return result;
    }

    /**
     * Only Exception is caught here; an Error thrown by the parent still propagates.
     */
    @Override
    public final z_2.a_2 e(s_2 url) {
        z_2.a_2 result;
        try {
            super.e(url);
            result = this;
        } catch (Exception e) {
            GlobalLogger.error("HTTPRequestExt", "url error:" + url);
            // The fallback goes through the parent's string overload, not through this class.
            result = super.d("http://err.url.fake.example?nothing");
            ParamChecks.checkResult("{\n                Log.e(\u2026KE_ERR_URL)\n            }", result);
        }
        return result;
    }
}
