/*
 * Tells the split service over binder that one module of an install session has completed, sending
 * session id and module name in a Bundle. The reply goes to an ActivityRule callback built with
 * the manager, resultSource, session id, module name and status. status reaches only that callback
 * and is not put in the Bundle.
 */
package app.splitinstall2;

import android.os.Bundle;
import android.os.RemoteException;

import app.core.SplitService;
import app.core.TaskRunnable;
import app.tasks.TaskSource;

public final class NotifyModuleTask extends TaskRunnable {

    public final ModuleManager manager;
    public final int sessionId;
    public final String moduleName;
    public final TaskSource resultSource;
    public final int status;

    public NotifyModuleTask(ModuleManager moduleManager, TaskSource<?> taskSource, int sessionId, String moduleName, TaskSource<Void> resultSource, int status) {
        super(taskSource);
        this.manager = moduleManager;
        this.sessionId = sessionId;
        this.moduleName = moduleName;
        this.resultSource = resultSource;
        this.status = status;
    }

    @Override
    public final void execute() {
        try {
            SplitService splitService = this.manager.connection.service;
            Bundle bundle = new Bundle();
            bundle.putInt("session_id", this.sessionId);
            bundle.putString("module_name", this.moduleName);
            splitService.notifyModuleCompleted(this.manager.packageName, bundle, ModuleManager.defaultOptions(), new ActivityRule(this.manager, this.resultSource, this.sessionId, this.moduleName, this.status));
        } catch (RemoteException e) {
            // Only logged; resultSource is not completed on this path.
            ModuleManager.logger.logException(e, "notifyModuleCompleted");
        }
    }
}
