/*
 * When the module becomes ready, it logs, looks up the FragmentPage service through
 * ServiceLocator, passes the result to a non-null check, and calls show on it.
 */
package app.guide4;

import app.lifecycle.FragmentPage;
import app.log.LogFacade;
import app.module.ModuleInstaller;
import app.service.ServiceLocator;
import runtime.ParamChecks;

import java.util.ArrayList;

public final class GuideDynamicModule extends ModuleInstaller {
    public static final GuideDynamicModule INSTANCE = new GuideDynamicModule();

    public static final ArrayList registeredModules = new ArrayList<>();

    @Override
    public final void onModuleReady() {
        LogFacade.debug("GuideDynamicModule", "GuideDynamicModule init:");

        FragmentPage page = ServiceLocator.get(FragmentPage.class);
        ParamChecks.checkNotNull("load(T::class.java)", page);
        page.show();
    }
}
