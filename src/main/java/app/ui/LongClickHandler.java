/*
 * Consumes a long click by stopping the PageController obtained from ServiceLocator; returning
 * true tells Android the event was handled.
 */
package app.ui;

import android.view.View;

import app.lifecycle.PageController;
import app.service.ServiceLocator;

public final class LongClickHandler implements View.OnLongClickListener {
    public final MainFragment fragment;
    @Override
    public final boolean onLongClick(View view) {
        PageController pageController = ServiceLocator.load(PageController.class);
        pageController.stop();
        return true;
    }
    public LongClickHandler(MainFragment fragment) {
        this.fragment = fragment;
    }
}
