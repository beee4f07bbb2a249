/*
 * Contract for parts that supply OkHttp clients and send blocking POST requests, initialized
 * through the Initializable lifecycle.
 */
package http.client;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.core.init.Initializable;

public interface HttpSender extends Initializable {
    OkHttpClient getClient();
    
    Response postRequest(String url, RequestBody requestBody) throws IOException;
    
    OkHttpClient getFastClient();
    
    OkHttpClient createBaseClient();
}
