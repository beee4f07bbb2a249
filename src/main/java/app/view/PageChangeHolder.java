/*
 * Keeps a page-change callback object in a final field so it can be stored or passed as one value.
 */
package app.view;

public final class PageChangeHolder {
    public final androidx.viewpager2.widget.c_2 pageChangeCallback;

    public PageChangeHolder(androidx.viewpager2.widget.c_2 callback) {
        pageChangeCallback = callback;
    }
}
