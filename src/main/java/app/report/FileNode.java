/*
 * Builds a size tree of a file or directory down to a fixed depth and turns it into nested JSON.
 * scan fills size, count and children recursively using a CachedSizeMeter, and toJson then walks
 * the same children. With filterSmall every node is measured, children are ranked by size and
 * trimmed, and small ones are dropped from the JSON. Without it only plain files are measured, and
 * the first entries of each listing are kept in listing order.
 */
package app.report;

import runtime.ParamChecks;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public final class FileNode {
    public final String path;
    public final File file;
    /**
     * Counts levels from this node down, including this node; each child gets depth - 1, and no
     * children are built once that value reaches zero.
     */
    public final int depth;
    public final int maxChildren;
    public final boolean filterSmall;
    public final ArrayList<FileNode> children;

    public FileNode(String path, File file, int depth, int maxChildren, boolean filterSmall) {
        this.path = path;
        this.file = file;
        this.depth = depth;
        this.maxChildren = maxChildren;
        this.filterSmall = filterSmall;
        children = new ArrayList<>();
    }

    /**
     * Stays 0.0 until scan sets it; in the unfiltered mode directories are never measured and keep
     * 0.0.
     */
    public double size;
    /**
     * Number of entries listed directly under this node; it is null when scan did not list the
     * node, and is then left out of the JSON.
     */
    public Integer count;

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", path);
        json.put("size", size);
        if (count != null) json.put("cnt", count);

        if (!children.isEmpty()) {
            JSONArray files = new JSONArray();
            for (FileNode child : children) {
                // The negated comparison also drops a child whose size is NaN; the 1.0 threshold
                // is in whatever unit sizeInMb returns.
                if (filterSmall && !(child.size >= 1.0)) { // 过滤掉空文件和小文件
                    continue;
                }
                files.put(child.toJson());
            }
            // When filtering removes every child, the "files" key is left out rather than written
            // empty.
            if (files.length() > 0) json.put("files", files);
        }
        return json;
    }

    public void scan(StorageStatReporter.CachedSizeMeter sm) {
        ArrayList<FileNode> children = this.children;
        File[] listFiles = null;
        if (filterSmall) {
            size = sm.sizeInMb(file);

            // Empty or unmeasurable nodes and nodes at depth zero keep only their size and are
            // never listed.
            if (size <= 0 || depth == 0) {
                return;
            }
            if (!file.isFile()) {
                listFiles = file.listFiles();
            }
            if (listFiles == null || listFiles.length == 0) {
                return;
            }

            count = listFiles.length;
            // Example: a root scanned with depth 2 gives its children depth 1; those list their
            // own entries and set count but build no grandchildren, because 1 - 1 is 0.
            int depth = this.depth - 1;
            if (depth > 0) {
                ArrayList<FileNode> arrayList = new ArrayList<>(listFiles.length);
                for (File child : listFiles) {
                    String name = child.getName();
                    ParamChecks.checkNotNullExpressionValue("it.name", name);
                    FileNode fileNode = new FileNode(name, child, depth, maxChildren, filterSmall);
                    // Every child is scanned before ranking so the comparator sees its size, which
                    // means the whole listing is measured even though only maxChildren are kept.
                    fileNode.scan(sm);
                    arrayList.add(fileNode);
                }
                // 按大小降序排序后保留前 maxChildren 个
                List sorted = CollectionsKt.sortedWith(arrayList, new SizeDescComparator());
                children.addAll((Collection) sorted.subList(0, Math.min(maxChildren, sorted.size())));
            }
        } else {
            if (file.exists()) {
                if (file.isFile()) {
                    size = sm.sizeInMb(file);
                } else {
                    if (!(file.isFile())) {
                        listFiles = file.listFiles();
                    }
                    // Example: with maxChildren 5, a directory of 3 entries gives range 0..2 and
                    // keeps all 3, while one of 10 entries gives range 0..5 and keeps the first 6.
                    if (listFiles != null && !(listFiles.length == 0)) {
                        count = listFiles.length;
                        int depth = this.depth - 1;
                        if (depth > 0) {
                            // 只取前 maxChildren + 1 个子文件，不排序
                            IntRange range = new IntRange(0, Math.min(maxChildren, listFiles.length - 1));
                            List selected;

                            // The range is empty only when maxChildren is negative, since
                            // listFiles holds at least one entry here.
                            if (range.isEmpty()) {
                                selected = Collections.emptyList();
                            } else {
                                int fromIndex = 0;
                                int toIndex = range.getLast() + 1;
                                Object[] copyOfRange = Arrays.copyOfRange(listFiles, fromIndex, toIndex);
                                ParamChecks.checkNotNullExpressionValue("copyOfRange(this, fromIndex, toIndex)", copyOfRange);
                                selected = Arrays.asList(copyOfRange);
                            }

                            Iterable iterable = selected;
                            ArrayList<FileNode> destination = new ArrayList<>(selected.size());

                            for (File child : (Iterable<File>) iterable) {
                                String name = child.getName();
                                ParamChecks.checkNotNullExpressionValue("it.name", name);
                                FileNode fileNode = new FileNode(name, child, depth, maxChildren, filterSmall);
                                fileNode.scan(sm);
                                destination.add(fileNode);
                            }

                            children.addAll(destination);
                        }
                    }
                }
            }
        }
    }
}
