package app.stat.custom;

import kotlin.jvm.functions.Function0;

public final class ReportEventMessage implements Function0<String> {
    public final EventReportTask task;

    public ReportEventMessage(EventReportTask task) {
        this.task = task;
    }

    @Override
    public final String invoke() {
        StringBuilder builder = new StringBuilder("Report ");
        // Priority 1 reads as "defer" and any other value as "immediately". The eventId is printed
        // under the CommonEvent label.
        builder.append((task.priority == 1) ? "defer" : "immediately").append(" Priority(");
        builder.append(task.flowType).append(") Packer(");
        builder.append(task.packer.getType()).append(") CommonEvent(");
        builder.append(task.eventId).append("): ").append(task.eventMaps);
        return builder.toString();
    }
}
