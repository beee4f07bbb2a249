/*
 * Full-width dialog that inflates dialog_loading and wires its close button in the constructor, so
 * a new instance is ready to show with no further setup.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import app.ui.ClickHandler;
import video.like.wallpaper.R;

/**
 * The main screen's info dialog; its close button dismisses it through ClickHandler type 2.
 */
public final class LoadingDialog extends Dialog {

    /** Theme the dialog is built with. */
    public static int style = android.R.style.Theme_Material_Light_Dialog_NoActionBar;

    public LoadingDialog(Activity activity) {
        // The theme is read each time a dialog is built, so changing style affects only dialogs
        // created afterwards.
        super(activity, style);
        setContentView(R.layout.dialog_loading);
        // setLayout comes after setContentView, so the window spans the parent's width while its
        // height wraps the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        findViewById(R.id.dialog_close).setOnClickListener(new ClickHandler(this, 2));
    }
}
