/*
 * A Toggleable whose isEnabled check always reports true.
 */
package app.policy;

import app.api.Toggleable;

public final class AlwaysEnabledGate implements Toggleable
{
    @Override
    public boolean isEnabled()
    {
        return true;
    }
}
