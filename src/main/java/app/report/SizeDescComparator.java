package app.report;

import java.util.Comparator;

public final class SizeDescComparator implements Comparator<FileNode> {
    @Override
    public final int compare(FileNode fileNode, FileNode fileNode2) {
        return Double.compare(fileNode2.size, fileNode.size);
    }
}
