/*
 * Makes one of two binder calls to the split service for a single chunk of a module slice, chosen
 * by mode. Mode 0 reports the chunk as transferred, and any other value asks for the chunk's file
 * descriptor. Both paths put session id, module name, slice id and chunk number into a Bundle.
 * They pass it with the manager's package name, ModuleManager.defaultOptions() and a callback
 * bound to manager and resultSource. The callback receives the reply; execute itself only handles
 * a RemoteException.
 */
package app.splitinstall2;

import android.os.Bundle;
import android.os.RemoteException;

import app.core.SplitService;
import app.core.TaskRunnable;
import app.tasks.TaskSource;

public final class NotifyChunkTask extends TaskRunnable {

    public final int mode;
    public final ModuleManager manager;
    public final int sessionId;
    public final String moduleName;
    public final String sliceId;
    public final int chunkNumber;
    /**
     * Completed through the callback, or by execute directly when the descriptor call throws.
     */
    public final TaskSource resultSource;

    public NotifyChunkTask(ModuleManager moduleManager, TaskSource<?> taskSource, int sessionId, String moduleName, String sliceId, int chunkNumber, TaskSource<String> resultSource, int mode) {
        super(taskSource);
        this.mode = mode;
        this.manager = moduleManager;
        this.sessionId = sessionId;
        this.moduleName = moduleName;
        this.sliceId = sliceId;
        this.chunkNumber = chunkNumber;
        this.resultSource = resultSource;
    }

    @Override
    public final void execute() {
        switch (this.mode) {
            case 0:
                try {
                    // The service is read from the manager's connection when execute runs, not
                    // when the task is built.
                    SplitService splitService = this.manager.connection.service;
                    Bundle bundle = new Bundle();
                    bundle.putInt("session_id", this.sessionId);
                    bundle.putString("module_name", this.moduleName);
                    bundle.putString("slice_id", this.sliceId);
                    bundle.putInt("chunk_number", this.chunkNumber);
                    splitService.notifyChunkTransferred(this.manager.packageName, bundle, ModuleManager.defaultOptions(), new ChunkCallback(this.manager, this.resultSource));
                    return;
                } catch (RemoteException e) {
                    // Only logged on this path; resultSource is not set here.
                    ModuleManager.logger.logException(e, "notifyChunkTransferred");
                    return;
                }
            default:
                try {
                    SplitService splitService2 = this.manager.connection.service;
                    Bundle bundle2 = new Bundle();
                    bundle2.putInt("session_id", this.sessionId);
                    bundle2.putString("module_name", this.moduleName);
                    bundle2.putString("slice_id", this.sliceId);
                    bundle2.putInt("chunk_number", this.chunkNumber);
                    splitService2.getChunkFileDescriptor(this.manager.packageName, bundle2, ModuleManager.defaultOptions(), new BootRecord(this.manager, this.resultSource));
                    return;
                } catch (RemoteException e2) {
                    // Logs at level 6 with the call's arguments, then fails resultSource with the
                    // RemoteException wrapped in a RuntimeException.
                    ModuleManager.logger.log(6, "getChunkFileDescriptor(%s, %s, %d, session=%d)", new Object[]{this.moduleName, this.sliceId, Integer.valueOf(this.chunkNumber), Integer.valueOf(this.sessionId)});
                    this.resultSource.setException(new RuntimeException(e2));
                    return;
                }
        }
    }
}
