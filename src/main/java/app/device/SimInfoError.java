/*
 * Builds a log message only when invoked, combining a captured exception with a list of SIM info.
 */
package app.device;

import kotlin.jvm.functions.Function0;

import java.util.List;

public final class SimInfoError implements Function0 {
    public final Exception error;
    public final List simInfo;

    public SimInfoError(Exception error, List simInfo) {
        this.error = error;
        this.simInfo = simInfo;
    }

    @Override
    public final Object invoke() {
        return "GetSimInfoString Error: " + error + ", simInfo: " + simInfo;
    }
}
