package http.client;

import java.io.IOException;

import m1.a0_2;
import m1.d0_2;
import m1.w_2;

import app.core.init.Initializable;

/**
 * Supplies shared client instances and sends POST requests with a body.
 */
public interface HttpSender extends Initializable {
    w_2 getClient();
    
    d0_2 postRequest(String url, a0_2 requestBody) throws IOException;
    
    w_2 getFastClient();
    
    w_2 createBaseClient();
}
