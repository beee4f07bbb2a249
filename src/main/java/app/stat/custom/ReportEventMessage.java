package app.stat.custom;

import kotlin.jvm.functions.Function0;

import sg.bigo.sdk.stat.StatClient;

public final class ReportEventMessage implements Function0<String> {
    public final EventReportTask task;

    public ReportEventMessage(EventReportTask task) {
        this.task = task;
    }

    @Override
    public final String invoke() {
        StringBuilder builder = new StringBuilder("Report ");
        // Send mode SEND_DEFER reads as "defer" and any other value as "immediately". The eventId is printed
        // under the CommonEvent label.
        builder.append((task.sendMode == StatClient.SEND_DEFER) ? "defer" : "immediately").append(" Priority(");
        builder.append(task.priority).append(") Packer(");
        builder.append(task.packer.getType()).append(") CommonEvent(");
        builder.append(task.eventId).append("): ").append(task.eventMaps);
        return builder.toString();
    }
}
