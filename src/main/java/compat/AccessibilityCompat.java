/*
 * Static helpers that build collection and item accessibility info with the final boolean flag
 * fixed to false.
 */
package compat;

import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Compatibility for static {@link android.view.accessibility.AccessibilityNodeInfo}'s methods.
 */
public final class AccessibilityCompat {
    /**
     * The false argument is the hierarchical flag, so the collection is reported as flat.
     */
    public static AccessibilityNodeInfo.CollectionInfo obtainCollectionInfo(int rowCount, int columnCount) {
        return AccessibilityNodeInfo.CollectionInfo.obtain(rowCount, columnCount, false);
    }

    public static AccessibilityNodeInfo.CollectionItemInfo obtainCollectionItemInfo(int rowIndex, int rowSpan, int columnIndex, int columnSpan) {
        // The trailing false marks the item as not a heading.
        return AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, false);
    }
}
