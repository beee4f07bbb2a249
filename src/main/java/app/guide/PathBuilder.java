/*
 * Upload listener class that also carries one static string helper.
 */
package app.guide;

import app.logupload.UploadReporter;

/**
 * The upload listener GuideModule installs; ReportListener has no methods to implement.
 */
public final class PathBuilder implements UploadReporter.ReportListener {

    /** Appends the parts to the builder and returns the joined path. */
    public static String join(StringBuilder builder, String... parts) {
        // The builder is not cleared first, so earlier content stays: a builder holding a, with
        // parts b and c, returns abc. With no parts, the builder's current text is returned.
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
