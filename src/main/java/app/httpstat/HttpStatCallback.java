/*
 * Callback that receives a batch of collected HttpStat records once they are ready.
 */
package app.httpstat;

import java.util.ArrayList;

public interface HttpStatCallback {
    void onStatsReady(ArrayList<HttpStat> stats);
}
