/*
 * Orders FileNode instances by size, largest first, by swapping the arguments given to
 * Double.compare.
 */
package app.report;

import java.util.Comparator;

public final class SizeDescComparator implements Comparator<FileNode> {
    @Override
    public final int compare(FileNode first, FileNode second) {
        return Double.compare(second.size, first.size);
    }
}
