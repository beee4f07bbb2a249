/*
 * Contract for a named plugin that checks its availability and prepares itself.
 */
package plugin;

import android.content.Context;

public abstract class PluginBase {

    public abstract String getName();

    public abstract boolean isAvailable(Context context);

    public abstract void prepare();
}
