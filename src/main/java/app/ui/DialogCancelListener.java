package app.ui;

import android.content.DialogInterface;

import app.lifecycle.FragmentPage;
import app.service.ServiceLocator;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Does the same resume as the dismiss path in ClickHandler's default case.
        ServiceLocator.load(FragmentPage.class).resume();
    }
}
