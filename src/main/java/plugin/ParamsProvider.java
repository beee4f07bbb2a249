/*
 * Contract for supplying a map of string parameters.
 */
package plugin;

import java.util.Map;

public interface ParamsProvider {

    Map<String, String> getParams();
}
